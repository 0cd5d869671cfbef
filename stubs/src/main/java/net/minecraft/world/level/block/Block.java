// Stand-in for Minecraft's net.minecraft.world.level.block.Block (host type): only what OmniControl calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;
    /** Every block state, numbered in the order the blocks were made (the network id of a state). */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private final Holder.Reference<Block> builtInRegistryHolder;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
        // Every Block made adds its states here, registered or not; Minecraft fills this from the
        // block registry in Blocks instead.
        for (BlockState state : stateDefinition.getPossibleStates()) BLOCK_STATE_REGISTRY.add(state);
        this.builtInRegistryHolder = BuiltInRegistries.BLOCK.createIntrusiveHolder(this);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public Holder.Reference<Block> builtInRegistryHolder() { return builtInRegistryHolder; }

    /** The item registered for this block (Items.AIR when it has none). */
    @Override public Item asItem() {
        Item item = Item.BY_BLOCK.get(this);
        return item == null ? Items.AIR : item;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Returns the state untouched; Minecraft's version also spawns break particles, alerts
        // guarding piglins and emits a block-destroy game event.
        return state;
    }

    /** After a player broke the block (it is already air): drops what the broken state gives, with the tool used. */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // Only drops items; Minecraft also awards the block-mined stat and adds food exhaustion to
        // the player.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** The stacks a block would drop when broken: the block's getDrops with the level, position and block entity as loot parameters. */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        // Sets no TOOL parameter, unlike Minecraft, which passes an empty stack as the tool.
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.BLOCK_STATE, state)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity);
        return state.getDrops(params);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.BLOCK_STATE, state)
                .withParameter(LootContextParams.TOOL, tool)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, breaker)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity);
        return state.getDrops(params);
    }

    /**
     * Drops every stack of getDrops as item entities at pos (server side only). As NeoForge does, the item
     * entities are first handed to a BlockDropsEvent; cancelling it drops nothing.
     */

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        // Unlike Minecraft, the doTileDrops game rule is not checked, the state's spawnAfterBreak
        // is not called, and the items get no pickup delay.
        if (!(level instanceof ServerLevel server)) return;
        List<ItemStack> stacks = breaker == null && tool.isEmpty() ? getDrops(state, server, pos, blockEntity)
                : getDrops(state, server, pos, blockEntity, breaker, tool);
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) continue;
            double x = pos.getX() + 0.5 + level.random.nextDouble() * 0.5 - 0.25;
            double y = pos.getY() + 0.5 + level.random.nextDouble() * 0.5 - 0.25;
            double z = pos.getZ() + 0.5 + level.random.nextDouble() * 0.5 - 0.25;
            drops.add(new ItemEntity(level, x, y, z, stack));
        }
        if (NeoForge.EVENT_BUS.post(new BlockDropsEvent(server, pos, state, blockEntity, drops)).isCanceled()) return;
        for (ItemEntity drop : drops) level.addFreshEntity(drop);
    }

    /** Spawns the stack as an item entity near the block's centre (server side, non-empty stacks only). */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Ignores the doTileDrops game rule and sets no pickup delay, both of which Minecraft
        // applies.
        if (level.isClientSide || stack.isEmpty()) return;
        double x = pos.getX() + 0.5 + level.random.nextDouble() * 0.5 - 0.25;
        double y = pos.getY() + 0.5 + level.random.nextDouble() * 0.5 - 0.25;
        double z = pos.getZ() + 0.5 + level.random.nextDouble() * 0.5 - 0.25;
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack));
    }

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
