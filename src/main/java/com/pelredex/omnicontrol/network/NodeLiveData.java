/*
 * Builds read-only live-data snapshots (a title, text rows and device groups) for one node of a
 * controller's program. collect looks up the node, checks it against both LiveData.supports and
 * this class's PROVIDERS map, and enters a NodeRuntimeScope. It then calls the provider for the
 * node's kind and turns any RuntimeException into an error snapshot. Item providers share group,
 * which scans the network devices behind a label and counts stacks that pass a filter, and
 * appendGroup, which turns a group into display rows. Pipeline moves, filter and reserve nodes on
 * a source chain, and routing nodes call ItemFlows.resolve to find their endpoints and paths.
 */
package com.pelredex.omnicontrol.network;

import com.pelredex.omnicontrol.CableCellEntity;
import com.pelredex.omnicontrol.CableRoutes;
import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.OmniCableBlock;
import com.pelredex.omnicontrol.api.nodeworks.NodeRuntimeScope;
import com.pelredex.omnicontrol.graph.Filters;
import com.pelredex.omnicontrol.graph.FlowEngine;
import com.pelredex.omnicontrol.graph.ItemFlows;
import com.pelredex.omnicontrol.graph.LiveData;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.resource.ResourceTelemetry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/// Context-sensitive runtime data for the selected graph element.
public final class NodeLiveData {
    /**
     * Caps how many per-device detail records a group keeps. Devices past the cap still count
     * toward deviceCount and matching, and appendGroup reports them as a "more devices" row.
     */
    private static final int MAX_DEVICE_DETAILS = 8;

    private NodeLiveData() {
    }

    /// Immutable dispatch from runtime node kind to its focused data provider.
    private static final Map<Program.Kind, LiveData.Provider> PROVIDERS = Map.ofEntries(
            Map.entry(Program.Kind.MOVE, NodeLiveData::move),
            Map.entry(Program.Kind.COUNT_ITEMS, NodeLiveData::count),
            Map.entry(Program.Kind.HAS_ITEMS, NodeLiveData::count),
            Map.entry(Program.Kind.IS_EMPTY, NodeLiveData::count),
            Map.entry(Program.Kind.IS_FULL, NodeLiveData::dataValue),
            Map.entry(Program.Kind.FREE_SPACE, NodeLiveData::dataValue),
            Map.entry(Program.Kind.COMPARE, NodeLiveData::dataValue),
            Map.entry(Program.Kind.AND, NodeLiveData::dataValue),
            Map.entry(Program.Kind.OR, NodeLiveData::dataValue),
            Map.entry(Program.Kind.NOT, NodeLiveData::dataValue),
            Map.entry(Program.Kind.GET_VARIABLE, NodeLiveData::variable),
            Map.entry(Program.Kind.EVERY_INTERVAL, NodeLiveData::interval),
            Map.entry(Program.Kind.INVENTORY_INPUT, NodeLiveData::inventoryEndpoint),
            Map.entry(Program.Kind.INVENTORY_OUTPUT, NodeLiveData::inventoryEndpoint),
            Map.entry(Program.Kind.RESERVE, NodeLiveData::sourceChain),
            Map.entry(Program.Kind.ALL, NodeLiveData::sourceChain),
            Map.entry(Program.Kind.EXACT, NodeLiveData::sourceChain),
            Map.entry(Program.Kind.TAG, NodeLiveData::sourceChain),
            Map.entry(Program.Kind.MOD, NodeLiveData::sourceChain),
            Map.entry(Program.Kind.LIST, NodeLiveData::sourceChain),
            Map.entry(Program.Kind.ROUND_ROBIN, NodeLiveData::routing),
            Map.entry(Program.Kind.PRIORITY, NodeLiveData::routing),
            Map.entry(Program.Kind.SPLIT_EVENLY, NodeLiveData::routing),
            Map.entry(Program.Kind.RESOURCE_INPUT, ResourceTelemetry::collect),
            Map.entry(Program.Kind.RESOURCE_OUTPUT, ResourceTelemetry::collect),
            Map.entry(Program.Kind.RESOURCE_FILTER, ResourceTelemetry::collect),
            Map.entry(Program.Kind.RESOURCE_RESERVE, ResourceTelemetry::collect),
            Map.entry(Program.Kind.RESOURCE_STOCK, ResourceTelemetry::collect),
            Map.entry(Program.Kind.MOVE_RESOURCE, ResourceTelemetry::collect),
            Map.entry(Program.Kind.RESOURCE_QUERY, ResourceTelemetry::collect),
            Map.entry(Program.Kind.REDSTONE_INPUT, NodeLiveData::signal),
            Map.entry(Program.Kind.REDSTONE_OUTPUT, NodeLiveData::signal),
            Map.entry(Program.Kind.READ_SIGNAL, NodeLiveData::signal),
            Map.entry(Program.Kind.SET_SIGNAL, NodeLiveData::signal),
            Map.entry(Program.Kind.PULSE_SIGNAL, NodeLiveData::signal));

