/*
 * Computes colored signal routes through a connected group of cables and connectors and hands the
 * results to each block. refresh flood-fills the conduit group from one position and sorts every
 * neighbor face into either a cable link or a device tap. Controllers become sources and other
 * devices become sinks for each color. For each color it then marks the tree paths from one source
 * to every reachable sink, writes all masks to each ConduitSegment, and tells adjacent controllers
 * to update. The scheduling methods queue a one-tick block tick on conduits near a change.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.api.nodeworks.NodeWorksEndpoint;
import com.pelredex.omnicontrol.api.nodeworks.PowerNetworks;
import com.pelredex.omnicontrol.network.CableColor;
import com.pelredex.omnicontrol.network.EndpointNetworks;
import com.pelredex.omnicontrol.network.resource.ResourceFamily;
import com.pelredex.omnicontrol.network.resource.ResourceProviders;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

public final class CableRoutes {
    private CableRoutes() {}

    public static boolean conduit(ServerLevel level, BlockPos pos) {
        var state = level.getBlockState(pos);
        return isCable(state) || state.is(OmniControl.CONNECTOR.get());
    }

    public static boolean isCable(BlockState state) {
        return state.getBlock() instanceof OmniCableBlock;
    }

    /**
     * Non-cable blocks, including connectors, count as a BLACK jacket, so connects compares a
     * connector against a cable as if it were black.
     */
    public static CableJacket jacket(BlockState state) {
        return state.getBlock() instanceof OmniCableBlock cable ? cable.jacket() : CableJacket.BLACK;
    }

    public static boolean connects(LevelReader level, BlockPos a, BlockPos b) {
        return jacket(level.getBlockState(a)).connects(jacket(level.getBlockState(b)));
    }

    /**
     * The order of checks matters: controllers and NodeWorks endpoints pass before the conduit
     * test, while any other cable or connector is rejected so it is never treated as a device.
     * After that, a block qualifies if it emits or accepts redstone, or exposes an item, fluid,
     * energy, chemical or registered resource handler on any face.
     */
    public static boolean attachable(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return false;
        if (level.getBlockState(pos).is(OmniControl.CONTROLLER.get())) return true;
        if (level.getBlockEntity(pos) instanceof NodeWorksEndpoint) return true;
        if (conduit(level, pos)) return false;
        if (level.getBlockState(pos).isSignalSource() || RedstoneEndpoints.accepts(level.getBlockState(pos))) return true;
        for (var side : Direction.values()) {
            if (level.getBlockState(pos).getSignal(level, pos, side) > 0
                    || level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side) != null
                    || level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side) != null
                    || level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side) != null
                    || ResourceProviders.has(level, pos, side, ResourceFamily.CHEMICAL)
                    || ResourceProviders.has(level, pos, side, ResourceFamily.REGISTERED)) return true;
        }
        return false;
    }

    /**
     * Unloaded or non-conduit positions are ignored, so calling this on arbitrary neighbors is
     * harmless.
     */
    public static void schedule(ServerLevel level, BlockPos pos) {
        if (level.hasChunkAt(pos) && conduit(level, pos)) level.scheduleTick(pos, level.getBlockState(pos).getBlock(), 1);
    }

    /**
     * Power networks are invalidated first, then the position and all six neighbors are queued, so
     * a change at a device next to a cable also re-ticks that cable.
     */
    public static void scheduleAround(ServerLevel level, BlockPos pos) {
        PowerNetworks.invalidate(level);
        schedule(level, pos);
        for (var side : Direction.values()) schedule(level, pos.relative(side));
    }

    /**
     * Returns at once unless origin is a cable or connector. Every route mask in the group is
     * rebuilt from scratch on each call, not patched.
     */
    public static void refresh(ServerLevel level, BlockPos origin) {
        if (!conduit(level, origin)) return;

        Set<BlockPos> component = new TreeSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        component.add(origin);
        queue.add(origin);
        // The walk stops growing once the set holds 4096 positions, checked before each dequeue,
        // so a very large network is only partly routed. TreeSet keeps the iteration order
        // deterministic.
        while (!queue.isEmpty() && component.size() < 4096) {
            var pos = queue.removeFirst();
            for (var side : Direction.values()) {
                var next = pos.relative(side);
                if (!level.hasChunkAt(next) || !conduit(level, next) || !connects(level, pos, next)) continue;
                if (component.add(next)) queue.addLast(next);
            }
        }

        Map<BlockPos, int[]> routeMasks = new HashMap<>();
        Map<BlockPos, int[]> attachmentMasks = new HashMap<>();
        Map<BlockPos, Integer> physicalMasks = new HashMap<>();
        Map<BlockPos, Integer> deviceMasks = new HashMap<>();
        Map<CableColor, List<BlockPos>> sources = new EnumMap<>(CableColor.class);
        Map<CableColor, List<BlockPos>> sinks = new EnumMap<>(CableColor.class);
        var endpointSettings = EndpointNetworks.get(level);

        // For each conduit, a face toward a connecting conduit sets its physical bit, and a face
        // toward an attachable device gets a color mask.
        for (var pos : component) {
            int physical = 0;
            int devices = 0;
            int[] attachments = new int[6];
            for (var side : Direction.values()) {
                var neighbor = pos.relative(side);
                if (!level.hasChunkAt(neighbor)) continue;
                if (conduit(level, neighbor)) {
                    if (connects(level, pos, neighbor)) physical |= 1 << side.ordinal();
                    continue;
                }

                // A connector's own per-face channels override the endpoint's stored colors. Faces
                // that no longer border a device are cleared on it.
                var legacy = level.getBlockEntity(pos) instanceof OmniConnectorEntity connector ? connector : null;
                if (!attachable(level, neighbor)) {
                    if (legacy != null) legacy.clearInvalid(side);
                    continue;
                }

                int mask;
                if (level.getBlockState(neighbor).is(OmniControl.CONTROLLER.get())
                        && level.getBlockEntity(neighbor) instanceof ControllerEntity controller) {
                    // A legacy connector with this face's channel switched off hides the controller.
                    mask = legacy == null || legacy.channelMask(side) != 0
                            ? 1 << controller.cableColor.ordinal() : 0;
                } else {
                    // A connector uses its channel mask for that face. A plain cable uses the
                    // colors stored for the neighboring endpoint.
                    mask = legacy != null
                            ? legacy.channelMask(side)
                            : endpointSettings.at(level, neighbor).colors();
                }
                // Connector faces count as device faces even when their mask is zero.
                if (legacy != null) devices |= 1 << side.ordinal();
                if (mask == 0) continue;
                devices |= 1 << side.ordinal();
                if (level.getBlockState(neighbor).is(OmniControl.CONTROLLER.get())) {
                    // The controller's color is taken from the lowest set bit. For example, mask
                    // 0b0110 gives CableColor.values()[1]. A connector with several bits on that
                    // face is narrowed to that single color and saved back to the connector.
                    var color = CableColor.values()[Integer.numberOfTrailingZeros(mask)];
                    if (legacy != null && Integer.bitCount(mask) > 1) {
                        legacy.channel(side, color);
                        mask = 1 << color.ordinal();
                    }
                    attachments[side.ordinal()] |= mask;
                    sources.computeIfAbsent(color, ignored -> new ArrayList<>()).add(pos);
                    OmniControl.ControllerBlock.updateFront(level, neighbor);
                } else {
                    attachments[side.ordinal()] |= mask;
                    for (var color : CableColor.values()) {
                        if ((mask & (1 << color.ordinal())) != 0) {
                            sinks.computeIfAbsent(color, ignored -> new ArrayList<>()).add(pos);
                        }
                    }
                }
            }
            routeMasks.put(pos, new int[6]);
            attachmentMasks.put(pos, attachments);
            physicalMasks.put(pos, physical);
            deviceMasks.put(pos, devices);
        }

        // Only the first source in coordinate order serves as root for a color, so it feeds every
        // sink. Colors lacking either a source or a sink get no routes.
        for (var color : CableColor.values()) {
            var roots = sources.get(color);
            var targets = sinks.get(color);
            if (roots == null || roots.isEmpty() || targets == null || targets.isEmpty()) continue;
            roots.sort(Vec3i::compareTo);
            var root = roots.getFirst();
            Map<BlockPos, BlockPos> parents = new HashMap<>();
            Deque<BlockPos> searchQueue = new ArrayDeque<>();
            parents.put(root, root);
            searchQueue.add(root);
            // Breadth-first search over the group records each position's parent, giving shortest
            // paths from the root.
            while (!searchQueue.isEmpty()) {
                var pos = searchQueue.removeFirst();
                for (var side : Direction.values()) {
                    var next = pos.relative(side);
                    if (component.contains(next) && connects(level, pos, next) && !parents.containsKey(next)) {
                        parents.put(next, pos);
                        searchQueue.addLast(next);
                    }
                }
            }
            // Each reachable sink is traced back to the root, and the color bit is set on both
            // sides of every step. For example, for root A, then B east of A, then sink C east of
            // B, A gets EAST, B gets WEST and EAST, and C gets WEST.
            for (var pos : targets) {
                if (!parents.containsKey(pos)) continue; // unreachable from the root
                var cursor = pos;
                while (!cursor.equals(root)) {
                    var parent = parents.get(cursor);
                    var face = direction(parent, cursor);
                    int bit = 1 << color.ordinal();
                    routeMasks.get(parent)[face.ordinal()] |= bit;
                    routeMasks.get(cursor)[face.getOpposite().ordinal()] |= bit;
                    cursor = parent;
                }
            }
        }

        // Masks are pushed only after all colors are routed, so each segment receives its final
        // state in one call.
        for (var pos : component) {
            if (level.getBlockEntity(pos) instanceof ConduitSegment segment) {
                segment.updateRoutes(physicalMasks.get(pos), deviceMasks.get(pos), routeMasks.get(pos), attachmentMasks.get(pos));
            }
        }
        // Every controller touching the group is told to update, including ones that gained no
        // route.
        for (var pos : component) for (var side : Direction.values()) {
            var neighbor = pos.relative(side);
            if (level.hasChunkAt(neighbor) && level.getBlockState(neighbor).is(OmniControl.CONTROLLER.get())) {
                OmniControl.ControllerBlock.updateFront(level, neighbor);
            }
        }
    }

    /**
     * Callers pass only parent/child pairs from the search, which are always adjacent.
     */
    private static Direction direction(BlockPos from, BlockPos to) {
        for (var side : Direction.values()) if (from.relative(side).equals(to)) return side;
        throw new IllegalArgumentException("Nonadjacent cable route");
    }
}
