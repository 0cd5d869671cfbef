/*
 * Keeps, for each server level, the positions of tracked controllers, a cached list of each
 * controller's network boundary positions and the latest Stats per controller, all in WeakHashMaps
 * keyed by level. track adds a controller, forget drops it from all three maps, and invalidate
 * clears only the cached links. On each level post-tick, every loaded controller gets its links
 * rebuilt when due. Energy then moves from sources to sinks, from sources to buffers, and from
 * buffers to sinks, and a Stats record sums the result.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.network.CableNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Per-level power-network registry, moving energy for each tracked controller every tick. */
@EventBusSubscriber(modid = "omnicontrol")
public final class PowerNetworks {
    private PowerNetworks() {}

    /**
     * Role picks the transfer passes an endpoint joins: sources only give, sinks only receive, and
     * buffers receive from sources and then give to sinks.
     */
    public enum Role { SOURCE, SINK, BUFFER }
    /**
     * The rate methods feed only the Stats totals and never limit a transfer; demandedRate falls
     * back to consumedRate.
     */
    public interface Endpoint { IEnergyStorage energy(); Role energyRole(); default int generatedRate() { return 0; } default int consumedRate() { return 0; } default int demandedRate() { return consumedRate(); } }
    /**
     * percent returns 0 when capacity is 0 instead of dividing by zero; 250 stored of 1000 gives
     * 25.0.
     */
    public record Stats(long stored, long capacity, int generation, int consumption, int input, int output, long demand, long surplus) { public double percent() { return capacity == 0 ? 0 : 100.0 * stored / capacity; } }
    /**
     * When a target accepts less than was extracted, transfer hands the difference back through
     * refund.
     */
    public interface Refundable { void refund(int amount); }

    public static final Stats EMPTY = new Stats(0, 0, 0, 0, 0, 0, 0, 0);
    /**
     * A TreeSet keeps positions ordered, so controllers are visited in the same order every tick.
     */
    private static final Map<ServerLevel, Set<BlockPos>> OWNERS = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<BlockPos, List<BlockPos>>> LINKS = new WeakHashMap<>();
    private static final Map<ServerLevel, Map<BlockPos, Stats>> STATS = new WeakHashMap<>();

    /**
     * Client levels are ignored, and an immutable copy is stored so a mutable position passed in
     * cannot change inside the set.
     */
    public static void track(ControllerEntity owner) {
        if (owner.getLevel() instanceof ServerLevel level)
            OWNERS.computeIfAbsent(level, ignored -> new TreeSet<>()).add(owner.getBlockPos().immutable());
    }

    public static void forget(ControllerEntity owner) {
        if (owner.getLevel() instanceof ServerLevel level) {
            Set<BlockPos> owners = OWNERS.get(level);
            if (owners != null) owners.remove(owner.getBlockPos());
            Map<BlockPos, List<BlockPos>> links = LINKS.get(level);
            if (links != null) links.remove(owner.getBlockPos());
            Map<BlockPos, Stats> stats = STATS.get(level);
            if (stats != null) stats.remove(owner.getBlockPos());
        }
    }

    /**
     * Owners and stats stay in place; each controller's links are rebuilt on the next tick because
     * its key is then missing.
     */
    public static void invalidate(ServerLevel level) {
        Map<BlockPos, List<BlockPos>> links = LINKS.get(level);
        if (links != null) links.clear();
    }

    /**
     * Returns EMPTY on a client level and for a controller that has not been ticked yet.
     */
    public static Stats stats(ControllerEntity owner) {
        if (!(owner.getLevel() instanceof ServerLevel level)) return EMPTY;
        return STATS.getOrDefault(level, Map.of()).getOrDefault(owner.getBlockPos(), EMPTY);
    }

    private static boolean loaded(ServerLevel level, BlockPos position) {
        // Shifting a block coordinate right by 4 gives its chunk coordinate, so x = -17 gives -2;
        // getChunkNow returns null rather than loading the chunk.
        return level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null;
    }

    /**
     * Both sides are simulated first and the smaller amount is moved. If the source offers 500 and
     * the target takes 300, then 300 is extracted and inserted. The same storage on both sides
     * moves nothing.
     */
    public static int transfer(IEnergyStorage source, IEnergyStorage target, int limit) {
        if (source == target) return 0;
        int movable = Math.min(source.extractEnergy(limit, true), target.receiveEnergy(limit, true));
        if (movable <= 0) return 0;
        int extracted = source.extractEnergy(movable, false);
        int inserted = target.receiveEnergy(extracted, false);
        if (inserted < extracted && source instanceof Refundable refundable) refundable.refund(extracted - inserted);
        return inserted;
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Set<BlockPos> owners = OWNERS.get(level);
        if (owners == null) return;
        Map<BlockPos, List<BlockPos>> links = LINKS.computeIfAbsent(level, ignored -> new HashMap<>());
        Map<BlockPos, Stats> stats = STATS.computeIfAbsent(level, ignored -> new HashMap<>());

        // Iterates a copy because entries for vanished controllers are removed inside the loop.
        for (BlockPos pos : List.copyOf(owners)) {
            // A controller in an unloaded chunk is skipped but stays tracked.
            if (!loaded(level, pos)) continue;
            if (!(level.getBlockEntity(pos) instanceof ControllerEntity controller)) {
                owners.remove(pos); links.remove(pos); stats.remove(pos); continue;
            }
            // Links are rebuilt every 20 game ticks, or at once when none are cached.
            if ((level.getGameTime() % 20L == 0L) || !links.containsKey(pos)) {
                CableNetwork network = controller.network();
                // A network with errors gets an empty list, so nothing moves and its stats sum to
                // zero.
                links.put(pos, network.errors.isEmpty() ? network.boundary.stream().sorted().toList() : List.of());
            }
            ArrayList<Endpoint> linked = new ArrayList<>();
            for (BlockPos position : links.get(pos))
                if (loaded(level, position) && level.getBlockEntity(position) instanceof Endpoint endpoint) linked.add(endpoint);

            // One counter is reported as both input and output.
            int transferred = 0;
            // Each source feeds sinks first, then buffers; buffers afterwards top up sinks.
            for (Endpoint source : linked) if (source.energyRole() == Role.SOURCE) {
                for (Endpoint target : linked) if (target.energyRole() == Role.SINK) transferred += transfer(source.energy(), target.energy(), Integer.MAX_VALUE);
                for (Endpoint target : linked) if (target.energyRole() == Role.BUFFER) transferred += transfer(source.energy(), target.energy(), Integer.MAX_VALUE);
            }
            // Buffers give to sinks only after every source has been drained.
            for (Endpoint source : linked) if (source.energyRole() == Role.BUFFER) for (Endpoint target : linked) if (target.energyRole() == Role.SINK) transferred += transfer(source.energy(), target.energy(), Integer.MAX_VALUE);

            long storage = 0, capacity = 0; int generation = 0, consumption = 0, demand = 0;
            for (Endpoint linkedEndpoint : linked) { storage += linkedEndpoint.energy().getEnergyStored(); capacity += linkedEndpoint.energy().getMaxEnergyStored(); generation += linkedEndpoint.generatedRate(); consumption += linkedEndpoint.consumedRate(); demand += linkedEndpoint.demandedRate(); }
            // Demand beyond generation and the surplus are each clamped at 0: generation 100 with
            // demand 160 gives demand 60 and surplus 0.
            stats.put(pos, new Stats(storage, capacity, generation, consumption, transferred, transferred, Math.max(0, demand - generation), Math.max(0, generation - demand)));
        }
    }
}