    /**
     * True only for kinds that have an entry in PROVIDERS. collect also requires
     * LiveData.supports, so a kind must pass both checks to produce a snapshot.
     */
    public static boolean supports(Program.Kind kind) {
        return PROVIDERS.containsKey(kind);
    }

    /**
     * Returns null when the node id is unknown or either support check fails. Otherwise the
     * provider runs inside a try-with-resources NodeRuntimeScope, which is closed even when the
     * provider throws. Providers report configuration problems by throwing
     * IllegalArgumentException. For example, a Move with no usable source becomes the title "Live
     * Data: Move has no source inventory" and the single row "Error: Move has no source
     * inventory". An exception with no message uses its simple class name instead.
     */
    public static LiveData.Snapshot collect(ControllerEntity controller, int nodeId) {
        Program.Node node = controller.program.node(nodeId);
        if (node == null || !LiveData.supports(node.kind) || !supports(node.kind)) return null;
        try (var ignored = NodeRuntimeScope.enter(controller, (ServerLevel) controller.getLevel())) {
            return PROVIDERS.get(node.kind).collect(controller, node);
        } catch (RuntimeException error) {
            var message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
            return new LiveData.Snapshot(node.id, node.kind.name(),
                    "Live Data: " + message, List.of("Error: " + message), List.of());
        }
    }

    /**
     * Prefers the node wired into input pin `pin` of `move`. When that pin has no link, it falls
     * back to legacyId, the id stored on the node itself. The result can be null when neither
     * resolves to a node, and callers check for that.
     */
    private static Program.Node linked(Program graph, Program.Node move, String pin, int legacyId) {
        var link = graph.input(move.id, pin);
        return graph.node(link != null ? link.from() : legacyId);
    }

    /**
     * A node wired into the side pin overrides the side literal configured on the node.
     */
    private static Program.AccessSide side(Program.Node supplied, Program.AccessSide literal) {
        return supplied == null ? literal : supplied.side;
    }

    /**
     * Scans every device behind `label` and totals the stack counts that pass `filter`, returning
     * one Group with its counts and up to MAX_DEVICE_DETAILS device records. For example, two
     * chests holding 32 cobblestone and 10 dirt, with a cobblestone filter, give matching 32 and
     * deviceCount 2. Callers read deviceCount 0 as a label problem and inaccessibleCount above 0
     * as a missing item handler.
     */
    private static LiveData.Group group(
            ServerLevel level,
            CableNetwork network,
            String role,
            int destinationId,
            String label,
            Program.AccessSide configured,
            String controlledBy,
            Predicate<ItemStack> filter) {
        // A null lookup means the label has no device list, so the method returns an empty group
        // with zero devices, zero matches and zero inaccessible devices.
        var found = network.devicesFor(label);
        if (found == null)
            return new LiveData.Group(role, destinationId, label, configured.name(), controlledBy, 0, 0, List.of(), 0);
        var details = new ArrayList<LiveData.Device>();
        Set<BlockPos> seen = new HashSet<>();
        long count = 0;
        int devices = 0;
        int inaccessible = 0;
        for (var device : found) {
            // Devices are de-duplicated by identity, so one block reached through several entries
            // is counted and summed only once.
            if (!seen.add(device.identity())) continue;
            devices++;
            // With AUTO the shown side is the face the device was found on, or "NONE" when it has
            // none. Any other setting shows the configured side as is.
            var resolved = configured == Program.AccessSide.AUTO
                    ? device.face() == null ? "NONE" : device.face().name()
                    : configured.name();
            IItemHandler handler;
            // An exception while getting the handler is treated the same as having no handler, so
            // one bad block does not abort the whole scan.
            try {
                handler = CableNetwork.access(level, device, configured);
            } catch (RuntimeException ignored) {
                handler = null;
            }
            // Only devices that report an inventory but yield no handler count as inaccessible. A
            // device with no inventory and no handler is still counted, but adds nothing.
            if (device.inventory() != null && handler == null) inaccessible++;
            long matching = 0;
            if (handler != null) {
                for (int slot = 0; slot < handler.getSlots(); slot++) {
                    var stack = handler.getStackInSlot(slot);
                    if (!stack.isEmpty() && filter.test(stack)) matching += stack.getCount();
                }
            }
            count += matching;
            var state = level.getBlockState(device.pos());
            // Detail records stop at the cap, but the loop continues so that devices and count
            // still cover every device.
            if (details.size() < MAX_DEVICE_DETAILS)
                details.add(new LiveData.Device(
                        state.getBlock().getName().getString(),
                        BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(),
                        device.pos().getX() + ", " + device.pos().getY() + ", " + device.pos().getZ(),
                        resolved, handler != null, matching));
        }
        return new LiveData.Group(role, destinationId, label, configured.name(), controlledBy,
                devices, count, details, inaccessible);
    }

