/*
 * Builds a snapshot of one controller's cable network by a breadth-first search from a root
 * position, then turns the blocks it touches into labeled devices that programs address by name.
 * The constructor first picks a color and a mode. The mode is canonical when a connector channel
 * or a cable beside a controller fixes the color; otherwise legacy rules driven by cable cells and
 * default-colored cable apply. The search yields members (conducting blocks and joined
 * controllers) and a boundary of compatible blocks, each with a tap face. Labels on those blocks
 * become Device records, and errors collects truncation, extra controllers or ambiguous drive
 * labels. Callers then use resolvedLabel, devicesFor and access.
 */
package com.pelredex.omnicontrol.network;

import com.pelredex.omnicontrol.CableCellEntity;
import com.pelredex.omnicontrol.CableRoutes;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniConnectorEntity;
import com.pelredex.omnicontrol.OmniControl;
import com.pelredex.omnicontrol.RedstoneEndpoints;
import com.pelredex.omnicontrol.api.nodeworks.NamedItemEndpoints;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksEndpoint;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.resource.ResourceFamily;
import com.pelredex.omnicontrol.network.resource.ResourceProviders;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Every field is filled once by the constructor; later methods only read them.
 */
public final class CableNetwork {
    /**
     * pos is where the device sits and identity is its key for sameness: both halves of a double
     * chest share one, and named-item entries get a synthetic one 30000 plus their index above
     * pos. strictTap means the inventory was read only through the tapped face.
     */
    public record Device(BlockPos pos, BlockPos identity, Direction face, String label, IItemHandler inventory, boolean strictTap) {
        public Device(BlockPos pos, BlockPos identity, Direction face, String label, IItemHandler inventory) { this(pos, identity, face, label, inventory, false); }
    }
    /**
     * members holds every visited conducting block plus each joined controller; boundary holds the
     * compatible blocks the network branches into. Both are immutable copies.
     */
    public final Set<BlockPos> members, boundary;
    public final CableColor color;
    /**
     * Keyed by label in sorted order; one label can map to several devices, and an ambiguous drive
     * label keeps its key but maps to an empty list.
     */
    public final Map<String, List<Device>> devices = new TreeMap<>();
    public final List<String> errors = new ArrayList<>();
    /**
     * Counts boundary positions that yielded an item handler, not labels, so an unlabeled
     * inventory still counts.
     */
    public int inventoryCount;

