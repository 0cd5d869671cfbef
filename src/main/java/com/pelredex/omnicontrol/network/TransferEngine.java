/*
 * Moves items between inventories on a cable network for one move node of a program. It works in
 * either pipeline mode, where ItemFlows supplies sources, filters, reserves, targets and routing,
 * or the older per-node settings. transfer first expands every source and destination label into
 * item handlers through handlers. It then walks source slots, picks a target for each batch by
 * routing kind, caps each batch by source reserves and target keep levels, and leaves the actual
 * move to Transfers.moveFromSlot. Only the caller's cursors map, keyed by move id, carries
 * round-robin position between calls; everything else is rebuilt on each call.
 */
package com.pelredex.omnicontrol.network;

import com.pelredex.omnicontrol.graph.Filters;
import com.pelredex.omnicontrol.graph.ItemFlows;
import com.pelredex.omnicontrol.graph.Program;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class TransferEngine {
    private TransferEngine() {}

    /**
     * A resolved destination handler. keep is the node whose keep level caps how much this target
     * may receive, or null for no cap. The device identity is compared with the source's to avoid
     * moving an inventory into itself.
     */
    private record Target(Program.Destination setting, CableNetwork.Device device, IItemHandler inventory, Program.Node keep, String label) {}
    /**
     * A resolved source handler with the item filter for its endpoint and the reserve nodes that
     * cap how much may leave it; reserves is empty outside pipeline mode.
     */
    private record Source(CableNetwork.Device device, IItemHandler inventory, String label, Predicate<ItemStack> filter,
        List<Program.Node> reserves) {}
    /**
     * One aggregated report line: the total amount of one item id moved from one source label to
     * one destination.
     */
    public record TransferBatch(int destinationId, String destinationLabel, String item, int amount, String sourceLabel) {}

    private record BatchKey(int destinationId, String destinationLabel, String item, String sourceLabel) {}

    /**
     * hadMatchingItems is true once any source slot offered a stack its filter accepted, even if
     * no target took it, so callers can tell an empty source from full destinations.
     */
    public record Result(int moved, boolean hadMatchingItems, List<TransferBatch> batches) {
        public Result(int moved, boolean hadMatchingItems) {
            this(moved, hadMatchingItems, List.of());
        }

        public boolean success() {
            return moved > 0;
        }

        public String message() {
            return moved == 0 ? "No matching items or destination full" : moved + " items moved";
        }
    }

    /**
     * Runs a move with its configured amount and no batch capture, returning only the summary
     * text.
     */
    public static String execute(
        ServerLevel level,
        BlockPos controller,
        Program program,
        Program.Node move,
        CableNetwork network,
        Map<Integer, Integer> cursors
    ) {
        return transfer(level, controller, program, move, network, cursors, null).message();
    }

    public static Result transfer(
        ServerLevel level,
        BlockPos controller,
        Program program,
        Program.Node move,
        CableNetwork network,
        Map<Integer, Integer> cursors,
        Integer amountOverride
    ) {
        return transfer(level, controller, program, move, network, cursors, amountOverride, false);
    }

    /**
     * Returns the count moved and, when captureBatches is set, totals per destination. Unknown
     * labels or an amount out of range throw IllegalArgumentException. A missing source or
     * destination throws in legacy mode but yields Result(0, false) in pipeline mode.
     */
    public static Result transfer(
        ServerLevel level,
        BlockPos controller,
        Program program,
        Program.Node move,
        CableNetwork network,
        Map<Integer, Integer> cursors,
        Integer amountOverride,
        boolean captureBatches
    ) {
        var sources = new ArrayList<Source>();
        var plan = move.pipeline ? ItemFlows.resolve(program, move) : null;
        var legacyFilter = move.pipeline ? null : Filters.compile(program.filterFor(move.id));
        var sourceChains = plan == null ? List.<ItemFlows.Source>of() : plan.sources();
        var sourceEndpoints = plan == null
            ? program.sourceEndpoints(move)
            : sourceChains.stream().map(ItemFlows.Source::endpoint).toList();
        for (int sourceIndex = 0; sourceIndex < sourceEndpoints.size(); sourceIndex++) {
            var endpoint = sourceEndpoints.get(sourceIndex);
            // In pipeline mode a source labelled none contributes no inventories; sourceIndex
            // still advances, so chains and endpoints stay aligned.
            if (move.pipeline && ItemFlows.isNone(endpoint.label())) continue;
            var chain = move.pipeline ? sourceChains.get(sourceIndex) : null;
            // Chain filters are AND-ed onto an accept-everything predicate, so a chain with no
            // filters passes every stack.
            var filter = chain == null
                ? legacyFilter
                : chain.filters().stream().map(Filters::compile).reduce(stack -> true, Predicate::and);
            var group = network.devicesFor(endpoint.label());
            if (group == null) throw new IllegalArgumentException(network.labelProblem(endpoint.label(), "source"));
            for (var device : group) {
                for (var inventory : handlers(level, network, device, endpoint)) {
                    sources.add(new Source(
                        device,
                        inventory,
                        endpoint.label(),
                        filter,
                        chain == null ? List.of() : chain.reserves()
                    ));
                }
            }
        }
        if (sources.isEmpty()) {
            if (move.pipeline) return new Result(0, false);
            throw new IllegalArgumentException("Missing source inventory");
        }

        var targets = move.pipeline
            ? pipelineTargets(level, plan, network)
            : targets(level, program, move, network);
        if (targets.isEmpty()) {
            if (move.pipeline) return new Result(0, false);
            throw new IllegalArgumentException("Missing destination inventory");
        }
        // In pipeline mode routing comes from the plan. Otherwise a node wired into the routing
        // input wins, then the node at routingNode, and a negative routingNode falls back to the
        // move's own routingPolicy.
        var routingLink = program.input(move.id, "routing");
        var routingPolicy = move.pipeline
            ? plan.routing()
            : routingLink != null
                ? program.node(routingLink.from()).kind
                : move.routingNode < 0 ? move.routingPolicy : program.node(move.routingNode).kind;
        // -1 means All and becomes Integer.MAX_VALUE below; because moved never exceeds limit,
        // limit - moved cannot overflow.
        int configuredAmount = amountOverride == null ? move.amount : amountOverride;
        if (configuredAmount != -1 && (configuredAmount < 1 || configuredAmount > 1_000_000)) {
            throw new IllegalArgumentException("Move amount must be All or 1..1000000");
        }
        int limit = configuredAmount == -1 ? Integer.MAX_VALUE : configuredAmount;
        int moved = 0;
        boolean sawMatch = false;
        var batches = captureBatches ? new LinkedHashMap<BatchKey, Integer>() : null;
        // Only round-robin resumes from the stored cursor. floorMod keeps it in range when the
        // target count changed or the stored value is negative: stored 4 with 3 targets starts at
        // target 1. Split-evenly restarts at 0 on every call.
        int cursor = routingPolicy == Program.Kind.ROUND_ROBIN
            ? Math.floorMod(cursors.getOrDefault(move.id, 0), targets.size())
            : 0;
        // Index of the target that first-available routing has settled on; -1 until the first
        // successful transfer.
        int locked = -1;

        // Items pulled out of a source that can be neither delivered nor put back are dropped as
        // entities above the controller block.
        Consumer<ItemStack> recovery = stack -> Containers.dropItemStack(
            level, controller.getX() + 0.5, controller.getY() + 1, controller.getZ() + 0.5, stack
        );

        for (var source : sources) {
            var input = source.inventory();
            for (int slot = 0; slot < input.getSlots() && moved < limit; slot++) {
                // Drains the same slot batch by batch until it empties, the filter rejects it, the
                // limit is reached or no target takes anything.
                while (moved < limit) {
                    // The simulated extraction only sizes the batch and identifies the item;
                    // nothing leaves the slot here.
                    var probe = input.extractItem(slot, Math.min(64, limit - moved), true);
                    if (probe.isEmpty() || !source.filter().test(probe)) break;
                    sawMatch = true;
                    int transferred = 0;
                    int selected = -1;
                    // Round-robin and split-evenly start at the cursor; other policies start at
                    // the first target.
                    int firstTarget = routingPolicy == Program.Kind.ROUND_ROBIN || routingPolicy == Program.Kind.SPLIT_EVENLY ? cursor : 0;
                    // First-output tries only target 0, and a locked first-available tries only
                    // its locked target. Otherwise every target is tried once, wrapping around
                    // from firstTarget.
                    int maxTargetAttempts = routingPolicy == Program.Kind.FIRST_OUTPUT || locked >= 0 ? 1 : targets.size();
                    for (int targetOffset = 0; targetOffset < maxTargetAttempts; targetOffset++) {
                        int targetIndex = locked >= 0 ? locked : (firstTarget + targetOffset) % targets.size();
                        var target = targets.get(targetIndex);
                        // Skips a target that is the source device or the very same handler, so
                        // items are never moved into their own inventory.
                        if (
                            source.device().identity().equals(target.device().identity()) ||
                            input == target.inventory()
                        ) continue;
                        int perMove = Math.min(probe.getCount(), limit - moved);
                        // Distributing policies move one item per batch so that consecutive items
                        // rotate across targets: 3 items over targets A and B go A, B, A.
                        if (routingPolicy == Program.Kind.ROUND_ROBIN || routingPolicy == Program.Kind.SPLIT_EVENLY) {
                            perMove = Math.min(perMove, 1);
                        }
                        // Both caps combine by minimum. If the reserve allows no more out, or the
                        // target is already at its keep level, this target is skipped; the slot
                        // does not end here.
                        perMove = Math.min(perMove, reserveRoom(input, probe, source.filter(), source.reserves()));
                        perMove = Math.min(perMove, keepRoom(target, probe, source.filter()));
                        if (perMove <= 0) continue;
                        // The predicate re-checks the source filter and the exact item and
                        // components of the probe, so a slot whose contents changed is not moved
                        // as something else.
                        transferred = Transfers.moveFromSlot(
                            input,
                            slot,
                            target.inventory(),
                            stack -> source.filter().test(stack) &&
                                ItemStack.isSameItemSameComponents(stack, probe),
                            perMove,
                            recovery
                        );
                        if (transferred > 0) {
                            selected = targetIndex;
                            break;
                        }
                    }
                    // No target accepted any of this stack, so the slot is abandoned and the next
                    // slot is tried.
                    if (transferred <= 0) break;
                    if (batches != null) {
                        var selectedTarget = targets.get(selected);
                        var itemId = BuiltInRegistries.ITEM.getKey(probe.getItem()).toString();
                        var key = new BatchKey(
                            selectedTarget.setting().id,
                            selectedTarget.label(),
                            itemId,
                            source.label()
                        );
                        // At most 64 distinct report lines are kept. After that, new combinations
                        // go unrecorded while existing lines keep accumulating, so the batch
                        // totals can add up to less than moved.
                        if (batches.containsKey(key) || batches.size() < 64) batches.merge(key, transferred, Integer::sum);
                    }
                    moved += transferred;
                    // First-available locks onto the first target that accepted; for the rest of
                    // this call only that target is tried.
                    if (routingPolicy == Program.Kind.FIRST_AVAILABLE) locked = selected;
                    if (routingPolicy == Program.Kind.ROUND_ROBIN || routingPolicy == Program.Kind.SPLIT_EVENLY) {
                        // The cursor moves past the target just used. Only round-robin writes it
                        // back to cursors, after each batch, so the next call resumes where this
                        // one stopped.
                        cursor = (selected + 1) % targets.size();
                        if (routingPolicy == Program.Kind.ROUND_ROBIN) cursors.put(move.id, cursor);
                    }
                }
            }
        }
        var details = batches == null
            ? List.<TransferBatch>of()
            : batches.entrySet().stream()
                .map(entry -> new TransferBatch(
                    entry.getKey().destinationId(),
                    entry.getKey().destinationLabel(),
                    entry.getKey().item(),
                    entry.getValue(),
                    entry.getKey().sourceLabel()
                ))
                .toList();
        return new Result(moved, sawMatch, details);
    }

    /**
     * Builds targets from the move's legacy destination list, in list order. A device already
     * claimed by an earlier destination is skipped, so it receives items only under that first
     * destination's keep setting.
     */
    private static List<Target> targets(ServerLevel level, Program program, Program.Node move, CableNetwork network) {
        var targets = new ArrayList<Target>();
        var seen = new HashSet<BlockPos>();
        for (var destination : move.destinations) {
            var endpoint = program.destinationEndpoint(move, destination);
            var group = network.devicesFor(endpoint.label());
            if (group == null) {
                throw new IllegalArgumentException(network.labelProblem(endpoint.label(), "destination"));
            }
            // A node wired into the per-destination keep input overrides keepNode; a negative
            // keepNode means no keep cap.
            var keepLink = program.input(move.id, "dest_" + destination.id + "_keep");
            var keep = keepLink != null
                ? program.node(keepLink.from())
                : destination.keepNode < 0 ? null : program.node(destination.keepNode);
            for (var device : group) {
                if (!seen.add(device.identity())) continue;
                for (var inventory : handlers(level, network, device, endpoint)) {
                    targets.add(new Target(destination, device, inventory, keep, endpoint.label()));
                }
            }
        }
        return targets;
    }

    /**
     * Same expansion as targets, but driven by the resolved plan. Labels of none are skipped, the
     * keep cap comes from the path's stock node, and a Destination is built from the plan output
     * and label for reporting.
     */
    private static List<Target> pipelineTargets(ServerLevel level, ItemFlows.Plan plan, CableNetwork network) {
        var targets = new ArrayList<Target>();
        var seen = new HashSet<BlockPos>();
        for (var pathTarget : plan.targets()) {
            var endpoint = pathTarget.endpoint();
            if (ItemFlows.isNone(endpoint.label())) continue;
            var group = network.devicesFor(endpoint.label());
            if (group == null) {
                throw new IllegalArgumentException(network.labelProblem(endpoint.label(), "destination"));
            }
            var settings = new Program.Destination(pathTarget.output(), endpoint.label());
            for (var device : group) {
                if (!seen.add(device.identity())) continue;
                for (var inventory : handlers(level, network, device, endpoint)) {
                    targets.add(new Target(
                        settings,
                        device,
                        inventory,
                        pathTarget.stock(),
                        endpoint.label()
                    ));
                }
            }
        }
        return targets;
    }

    /**
     * Returns the distinct handlers a device exposes on the endpoint's faces, in face order. A
     * device without an inventory yields nothing unless it lies on the network boundary.
     */
    private static List<IItemHandler> handlers(
        ServerLevel level,
        CableNetwork network,
        CableNetwork.Device device,
        Program.InventoryEndpoint endpoint
    ) {
        if (device.inventory() == null && !network.boundary.contains(device.pos())) return List.of();
        var result = new ArrayList<IItemHandler>();
        // Identity set: several faces returning the same handler object produce one entry, so its
        // slots are not scanned twice.
        var unique = Collections.newSetFromMap(new IdentityHashMap<IItemHandler, Boolean>());
        for (var side : endpoint.faces()) {
            var access = CableNetwork.access(level, device, side);
            if (unique.add(access)) result.add(access);
        }
        return result;
    }

    /**
     * Returns how many items may still leave the source without breaking any reserve. For each
     * reserve it counts matching items across the whole source and takes the surplus above the
     * keep level; the smallest surplus wins, and with no reserves the room is unlimited. Example:
     * keep 16 with 40 matching items allows 24.
     */
    private static int reserveRoom(
        IItemHandler source,
        ItemStack probe,
        Predicate<ItemStack> zoneFilter,
        List<Program.Node> reserves
    ) {
        int room = Integer.MAX_VALUE;
        for (var reserve : reserves) {
            // Summed as a long so that large inventories cannot overflow before the keep level is
            // subtracted.
            long available = 0;
            for (int slot = 0; slot < source.getSlots(); slot++) {
                var stack = source.getStackInSlot(slot);
                if (stack.isEmpty()) continue;
                // Combined reserves count every stack the zone filter accepts; other reserves
                // count only stacks identical to the probe in item and components.
                var kept = reserve.keepMode == Program.KeepMode.COMBINED
                    ? zoneFilter.test(stack)
                    : ItemStack.isSameItemSameComponents(stack, probe);
                if (kept) available += stack.getCount();
            }
            room = (int) Math.min(room, Math.max(0, available - reserve.keep));
        }
        return room;
    }

    /**
     * Returns how many more items the target may receive before it holds its keep amount, or
     * unlimited when it has no keep node. Example: keep 32 with 20 counted items allows 12; at or
     * above 32 it allows 0.
     */
    private static int keepRoom(Target target, ItemStack item, Predicate<ItemStack> zoneFilter) {
        if (target.keep() == null) return Integer.MAX_VALUE;
        int available = 0;
        for (int slot = 0; slot < target.inventory().getSlots(); slot++) {
            var existing = target.inventory().getStackInSlot(slot);
            if (existing.isEmpty()) continue;
            // Combined keeps count every stack the source filter accepts; otherwise any stack of
            // the same item counts, whatever its components.
            var kept = target.keep().keepMode == Program.KeepMode.COMBINED
                ? zoneFilter.test(existing)
                : existing.is(item.getItem());
            if (kept) available += existing.getCount();
        }
        return Math.max(0, target.keep().keep - available);
    }
}