    /**
     * Live data for a non-pipeline Move; pipeline moves go to pipelineMove. One filter, taken from
     * graph.filterFor, applies to every source and destination, and when none is wired every item
     * matches. The first source port gets destinationId -1 and later ports use their port value.
     * The first non-null source group marks that a source exists. Destinations also show any Keep
     * node linked to their "dest_<id>_keep" pin. Routing falls back to "Priority" when no routing
     * node resolves.
     */
    private static LiveData.Snapshot move(ControllerEntity controller, Program.Node node) {
        if (node.pipeline) return pipelineMove(controller, node);
        var level = (ServerLevel) controller.getLevel();
        var graph = controller.program;
        var network = controller.network();
        var rows = new ArrayList<String>();
        var groups = new ArrayList<LiveData.Group>();
        var filterNode = graph.filterFor(node.id);
        var filter = filterNode == null ? (Predicate<ItemStack>) item -> true : Filters.compile(filterNode);
        if (filterNode == null) rows.add("Filter: not connected");
        rows.add("Move #" + node.id + " — " + (controller.program.enabled ? "RUNNING" : "PAUSED"));
        LiveData.Group source = null;
        long sourceMatching = 0;
        for (int i = 0; i < node.sourcePorts.size(); i++) {
            var endpoint = graph.sourceEndpoint(node, node.sourcePorts.get(i));
            // A port without a resolvable endpoint is skipped. If every port is skipped, the check
            // after the loop throws.
            if (endpoint == null) continue;
            var current = group(level, network, "SOURCE", i == 0 ? -1 : node.sourcePorts.get(i),
                    endpoint.label(), endpoint.side(),
                    endpoint.connected() ? "Inventory Input #" + endpoint.providerNode() : "", filter);
            if (source == null) source = current;
            sourceMatching += current.matching();
            groups.add(current);
            rows.add("Input " + (i + 1) + ": " + endpoint.label() + " — "
                    + current.deviceCount() + " devices / " + current.matching() + " matching");
            appendGroup(rows, current);
        }
        if (source == null) throw new IllegalArgumentException("Move has no source inventory");
        for (var destination : node.destinations) {
            var endpoint = graph.destinationEndpoint(node, destination);
            var target = group(level, network, "DESTINATION", destination.id, endpoint.label(),
                    endpoint.side(), endpoint.connected() ? "Inventory Output #" + endpoint.providerNode() : "", filter);
            groups.add(target);
            rows.add("Destination: " + endpoint.label() + " — " + target.deviceCount()
                    + " devices / " + target.matching() + " matching");
            appendGroup(rows, target);
            var keep = linked(graph, node, "dest_" + destination.id + "_keep", destination.keepNode);
            if (keep != null) rows.add("Keep: " + keep.keep + " " + keep.keepMode
                    + " / " + target.matching() + " matching total");
        }
        var routing = linked(graph, node, "routing", node.routingNode);
        var route = routing == null ? "Priority" : routing.kind.name().replace('_', ' ');
        rows.add("Routing: " + route);
        rows.add("Last moved: " + controller.lastSuccessfulMoves.getOrDefault(node.id, 0));
        // Takes the last status line for this node that starts with either "Move #id:" or "Node
        // #id:", or a placeholder when there is none.
        var state = controller.status.stream()
                .filter(s -> s.startsWith("Move #" + node.id + ":")
                        || s.startsWith("Node #" + node.id + ":"))
                .reduce((a, b) -> b)
                .orElse("No execution result yet");
        // Source diagnostics overwrite the execution result. A source with no devices gets the
        // network's label message, and one with unusable handlers gets a handler message. When
        // several sources fail, the last one in the list sets the state.
        for (var input : groups) {
            if (!"SOURCE".equals(input.role())) continue;
            if (input.deviceCount() == 0) state = network.labelProblem(input.label(), "source");
            else if (input.inaccessibleCount() > 0)
                state = "No item handler on " + input.configuredSide() + " for source " + input.label();
        }
        // "No matching items" replaces only the placeholder, so a recorded execution result is
        // kept even when nothing matches now. A result ending in "No matching items or destination
        // full" is reworded to name the more specific causes.
        if (sourceMatching == 0 && state.equals("No execution result yet")) state = "No matching items";
        else if (state.endsWith("No matching items or destination full"))
            state = "No destination accepted items (full, Keep, or self-transfer)";
        // Destination checks run last, so a destination problem replaces any source state set
        // above.
        for (var target : groups) {
            if (!"DESTINATION".equals(target.role())) continue;
            if (target.deviceCount() == 0) state = network.labelProblem(target.label(), "destination");
            else if (target.inaccessibleCount() > 0)
                state = "No item handler on " + target.configuredSide() + " for " + target.label();
        }
        rows.add("State: " + state);
        return new LiveData.Snapshot(node.id, node.kind.name(),
                "Move #" + node.id + " | " + sourceMatching + " matching at inputs | Last moved: "
                        + controller.lastSuccessfulMoves.getOrDefault(node.id, 0),
                List.copyOf(rows), List.copyOf(groups));
    }