    public CableNetwork(ServerLevel level, BlockPos root) {
        CableColor attached = null;
        // The first neighboring connector with a channel on the face toward root fixes the color.
        for (Direction face : Direction.values()) if (level.hasChunkAt(root.relative(face)) && level.getBlockEntity(root.relative(face)) instanceof OmniConnectorEntity connector) {
            CableColor candidate = connector.channel(face.getOpposite());
            if (candidate != null) { attached = candidate; break; }
        }
        // A controller root with any cable or connector beside it uses its own color instead,
        // overriding any connector found above.
        if (level.getBlockEntity(root) instanceof ControllerEntity directController) for (Direction face : Direction.values()) if (level.hasChunkAt(root.relative(face)) && (CableRoutes.isCable(level.getBlockState(root.relative(face))) || level.getBlockEntity(root.relative(face)) instanceof OmniConnectorEntity)) { attached = directController.cableColor; break; }
        // Canonical mode applies only when a color was fixed above.
        boolean canonical = attached != null;
        color = canonical ? attached : level.getBlockEntity(root) instanceof ControllerEntity controller ? controller.cableColor : CableColor.DEFAULT;
        // In legacy mode, a default-colored root beside plain cable also taps the blocks touching
        // the controller itself.
        boolean legacyRoot = !canonical && color == CableColor.DEFAULT && Arrays.stream(Direction.values()).anyMatch(face -> level.hasChunkAt(root.relative(face)) && CableRoutes.isCable(level.getBlockState(root.relative(face))));
        Set<BlockPos> visited = new LinkedHashSet<>(), touching = new LinkedHashSet<>(), strictTargets = new HashSet<>(); EndpointNetworks endpoints = EndpointNetworks.get(level);
        Map<BlockPos, Direction> tapFaces = new HashMap<>(); Deque<BlockPos> pending = new ArrayDeque<>();
        // The search starts only when root is a loaded controller block; otherwise members and
        // boundary stay empty.
        if (level.hasChunkAt(root) && level.getBlockState(root).is(OmniControl.CONTROLLER.get())) { visited.add(root); pending.add(root); }
        boolean truncated = false;
        // Neighbors are appended to the back of the queue, so nearer blocks are expanded first;
        // unloaded chunks are skipped, not failed.
        scan: while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst(); boolean currentIsController = level.getBlockState(current).is(OmniControl.CONTROLLER.get());
            for (Direction direction : Direction.values()) {
                BlockPos adjacent = current.relative(direction);
                if (!level.hasChunkAt(adjacent)) continue;
                BlockState state = level.getBlockState(adjacent);
                // Canonical: cable or connector blocks conduct, but stepping out of a controller,
                // a connector must carry this color on its face toward the controller. Legacy:
                // default-colored cable, or a cable cell carrying the color.
                boolean conductor = canonical ? ((CableRoutes.isCable(state) || state.is(OmniControl.CONNECTOR.get())) && (!currentIsController || CableRoutes.isCable(state) || level.getBlockEntity(adjacent) instanceof OmniConnectorEntity connector && connector.hasChannel(direction.getOpposite(), color)))
                        : CableRoutes.isCable(state) && color == CableColor.DEFAULT || state.is(OmniControl.CABLE_CELL.get()) && level.getBlockEntity(adjacent) instanceof CableCellEntity cell && cell.has(color);
                // A conduit only conducts along its own connections.
                if (conductor && canonical && CableRoutes.conduit(level, current) && !CableRoutes.connects(level, current, adjacent)) conductor = false;
                if (conductor) {
                    if (!visited.add(adjacent)) continue;
                    // Ends the whole search once a 4097th block is added; members keep everything
                    // visited so far, and an error is recorded.
                    if (visited.size() > 4096) { truncated = true; break scan; }
                    pending.addLast(adjacent);
                } else if (state.is(OmniControl.CABLE_CELL.get()) || CableRoutes.isCable(state) || state.is(OmniControl.CONNECTOR.get())) {
                    // unconnected cable parts neither conduct nor act as endpoints
                } else if (state.is(OmniControl.CONTROLLER.get())) {
                    // Controllers are added to members but never queued, so the search never
                    // passes through them. A same-colored joined controller later trips the
                    // multiple-controller error.
                    if (canonical) {
                        if (level.getBlockEntity(current) instanceof OmniConnectorEntity currentConnector && currentConnector.hasChannel(direction, color)
                                || CableRoutes.isCable(stateAt(level, current)) && level.getBlockEntity(adjacent) instanceof ControllerEntity neighbor && neighbor.cableColor == color
                                || currentIsController && level.getBlockEntity(adjacent) instanceof ControllerEntity neighborCtrl && neighborCtrl.cableColor == color) visited.add(adjacent);
                    } else if (level.getBlockEntity(adjacent) instanceof ControllerEntity other && other.cableColor == color) visited.add(adjacent);
                } else if (currentIsController) {
                    // Only a legacy root taps blocks beside the controller; putIfAbsent keeps the
                    // first face found.
                    if (legacyRoot && compatible(level, adjacent)) { touching.add(adjacent); tapFaces.putIfAbsent(adjacent, direction.getOpposite()); }
                } else {
                    // Canonical: a connector channel pointing at the block, or cable beside a
                    // block whose endpoint settings join this color. Legacy: any cable, or a cable
                    // cell branching this color in that direction.
                    boolean branched = canonical
                            ? ((level.getBlockEntity(current) instanceof OmniConnectorEntity currentConnector && currentConnector.hasChannel(direction, color))
                            || (CableRoutes.isCable(stateAt(level, current)) && endpoints.joins(level, adjacent, color, direction.getOpposite())))
                            : (CableRoutes.isCable(stateAt(level, current)) || level.getBlockEntity(current) instanceof CableCellEntity part && part.branch(color, direction));
                    if (branched && compatible(level, adjacent)) {
                        touching.add(adjacent);
                        // Strict targets keep the face of the latest branch, because put
                        // overwrites, and later read only that face. Non-strict targets keep the
                        // first face and may probe others.
                        if (canonical || stateAt(level, current).is(OmniControl.CABLE_CELL.get())) { strictTargets.add(adjacent); tapFaces.put(adjacent, direction.getOpposite()); }
                        else tapFaces.putIfAbsent(adjacent, direction.getOpposite());
                    }
                }
            }
        }
        members = Set.copyOf(visited); boundary = Set.copyOf(touching);
        if (truncated) errors.add("Network exceeds 4096 blocks; execution paused");
        // The root controller is itself a member, so reaching any second controller makes the
        // count exceed one.
        long controllers = members.stream().filter(pos -> level.getBlockState(pos).is(OmniControl.CONTROLLER.get())).count();
        if (controllers > 1) errors.add("Multiple controllers on network; execution paused");
        Labels labels = Labels.get(level);
        UUID controllerId = level.getBlockEntity(root) instanceof ControllerEntity controller ? controller.securityDeviceId() : null;
        for (BlockPos pos : boundary) if (level.hasChunkAt(pos) && compatible(level, pos)) {
            IItemHandler inventory = null; Direction autoFace = tapFaces.get(pos); boolean strict = strictTargets.contains(pos);
            // A strict target whose tap face exposes no handler keeps a null inventory; no other
            // face is tried.
            if (strict && autoFace != null) inventory = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, autoFace);
            // Non-strict: faces pointing at a member block are tried first, then any face; the
            // face that worked replaces the tap face.
            if (!strict) for (Direction face : Direction.values()) if (members.contains(pos.relative(face))) {
                inventory = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, face);
                if (inventory != null) { autoFace = face; break; }
            }
            if (inventory == null && !strict) for (Direction face : Direction.values()) { inventory = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, face); if (inventory != null) { autoFace = face; break; } }
            if (inventory != null) inventoryCount++;
            // One device per label on this block for this controller's security id;
            // inventoryIdentity folds double-chest halves to one key.
            for (String name : labels.atForNetwork(pos, controllerId)) devices.computeIfAbsent(name, ignored -> new ArrayList<>()).add(new Device(pos, inventoryIdentity(level, pos), autoFace, name, inventory, strict));
            // Each non-blank named-item entry becomes its own strict device. For an entry with
            // index 2 at y 64, the identity Y is 30066, which the checks above 29000 recognize.
            if (level.getBlockEntity(pos) instanceof NamedItemEndpoints named) for (var entry : named.namedItems()) if (!entry.label().isBlank()) devices.computeIfAbsent(entry.label(), ignored -> new ArrayList<>()).add(new Device(pos, new BlockPos(pos.getX(), pos.getY() + 30000 + entry.index(), pos.getZ()), autoFace, entry.label(), entry.items(), true));
        }
        // Labels placed on cable parts inside the network become devices with no inventory and no
        // face.
        for (BlockPos pos : members) if (CableRoutes.isCable(level.getBlockState(pos)) || level.getBlockState(pos).is(OmniControl.CABLE_CELL.get()) || level.getBlockState(pos).is(OmniControl.CONNECTOR.get()))
            for (String name : labels.atForNetwork(pos, controllerId)) devices.computeIfAbsent(name, ignored -> new ArrayList<>()).add(new Device(pos, pos, null, name, null));
        devices.forEach((name, list) -> {
            // Sorting by BlockPos order makes device order independent of search order.
            list.sort(Comparator.comparing(Device::pos));
            // A label shared by several devices is an error only when one of them has a synthetic
            // named-item identity; plain multi-block labels stay grouped.
            if (list.size() > 1 && list.stream().anyMatch(device -> device.identity().getY() > 29_000)) {
                errors.add("Ambiguous drive label: " + name);
                list.clear(); // an ambiguous drive label resolves to no device
            }
        });
    }
    private static BlockState stateAt(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos);
    }
    /** Exact labels win; otherwise a unique case-insensitive match resolves. */
    public String resolvedLabel(String requested) {
        // Example: with keys Chest and CHEST, a request for chest returns null as ambiguous while
        // Chest returns itself; with only Chest present, chest returns Chest.
        if (requested == null || requested.isBlank()) return null;
        if (devices.containsKey(requested)) return requested;
        String match = null;
        for (String name : devices.keySet()) {
            if (!name.equalsIgnoreCase(requested)) continue;
            if (match != null) return null;
            match = name;
        }
        return match;
    }
    public List<Device> devicesFor(String requested) {
        String resolved = resolvedLabel(requested);
        // Null means unresolved; a cleared ambiguous drive label still resolves but yields an
        // empty list.
        return resolved == null ? null : devices.get(resolved);
    }
    /**
     * Two or more case variants of the request mean ambiguous; anything else is reported as
     * missing.
     */
    public String labelProblem(String requested) {
        long alternatives = devices.keySet().stream().filter(name -> name.equalsIgnoreCase(requested)).count();
        return alternatives > 1 ? "Ambiguous inventory label: " + requested + " (choose exact case)" : "Missing inventory label: " + requested;
    }
    /**
     * Same rule, with the role word inserted into the message.
     */
    public String labelProblem(String requested, String role) {
        long alternatives = devices.keySet().stream().filter(name -> name.equalsIgnoreCase(requested)).count();
        return alternatives > 1 ? "Ambiguous " + role + " inventory label: " + requested + " (choose exact case)" : "Missing " + role + " inventory: " + requested;
    }
    /**
     * AUTO returns the handler found during the scan; any other side queries the block on that
     * face at call time.
     */
    public static IItemHandler access(ServerLevel level, Device device, Program.AccessSide side) {
        if (side == null) throw new IllegalArgumentException(device.label() + " has no selected item access side");
        if (side == Program.AccessSide.AUTO) {
            if (device.inventory() == null) throw new IllegalArgumentException(device.label() + " has no automatic item capability");
            return device.inventory();
        }
        // Named-item devices have no real block face, so only AUTO can reach them.
        if (device.identity().getY() > 29_000) throw new IllegalArgumentException(device.label() + " has no item capability on " + side);
        if (!level.hasChunkAt(device.pos())) throw new IllegalArgumentException(device.label() + " is unloaded on " + side);
        // Direction.valueOf needs the side name to match a Direction constant, and throws
        // IllegalArgumentException otherwise.
        Direction direction = Direction.valueOf(side.name());
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, device.pos(), direction);
        if (handler == null) throw new IllegalArgumentException(device.label() + " has no item capability on " + side);
        return handler;
    }
    /**
     * Returns the first neighbor through which target meets any network, or null if none does.
     */
    public static BlockPos touchingNetwork(ServerLevel level, BlockPos target) {
        for (Direction d : Direction.values()) {
            BlockPos p = target.relative(d);
            if (!level.hasChunkAt(p)) continue;
            // Plain cable counts only when target's endpoint settings join some color; at() may
            // mint and store an identity token as a side effect.
            if (CableRoutes.isCable(level.getBlockState(p)) && EndpointNetworks.get(level).at(level, target).colors() != 0) return p;
            if (level.getBlockEntity(p) instanceof OmniConnectorEntity connector && connector.channelMask(d.getOpposite()) != 0) return p;
            // A cable cell counts when it branches toward target in any color.
            if (level.getBlockEntity(p) instanceof CableCellEntity cell) for (CableColor color : CableColor.values()) if (cell.branch(color, d.getOpposite())) return p;
        }
        return null;
    }
    /**
     * Loaded and either a NodeWorks endpoint, a cable part, a block exposing items, fluids, energy
     * or another provided resource family on some face, or a redstone source or acceptor.
     */
    public static boolean compatible(ServerLevel level, BlockPos target) {
        if (!level.hasChunkAt(target)) return false;
        if (level.getBlockEntity(target) instanceof NodeWorksEndpoint) return true;
        if (CableRoutes.isCable(level.getBlockState(target)) || level.getBlockState(target).is(OmniControl.CABLE_CELL.get()) || level.getBlockState(target).is(OmniControl.CONNECTOR.get())) return true;
        for (Direction face : Direction.values()) if (level.getCapability(Capabilities.ItemHandler.BLOCK, target, face) != null
                || level.getCapability(Capabilities.FluidHandler.BLOCK, target, face) != null
                || level.getCapability(Capabilities.EnergyStorage.BLOCK, target, face) != null
                || ResourceProviders.has(level, target, face, ResourceFamily.CHEMICAL)
                || ResourceProviders.has(level, target, face, ResourceFamily.REGISTERED)) return true;
        return level.getBlockState(target).isSignalSource() || RedstoneEndpoints.accepts(level.getBlockState(target));
    }

    /** Two halves of one double chest are a single inventory identity. */
    public static BlockPos inventoryIdentity(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Single chests and non-chest blocks are their own identity.
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return pos;
        BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
        // If the other half is unloaded or is a different block, this half stands alone.
        if (!level.hasChunkAt(other) || !level.getBlockState(other).is(state.getBlock())) return pos;
        // The smaller of the two positions by BlockPos order is the shared key, so both halves
        // give the same answer.
        return pos.compareTo(other) < 0 ? pos : other;
    }
}
