// Stand-in for Minecraft's net.minecraft.world.level.Level (host type; NeoForge's ILevelExtension members included): only what OmniControl calls.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * A world of blocks: states by position (missing = air), block entities, their tickers, scheduled block ticks and entities.
 * Every chunk is loaded unless the host unloads it.
 */
public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")), ResourceLocation.withDefaultNamespace("overworld"));
    private static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
    private static final int MAX_CHAINED_NEIGHBOR_UPDATES = 1_000_000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    /** Host: told of every position whose block or block entity changed (the launcher keeps the client level in step). */
    public Consumer<BlockPos> changeListener;
    /** NeoForge: true while block placements are recorded as snapshots that may still be reverted. */
    public boolean captureBlockSnapshots;
    /** NeoForge (host): the state each position had before it was first set while captureBlockSnapshots was on. */
    public final Map<BlockPos, BlockState> capturedBlockSnapshots = new LinkedHashMap<>();

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    protected long gameTime;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, Runnable> tickers = new LinkedHashMap<>();
    private final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final ArrayDeque<Runnable> neighborUpdates = new ArrayDeque<>();
    private boolean updatingNeighbors;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() { return isClientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public MinecraftServer getServer() { return null; }
    public long getGameTime() { return gameTime; }

    /** Host: sets the game time (the client takes the server's). */
    public void setGameTime(long time) { this.gameTime = time; }

    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }
    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
    public boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    /** Inside the build height and the 30 million block border. */
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    // ---- chunks ----

    @Override public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    /** The loaded chunk (one object per chunk), or null when the chunk is unloaded. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        if (!hasChunk(chunkX, chunkZ)) return null;
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    /** Host helper for LevelChunk: the block entities whose position is in that chunk. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> found = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockEntity> e : blockEntities.entrySet())
            if (e.getKey().getX() >> 4 == chunk.x && e.getKey().getZ() >> 4 == chunk.z) found.put(e.getKey(), e.getValue());
        return found;
    }

    // ---- blocks ----

    @Override public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        BlockState state = states.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.get(pos);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /**
     * Stores the state. On the server the old state's onRemove and the new state's onPlace run (the game calls them on every
     * change; the default onRemove drops the block entity when the block changes); while captureBlockSnapshots is set they
     * are skipped (NeoForge runs onPlace once the placement is confirmed). A block entity is created for an
     * EntityBlock that has none; an existing one gets the new state. Flag 1 notifies the six neighbours, flag 2 sends the
     * change to clients.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (captureBlockSnapshots) capturedBlockSnapshots.putIfAbsent(pos, old);
        boolean movedByPiston = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (state.isAir()) states.remove(pos);
        else states.put(pos, state);
        if (!isClientSide && !captureBlockSnapshots) old.onRemove(this, pos, state, movedByPiston);
        else if (!old.is(state.getBlock()) && old.hasBlockEntity()) removeBlockEntity(pos);
        if (!getBlockState(pos).is(state.getBlock())) return false; // onRemove replaced the block
        if (!isClientSide && !captureBlockSnapshots) state.onPlace(this, pos, old, movedByPiston);
        BlockState now = getBlockState(pos);
        if (now.is(state.getBlock()) && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(pos);
            // As the game's chunk: a block entity whose type does not fit the new block is a mismatch and is replaced.
            if (existing != null && !existing.isRemoved() && !existing.getType().isValid(now)) removeBlockEntity(pos);
            if (existing == null || existing.isRemoved()) {
                BlockEntity created = entityBlock.newBlockEntity(pos, now);
                if (created != null) setBlockEntity(created);
            } else {
                existing.setBlockState(now);
                updateTicker(existing);
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        else notifyChange(pos);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    /** Adds (or replaces) the block entity at its position, when the block there can hold one. */
    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        entity.setLevel(this);
        entity.clearRemoved();
        BlockEntity old = blockEntities.put(pos, entity);
        if (old != null && old != entity) {
            old.setRemoved();
            freshBlockEntities.remove(old);
        }
        updateTicker(entity);
        if (!freshBlockEntities.contains(entity)) freshBlockEntities.add(entity);
        notifyChange(pos);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity entity = blockEntities.remove(pos);
        tickers.remove(pos);
        if (entity != null) {
            entity.setRemoved();
            freshBlockEntities.remove(entity);
        }
        notifyChange(pos);
    }

    /** Marks the block entity's chunk as needing a save (nothing to do without a disk). */
    public void blockEntityChanged(BlockPos pos) {
    }

    /** Sends the block at pos to clients: here, tells the host's change listener. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        notifyChange(pos);
    }

    private void notifyChange(BlockPos pos) {
        if (changeListener != null) changeListener.accept(pos);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void updateTicker(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        BlockState state = getBlockState(pos);
        BlockEntityTicker ticker = state.getBlock() instanceof EntityBlock block ? block.getTicker(this, state, entity.getType()) : null;
        if (ticker == null || !hasChunkAt(pos)) {
            tickers.remove(pos);
            return;
        }
        tickers.put(pos, () -> {
            if (entity.isRemoved() || blockEntities.get(pos) != entity) return;
            BlockState now = getBlockState(pos);
            if (entity.getType().isValid(now)) ticker.tick(this, pos, now, entity);
        });
    }

    /** Host: gives freshly added block entities their onLoad, then runs every block-entity ticker once. */
    public void tickBlockEntities() {
        List<BlockEntity> fresh = List.copyOf(freshBlockEntities);
        freshBlockEntities.clear();
        for (BlockEntity entity : fresh) if (!entity.isRemoved() && blockEntities.get(entity.getBlockPos()) == entity) entity.onLoad();
        for (Runnable ticker : List.copyOf(tickers.values())) ticker.run();
    }

    // ---- neighbours & redstone ----

    /** Tells the six neighbours of pos that the block there changed (block: the block that was there). */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : UPDATE_ORDER) neighborChanged(pos.relative(direction), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, BlockPos neighborPos) {
        BlockPos target = pos.immutable();
        BlockPos from = neighborPos.immutable();
        neighborUpdates.add(() -> getBlockState(target).handleNeighborChanged(this, target, neighborBlock, from, false));
        if (updatingNeighbors) return;
        updatingNeighbors = true;
        try {
            int count = 0;
            while (!neighborUpdates.isEmpty() && count++ < MAX_CHAINED_NEIGHBOR_UPDATES) neighborUpdates.poll().run();
        } finally {
            neighborUpdates.clear();
            updatingNeighbors = false;
        }
    }

    /** Power a block at pos gives towards direction, counting strong power into a conducting (solid) block. */
    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return isRedstoneConductor(state) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            BlockPos from = pos.relative(direction);
            best = Math.max(best, getBlockState(from).getDirectSignal(this, from, direction));
            if (best >= 15) break;
        }
        return best;
    }

    private static boolean isRedstoneConductor(BlockState state) {
        return !state.isAir() && state.canOcclude() && !state.isSignalSource();
    }

    // ---- scheduled ticks (kept here, run by ServerLevel) ----

    private record ScheduledTick(BlockPos pos, Block block, long triggerTick, long order) {}
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private long tickOrder;

    /** Schedules block.tick at pos after delay game ticks, unless that block already has one scheduled there. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos at = pos.immutable();
        for (ScheduledTick tick : scheduledTicks) if (tick.pos.equals(at) && tick.block == block) return;
        scheduledTicks.add(new ScheduledTick(at, block, gameTime + Math.max(0, delay), tickOrder++));
    }

    /** Runs (and drops) the scheduled ticks that are due, oldest first; a tick whose block has gone does nothing. */
    protected void runScheduledTicks(java.util.function.BiConsumer<BlockPos, BlockState> runner) {
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick tick = it.next();
            if (tick.triggerTick <= gameTime && hasChunkAt(tick.pos)) {
                due.add(tick);
                it.remove();
            }
        }
        due.sort((a, b) -> a.triggerTick != b.triggerTick ? Long.compare(a.triggerTick, b.triggerTick) : Long.compare(a.order, b.order));
        for (ScheduledTick tick : due) {
            BlockState state = getBlockState(tick.pos);
            if (state.is(tick.block)) runner.accept(tick.pos, state);
        }
    }

    // ---- entities ----

    /** Adds the entity unless an EntityJoinLevelEvent listener cancels it (NeoForge posts it as the entity joins). */
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return true;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** Every entity added to this level that is not removed. */
    public Iterable<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    /** The players among this level's entities. */
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof Player player) players.add(player);
        return players;
    }

    public boolean mayInteract(Player player, BlockPos pos) { return isInWorldBounds(pos); }

    /** Sounds are not played here. */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- NeoForge capabilities ----

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }
}