    /**
     * Adds a header row showing the configured side and, when present, the controlling node, then
     * two rows per detailed device. The resolved side is appended only for AUTO. When devices were
     * cut off, a tail row gives the remainder: 11 devices with 8 detailed give "… 3 more devices".
     */
    private static void appendGroup(List<String> rows, LiveData.Group group) {
        rows.add(group.role() + " side: " + group.configuredSide()
                + (group.controlledBy().isEmpty() ? "" : " (" + group.controlledBy() + ")"));
        for (var device : group.devices()) {
            rows.add(device.name() + " [" + device.registry() + "]");
            rows.add(device.position() + " | " + group.configuredSide()
                    + (group.configuredSide().equals("AUTO") ? " → " + device.resolvedSide() : "")
                    + " | " + (device.accessible() ? device.matching() + " matching" : "No item handler"));
        }
        if (group.deviceCount() > group.devices().size())
            rows.add("… " + (group.deviceCount() - group.devices().size()) + " more devices");
    }


    /**
     * Shared by COUNT_ITEMS, HAS_ITEMS and IS_EMPTY. The filter and side come from the nodes
     * linked to the "filter" and "side" pins, and all items match when no filter is linked. A
     * missing label or any inaccessible device throws, so collect shows an error rather than a
     * partial count.
     */
    private static LiveData.Snapshot count(ControllerEntity controller, Program.Node node) {
        var graph = controller.program;
        var network = controller.network();
        var filterLink = graph.input(node.id, "filter");
        var sideLink = graph.input(node.id, "side");
        var filterNode = filterLink == null ? null : graph.node(filterLink.from());
        var sideNode = sideLink == null ? null : graph.node(sideLink.from());
        var group = group(
                (ServerLevel) controller.getLevel(),
                network,
                "INVENTORY",
                -1,
                node.inventoryLabel,
                side(sideNode, node.side),
                sideNode == null ? "" : "Side #" + sideNode.id,
                filterNode == null ? (Predicate<ItemStack>) item -> true : Filters.compile(filterNode));
        if (group.deviceCount() == 0) throw new IllegalArgumentException(network.labelProblem(node.inventoryLabel));
        if (group.inaccessibleCount() > 0)
            throw new IllegalArgumentException(node.inventoryLabel + " has no item capability on " + group.configuredSide());
        var rows = new ArrayList<String>();
        rows.add("Inventory: " + node.inventoryLabel + " — " + group.deviceCount() + " devices");
        rows.add("Matching: " + group.matching());
        if (node.kind == Program.Kind.HAS_ITEMS) {
            // The fallback amount is at least 1, so a stored numberValue of 0 defaults to 1. A
            // wired input can still resolve below 1, which is rejected. As an example, 64 matching
            // with 64 required gives "Result: true".
            var required = FlowEngine.inspectNumberInput(controller, node.id, "amount",
                    Math.max(1L, node.numberValue));
            if (required < 1) throw new IllegalArgumentException("Has Items amount must be positive");
            rows.add("Required: " + required);
            rows.add("Result: " + (group.matching() >= required));
        }
        if (node.kind == Program.Kind.IS_EMPTY) rows.add("Result: " + (group.matching() == 0));
        appendGroup(rows, group);
        return new LiveData.Snapshot(node.id, node.kind.name(),
                node.kind + " #" + node.id + ": " + group.matching() + " matching", List.copyOf(rows), List.of(group));
    }

