/*
 * Defines a NodeWorks graph node that binds a graph to one Survey Station and pushes the graph's
 * five-slot loadout into it. The node's JSON payload holds station and locator UUID strings; the
 * codec fills in defaults on migration and checks UUID shape, and the inspector edits the station
 * id and lists loadout problems. When the node executes, it finds exactly one matching station
 * inside the network boundary, remembers it in CURRENT and asks it to sync. Evaluation reads that
 * remembered station to report charge and validity, so before any execution it reports charge 0
 * and valid false.
 */
package com.pelredex.omnicontrol.survey;

import com.pelredex.omnicontrol.api.nodeworks.CoreNodeWorks;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeExecutor;
import com.pelredex.omnicontrol.api.nodeworks.NodePayloadCodec;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.graph.Program;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class LocatorNodes {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("omnicontrol", "locator_device");
    /**
     * Nodes are held as weak keys and stations through WeakReference, so this map keeps neither
     * alive; a lookup can yield null after the station is collected.
     */
    private static final Map<Program.Node, WeakReference<SurveyStationEntity>> CURRENT = new WeakHashMap<>();
    private LocatorNodes() {}
    /**
     * Records the same node-to-station link that the executor stores, for callers that bind a
     * station outside execution.
     */
    public static void synchronizedStation(Program.Node node, SurveyStationEntity station) { CURRENT.put(node, new WeakReference<>(station)); }
    /**
     * All three keys start as empty strings, and an empty id means "not bound by this key".
     */
    private static JsonObject defaults() { var p = new JsonObject(); p.addProperty("stationId", ""); p.addProperty("locatorId", ""); p.addProperty("label", ""); return p; }
    private static PortDefinition port(String key, String label, ResourceLocation type, boolean input) {
        return new PortDefinition(key, label, type, input ? Program.PinDirection.IN : Program.PinDirection.OUT);
    }
    public static void register() {
        SurveyLoadouts.register();
        NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(ID, "OmniTool Survey", "Survey / Field")
            .provider("omnicontrol", "0.2.0", 2).compatibleWith(c -> true).defaultPayload(LocatorNodes::defaults)
            .ports(node -> {
                var ports = new ArrayList<PortDefinition>();
                ports.add(port("exec", "Sync", CoreNodeWorks.EXEC, true));
                // One input port per cell, slot_1 through slot_5, follows LocatorState.CELLS.
                for (int i = 1; i <= LocatorState.CELLS; i++) ports.add(port("slot_" + i, "Slot " + i, SurveyLoadouts.SLOT_TYPE, true));
                ports.add(port("then", "Then", CoreNodeWorks.EXEC, false));
                ports.add(port("charge", "Charge", CoreNodeWorks.NUMBER, false));
                ports.add(port("target_count", "Targets", CoreNodeWorks.NUMBER, false));
                ports.add(port("ability_count", "Abilities", CoreNodeWorks.NUMBER, false));
                ports.add(port("valid", "Valid", CoreNodeWorks.BOOLEAN, false));
                return ports;
            }).codec(new NodePayloadCodec() {
                // Starts from defaults and overlays every old key, so keys absent from the old
                // payload get empty values while existing values, including unknown keys, are
                // kept.
                public JsonObject migrate(JsonObject old, int from) { var p = defaults(); old.entrySet().forEach(e -> p.add(e.getKey(), e.getValue())); return p; }
                public void validate(JsonObject p) {
                    // A missing key fails the whole payload; a blank value is allowed, and any
                    // other value must parse, because UUID.fromString throws
                    // IllegalArgumentException on bad input.
                    for (var key : List.of("stationId", "locatorId")) {
                        if (!p.has(key)) throw new IllegalArgumentException("Incomplete Survey binding");
                        var value = p.get(key).getAsString();
                        if (!value.isBlank()) UUID.fromString(value);
                    }
                }
            }).inlineInspector((graph, node, ui) -> {
                var p = node.addonPayload;
                // Only stationId is editable here; a value that is not blank and not a UUID is not
                // stored, and the message is shown instead.
                ui.text("Survey Station UUID", SurveyLoadouts.string(node, "stationId"), value -> {
                    try {
                        if (!value.isBlank()) UUID.fromString(value);
                        p.addProperty("stationId", value); ui.changed();
                    } catch (Exception ex) { ui.message("Use a Survey Station UUID"); }
                });
                ui.label("Five shared slots: Target or Ability; empty slots allowed.");
                ui.label("Source: persistent NodeWorks graph. Dock to synchronize.");
                // Problems are judged against the blocks listed by the UI catalog, and each id is
                // matched by a linear scan of that list.
                var fault = SurveyLoadouts.problem(graph, node, id -> {
                    for (var entry : ui.catalogBlocks()) if (entry.id().toString().equals(id)) return true;
                    return false;
                });
                if (!fault.isEmpty()) { ui.label("ERROR"); ui.label(fault); }
            }).executor((controller, level, network, node) -> {
                var stationId = SurveyLoadouts.string(node, "stationId");
                var locatorId = SurveyLoadouts.string(node, "locatorId");
                // Boundary positions are sorted, positions in unloaded chunks are skipped, and
                // each is matched: a non-blank stationId wins, otherwise the docked locator id
                // must match, and if both are blank nothing matches.
                var stations = network.boundary.stream().sorted().filter(level::hasChunkAt).map(level::getBlockEntity)
                    .filter(be -> be instanceof SurveyStationEntity station && (!stationId.isBlank()
                        ? station.stationId().toString().equals(stationId)
                        : !locatorId.isBlank() && station.dockedLocatorId() != null && station.dockedLocatorId().toString().equals(locatorId)))
                    .map(be -> (SurveyStationEntity) be).toList();
                // Zero matches or more than one match both fail, so an ambiguous binding never
                // picks a station at random.
                if (stations.size() != 1) throw new IllegalArgumentException("Bind exactly one reachable Survey Station");
                var station = stations.getFirst();
                CURRENT.put(node, new WeakReference<>(station));
                var result = station.syncLoadout();
                // Any result without the success prefix is treated as an error and its text
                // becomes the exception message.
                if (!result.startsWith("Survey loadout synchronized")) throw new IllegalArgumentException(result);
                return NodeExecutor.Result.continueWith(result);
            }).evaluator((graph, node, inputs) -> {
                // station is null when the node has not executed yet or the station has been
                // collected, and then charge is 0 and valid is false.
                var ref = CURRENT.get(node); var station = ref == null ? null : ref.get();
                var cells = SurveyLoadouts.cells(graph, node, id -> true);
                long targets = cells.stream().filter(cell -> cell.kind() == LocatorState.Kind.TARGET).count();
                // HIGHLIGHT and BURST count as abilities, the same split LocatorState.abilities
                // uses.
                long abilities = cells.stream().filter(cell -> cell.kind() == LocatorState.Kind.HIGHLIGHT || cell.kind() == LocatorState.Kind.BURST).count();
                // Unlike the inspector, valid checks slots against the server's SurveyCatalog,
                // which needs the station to sit in a ServerLevel.
                return Map.of("charge", station == null ? 0 : station.dockedFe(), "target_count", targets,
                    "ability_count", abilities, "valid", station != null && station.getLevel() instanceof ServerLevel level
                    && SurveyLoadouts.problem(graph, node, id -> SurveyCatalog.get(level).contains(null, id)).isEmpty());
            }).build());
        // Payloads that use the omniessentials locator_device id resolve to this same node
        // definition.
        NodeWorksRegistry.registerNodeAlias(ResourceLocation.fromNamespaceAndPath("omniessentials", "locator_device"), ID);
    }
}
