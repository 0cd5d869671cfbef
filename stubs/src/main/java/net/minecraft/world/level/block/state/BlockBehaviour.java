// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour (host type): only what OmniControl calls.
package net.minecraft.world.level.block.state;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Behaviour shared by every block; BlockState forwards its calls here (the per-state methods are protected, as in the game). */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public Properties properties() { return properties; }

    public abstract Item asItem();

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Drops the block entity when the block at pos becomes another block. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos) : Shapes.empty();
    }

    /** Without loot tables, a block drops its own item (nothing when it has none). */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The loot params are ignored in this stub, so the tool, enchantments and explosions never
        // change the drop, unlike the game's loot tables.
        Item item = asItem();
        ItemStack stack = new ItemStack(item);
        return stack.isEmpty() ? List.of() : List.of(stack);
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return InteractionResult.PASS;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected boolean isSignalSource(BlockState state) { return false; }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    public static class Properties {
        boolean requiresCorrectToolForDrops;
        boolean canOcclude = true;
        boolean hasCollision = true;
        boolean isAir;
        boolean replaceable;

        protected Properties() {}

        public static Properties of() { return new Properties(); }

        /**
         * Both values are discarded in this stub, unlike the game, which stores them as the
         * block's destroy time and explosion resistance.
         */
        public Properties strength(float destroyTime, float explosionResistance) { return this; }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties noOcclusion() { canOcclude = false; return this; }

        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }

        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }

        public Properties air() { isAir = true; return this; }

        public Properties replaceable() { replaceable = true; return this; }
    }
}