    /**
     * An endpoint whose label is none returns a disabled snapshot without scanning anything.
     * Otherwise every item counts and inaccessible devices do not throw; appendGroup shows them
     * per device as "No item handler".
     */
    private static LiveData.Snapshot inventoryEndpoint(ControllerEntity controller, Program.Node node) {
        if (ItemFlows.isNone(node.inventoryLabel))
            return new LiveData.Snapshot(node.id, node.kind.name(), "Disabled / Unassigned",
                    List.of("Disabled / Unassigned", "Select a network label to enable this endpoint"), List.of());
        var network = controller.network();
        var group = group((ServerLevel) controller.getLevel(), network, "INVENTORY", -1,
                node.inventoryLabel, node.side, "", item -> true);
        if (group.deviceCount() == 0) throw new IllegalArgumentException(network.labelProblem(node.inventoryLabel));
        var rows = new ArrayList<String>();
        rows.add("Label: " + node.inventoryLabel);
        rows.add("Devices: " + group.deviceCount());
        rows.add("Items visible: " + group.matching());
        appendGroup(rows, group);
        return new LiveData.Snapshot(node.id, node.kind.name(),
                node.inventoryLabel + ": " + group.deviceCount() + " devices / " + group.matching() + " items",
                List.copyOf(rows), List.of(group));
    }


