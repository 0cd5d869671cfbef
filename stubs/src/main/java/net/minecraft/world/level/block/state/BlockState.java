// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (host type): only what OmniControl calls.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** One combination of a block's property values; forwards the per-state behaviour to its block. */
public class BlockState extends StateHolder<Block, BlockState> {
    /** {Name: block id, Properties: {name: value}}, as NbtUtils writes it. */
    public static final Codec<BlockState> CODEC = CompoundTag.CODEC.xmap(
            tag -> NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag), NbtUtils::writeBlockState);

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() { return owner; }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }

    public boolean isAir() { return owner.properties().isAir; }

    /**
     * This is always false in this stub, even for fluid blocks, unlike the game, which reads the
     * block's liquid flag.
     */
    public boolean liquid() { return false; }

    /**
     * Air counts as replaceable here even without the replaceable flag, unlike the game, which
     * reads only that flag.
     */
    public boolean canBeReplaced() { return owner.properties().replaceable || isAir(); }

    public boolean canOcclude() { return owner.properties().canOcclude; }

    public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public boolean isSignalSource() { return owner.isSignalSource(this); }

    public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(this, level, pos, direction); }

    public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getDirectSignal(this, level, pos, direction); }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        owner.tick(this, level, pos, random);
    }

    public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(this, params); }
}