    /**
     * Uses the first declared variable whose name matches, and a missing declaration throws. The
     * live value comes from the controller's number or boolean map, depending on the declared
     * type, and the declared initial value is used until the controller holds one.
     */
    private static LiveData.Snapshot variable(ControllerEntity controller, Program.Node node) {
        var declared = controller.program.variables.stream()
                .filter(entry -> entry.name().equals(node.variableName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Missing variable: " + node.variableName));
        String value = declared.type() == Program.VariableType.NUMBER
                ? Long.toString(controller.numberVariables.getOrDefault(
                        declared.name(), declared.initialNumber()))
                : Boolean.toString(controller.booleanVariables.getOrDefault(
                        declared.name(), declared.initialBoolean()));
        return new LiveData.Snapshot(node.id, node.kind.name(), declared.name() + " = " + value,
                List.of(declared.name() + " = " + value), List.of());
    }

    /**
     * A node with no intervalDue entry reads -1 and shows "Not scheduled yet". The remaining time
     * is clamped at zero, so due 120 and now 125 show "Next fire in 0 ticks".
     */
    private static LiveData.Snapshot interval(ControllerEntity controller, Program.Node node) {
        long due = controller.intervalDue.getOrDefault(node.id, -1L);
        long now = controller.getLevel().getGameTime();
        String remaining = due < 0 ? "Not scheduled yet"
                : "Next fire in " + Math.max(0, due - now) + " ticks";
        return new LiveData.Snapshot(node.id, node.kind.name(), remaining,
                List.of("Interval: " + node.interval + " " + node.intervalUnit, remaining), List.of());
    }

    /**
     * Rows come from FlowEngine.inspectData and the title uses the last row. An empty row list
     * makes getLast throw NoSuchElementException, which collect turns into an error snapshot.
     */
    private static LiveData.Snapshot dataValue(ControllerEntity controller, Program.Node node) {
        var rows = FlowEngine.inspectData(controller, node.id, null);
        return new LiveData.Snapshot(node.id, node.kind.name(),
                node.kind + " #" + node.id + ": " + rows.getLast(), rows, List.of());
    }

    /**
     * Live data for a pipeline Move, driven by the plan from ItemFlows.resolve. Each source
     * applies the AND of every filter on its own path, and an empty filter list accepts all items.
     * Each group's destinationId is its endpoint's provider node. Input and output numbers are
     * positions in sourcePorts and in the destination id list, plus one. Destinations count all
     * items. Unlike move, the state here takes only "Move #id:" status lines and applies no
     * diagnostic overrides.
     */
    private static LiveData.Snapshot pipelineMove(ControllerEntity controller, Program.Node node) {
        var level = (ServerLevel) controller.getLevel();
        var network = controller.network();
        var plan = ItemFlows.resolve(controller.program, node);
        var rows = new ArrayList<String>();
        var groups = new ArrayList<LiveData.Group>();
        long sourceMatching = 0;
        rows.add("Move #" + node.id + " — " + (controller.program.enabled ? "RUNNING" : "PAUSED"));
        for (var source : plan.sources()) {
            var endpoint = source.endpoint();
            // A none-labeled source is listed as disabled and contributes no group and no matching
            // count.
            if (ItemFlows.isNone(endpoint.label())) {
                rows.add("Input " + (node.sourcePorts.indexOf(source.port()) + 1) + ": Disabled / Unassigned");
                continue;
            }
            var filter = source.filters().stream()
                    .map(Filters::compile)
                    .reduce((Predicate<ItemStack>) item -> true, Predicate::and);
            var group = group(level, network, "SOURCE", endpoint.providerNode(), endpoint.label(),
                    endpoint.side(), "Inventory Input #" + endpoint.providerNode(), filter);
            groups.add(group);
            sourceMatching += group.matching();
            rows.add("Input " + (node.sourcePorts.indexOf(source.port()) + 1) + ": " + endpoint.label()
                    + " — " + group.matching() + " matching");
            // Joins the kind names of the nodes on the source path with arrows, so a path of three
            // nodes gives "KIND_A → KIND_B → KIND_C".
            rows.add("Path: " + source.path().stream()
                    .map(id -> controller.program.node(id).kind.name())
                    .reduce((a, b) -> a + " → " + b).orElse(""));
            appendGroup(rows, group);
        }
        for (var target : plan.targets()) {
            var endpoint = target.endpoint();
            int output = node.destinations.stream().map(destination -> destination.id).toList().indexOf(target.output()) + 1;
            if (ItemFlows.isNone(endpoint.label())) {
                rows.add("Output " + output + ": Disabled / Unassigned");
                continue;
            }
            var group = group(level, network, "DESTINATION", endpoint.providerNode(), endpoint.label(),
                    endpoint.side(), "Inventory Output #" + endpoint.providerNode(), item -> true);
            groups.add(group);
            rows.add("Output " + output + ": " + endpoint.label()
                    + " — " + group.matching() + " items");
            // A target with a stock node also shows that node's keep amount and mode.
            if (target.stock() != null)
                rows.add("Stock Target: " + target.stock().keep + " " + target.stock().keepMode);
            appendGroup(rows, group);
        }
        rows.add("Routing: " + plan.routing().name().replace('_', ' '));
        rows.add("Last moved: " + controller.lastSuccessfulMoves.getOrDefault(node.id, 0));
        var state = controller.status.stream()
                .filter(line -> line.startsWith("Move #" + node.id + ":"))
                .reduce((a, b) -> b)
                .orElse("No execution result yet");
        rows.add("State: " + state);
        return new LiveData.Snapshot(node.id, node.kind.name(),
                "Move #" + node.id + " | " + sourceMatching + " matching | Last moved: "
                        + controller.lastSuccessfulMoves.getOrDefault(node.id, 0),
                List.copyOf(rows), List.copyOf(groups));
    }

    /**
     * Searches pipeline Moves in graph order and uses the first resolved source whose path
     * contains this node. Only filters from the start of the path up to and including this node
     * are combined, so the view shows what survives up to this point and ignores filters further
     * downstream. If no such path exists, the node is reported as not in an Item Flow.
     */
    private static LiveData.Snapshot sourceChain(ControllerEntity controller, Program.Node node) {
        var graph = controller.program;
        var network = controller.network();
        var level = (ServerLevel) controller.getLevel();
        for (var move : graph.nodes) {
            if (move.kind != Program.Kind.MOVE || !move.pipeline) continue;
            for (var source : ItemFlows.resolve(graph, move).sources()) {
                if (!source.path().contains(node.id)) continue;
                var endpoint = source.endpoint();
                if (ItemFlows.isNone(endpoint.label()))
                    return new LiveData.Snapshot(node.id, node.kind.name(),
                            "Disabled / Unassigned", List.of("Input is disabled / unassigned"), List.of());
                int selectedIndex = source.path().indexOf(node.id);
                var filter = source.path().subList(0, selectedIndex + 1).stream()
                        .map(graph::node)
                        .filter(candidate -> candidate != null && Program.isFilter(candidate.kind))
                        .map(Filters::compile)
                        .reduce((Predicate<ItemStack>) item -> true, Predicate::and);
                // The same endpoint is scanned twice, once unfiltered for Incoming and once
                // filtered for Matched. "Filtered out" is their difference, clamped at zero.
                var all = group(level, network, "SOURCE", endpoint.providerNode(), endpoint.label(),
                        endpoint.side(), "", item -> true);
                var matched = group(level, network, "SOURCE", endpoint.providerNode(), endpoint.label(),
                        endpoint.side(), "", filter);
                var rows = new ArrayList<String>();
                rows.add("Source: " + endpoint.label());
                rows.add("Incoming: " + all.matching());
                rows.add("Matched: " + matched.matching());
                rows.add("Filtered out: " + Math.max(0, all.matching() - matched.matching()));
                if (node.kind == Program.Kind.RESERVE) {
                    rows.add("Reserve: " + node.keep + " " + node.keepMode);
                    // For RESERVE, devices are scanned again to total the filtered quantities per
                    // item registry id. The LinkedHashMap keeps those ids in first-seen order.
                    var quantities = new LinkedHashMap<String, Long>();
                    var devices = network.devicesFor(endpoint.label());
                    if (devices != null) for (var device : devices) {
                        var handler = CableNetwork.access(level, device, endpoint.side());
                        if (handler == null) continue;
                        for (int slot = 0; slot < handler.getSlots(); slot++) {
                            var stack = handler.getStackInSlot(slot);
                            if (!stack.isEmpty() && filter.test(stack))
                                quantities.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                                        (long) stack.getCount(), Long::sum);
                        }
                    }
                    long total = quantities.values().stream().mapToLong(Long::longValue).sum();
                    int shown = 0;
                    // COMBINED reserves against the total across all item types. A total of 100
                    // with keep 64 shows reserved 64 and transferable 36.
                    if (node.keepMode == Program.KeepMode.COMBINED)
                        rows.add("Combined: source " + total + " / reserved "
                                + Math.min(total, node.keep) + " / transferable "
                                + Math.max(0, total - node.keep));
                    for (var quantity : quantities.entrySet()) {
                        // At most eight item types are listed. With nine, the ninth entry adds "…
                        // more item types" and the loop stops.
                        if (shown++ >= 8) {
                            rows.add("… more item types");
                            break;
                        }
                        // EACH_ITEM reserves per item type. An item with 10 in stock and keep 64
                        // shows reserved 10 and transferable 0.
                        if (node.keepMode == Program.KeepMode.EACH_ITEM) {
                            long reserved = Math.min(quantity.getValue(), node.keep);
                            rows.add(quantity.getKey() + ": source " + quantity.getValue()
                                    + " / reserved " + reserved + " / transferable "
                                    + (quantity.getValue() - reserved));
                        } else rows.add(quantity.getKey() + ": source " + quantity.getValue());
                    }
                }
                return new LiveData.Snapshot(node.id, node.kind.name(),
                        node.kind + " #" + node.id + ": " + matched.matching() + " matching",
                        List.copyOf(rows), List.of(matched));
            }
        }
        return new LiveData.Snapshot(node.id, node.kind.name(), "Not in an Item Flow",
                List.of("Connect this node between Inventory Input and Move"), List.of());
    }

    /**
     * Uses the first pipeline Move, in graph order, whose resolved targets include this node on
     * their path. A target counts as active unless its label is none, so three branches with one
     * unassigned show 2 active and 1 disabled. The cursor is the controller's routing cursor for
     * that Move, or 0 when it has none.
     */
    private static LiveData.Snapshot routing(ControllerEntity controller, Program.Node node) {
        var graph = controller.program;
        for (var move : graph.nodes) {
            if (move.kind != Program.Kind.MOVE || !move.pipeline) continue;
            var plan = ItemFlows.resolve(graph, move);
            var branches = plan.targets().stream()
                    .filter(target -> target.path().contains(node.id))
                    .toList();
            if (branches.isEmpty()) continue;
            var rows = new ArrayList<String>();
            long active = branches.stream()
                    .filter(target -> !ItemFlows.isNone(target.endpoint().label()))
                    .count();
            rows.add("Active outputs: " + active);
            rows.add("Disabled / None: " + (branches.size() - active));
            rows.add("Cursor: " + controller.routingCursors.getOrDefault(move.id, 0));
            for (var path : branches)
                rows.add("Branch " + path.branch() + ": "
                        + (ItemFlows.isNone(path.endpoint().label())
                        ? "Disabled / None" : path.endpoint().label()));
            rows.add("Last moved by Move #" + move.id + ": "
                    + controller.lastSuccessfulMoves.getOrDefault(move.id, 0));
            return new LiveData.Snapshot(node.id, node.kind.name(),
                    node.kind + " | " + active + " active outputs", List.copyOf(rows), List.of());
        }
        return new LiveData.Snapshot(node.id, node.kind.name(), "Not in an Item Flow",
                List.of("Connect Move through this routing node"), List.of());
    }

    /**
     * The channel kinds start from the stored channel strength, 0 by default, and the redstone
     * kinds start at 0. The result is the highest strength over all matched devices and
     * directions.
     */
    private static LiveData.Snapshot signal(ControllerEntity controller, Program.Node node) {
        int current = node.kind == Program.Kind.READ_SIGNAL
                || node.kind == Program.Kind.SET_SIGNAL || node.kind == Program.Kind.PULSE_SIGNAL
                ? controller.signalChannels.getOrDefault(node.channelName, 0) : 0;
        if (node.kind == Program.Kind.REDSTONE_INPUT || node.kind == Program.Kind.REDSTONE_OUTPUT) {
            var devices = controller.network().devicesFor(node.inventoryLabel);
            if (devices != null) for (var device : devices) {
                // Redstone outputs read a cable block's SIGNAL property directly. A
                // CableCellEntity is read for the controller's cable color instead.
                if (node.kind == Program.Kind.REDSTONE_OUTPUT) {
                    var state = controller.getLevel().getBlockState(device.pos());
                    if (CableRoutes.isCable(state))
                        current = Math.max(current, state.getValue(OmniCableBlock.SIGNAL));
                    else if (controller.getLevel().getBlockEntity(device.pos()) instanceof CableCellEntity cell)
                        current = Math.max(current, cell.signal(controller.cableColor));
                } else if (node.side == Program.AccessSide.AUTO)
                    for (var face : Direction.values())
                        current = Math.max(current, controller.getLevel().getSignal(device.pos(), face));
                else current = Math.max(current, controller.getLevel()
                        .getSignal(device.pos(), Direction.valueOf(node.side.name())));
            }
        }
        // Channel kinds are labelled by channel name and redstone kinds by inventory label.
        String label = node.kind == Program.Kind.READ_SIGNAL
                || node.kind == Program.Kind.SET_SIGNAL || node.kind == Program.Kind.PULSE_SIGNAL
                ? node.channelName : node.inventoryLabel;
        var rows = new ArrayList<String>();
        rows.add("Channel / endpoint: " + label);
        rows.add("Strength: " + current);
        rows.add("Active: " + (current > 0));
        // A pulse node with no pulseDue entry shows -1.
        if (node.kind == Program.Kind.PULSE_SIGNAL)
            rows.add("Pulse due: " + controller.pulseDue.getOrDefault(node.channelName, -1L));
        return new LiveData.Snapshot(node.id, node.kind.name(),
                label + ": " + current, List.copyOf(rows), List.of());
    }

}
