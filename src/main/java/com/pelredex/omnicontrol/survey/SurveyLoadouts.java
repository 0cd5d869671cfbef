/*
 * Converts and reads Survey loadouts stored in a node graph. migrateLegacy rewires older locator
 * nodes onto numbered slot_N inputs. Those nodes kept either a single "target" pin or a
 * targetBlock string, and a Survey Target node is created when only the string exists. cells reads
 * each slot edge back into a LocatorState.Cell, resolve also requires a target, and problem turns
 * that check into a message string. register installs the ability and slot value types and the
 * Survey Ability node, whose validation, inspector and evaluator all go through ability.
 */
package com.pelredex.omnicontrol.survey;

import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodePayloadCodec;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.api.nodeworks.ValueCodec;
import com.pelredex.omnicontrol.api.nodeworks.ValueTypeDefinition;
import com.pelredex.omnicontrol.graph.Program;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public final class SurveyLoadouts {
    /**
     * Node type id that migrateLegacy stamps on the target nodes it creates.
     */
    public static final ResourceLocation TARGET = id("survey_target");
    public static final ResourceLocation ABILITY = id("survey_ability");
    public static final ResourceLocation SLOT_TYPE = id("survey_loadout");
    /**
     * Shares its id with ABILITY: that constant names the node kind, and this one names the value
     * type its output port carries.
     */
    public static final ResourceLocation ABILITY_TYPE = id("survey_ability");
    public static final String NO_TARGET = "Survey loadout requires at least one Target";
    private SurveyLoadouts() {}
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("omnicontrol", path); }
    /**
     * An edge is allowed only into a slot-typed input, and only from a catalog-block output or an
     * ability output; every other pairing is refused.
     */
    public static boolean accepts(ResourceLocation output, ResourceLocation input) { return SLOT_TYPE.equals(input) && (CatalogBlockNodes.TYPE.equals(output) || ABILITY_TYPE.equals(output)); }
    /**
     * Yields "" when the node, its payload or the key is missing, or when the value is an object,
     * array or JSON null, so callers test isBlank rather than null.
     */
    public static String string(Program.Node node, String key) { return node != null && node.addonPayload != null && node.addonPayload.has(key) && node.addonPayload.get(key).isJsonPrimitive() ? node.addonPayload.get(key).getAsString() : ""; }

    public static void migrateLegacy(Program graph) {
        // Null lists mean there is nothing to migrate, but a single malformed connection aborts
        // the whole migration before anything changes.
        if (graph.nodes == null || graph.connections == null) return;
        if (graph.connections.stream().anyMatch(c -> c == null || c.input() == null || c.output() == null)) throw new IllegalArgumentException("Invalid connection");
        // Iterates a copy because new target nodes are appended to graph.nodes inside the loop.
        for (var survey : new ArrayList<>(graph.nodes)) {
            // Only locator nodes below schema version 2 are migrated, under either the current
            // type id or the older one.
            if (survey == null || survey.addonSchemaVersion >= 2 || !(LocatorNodes.ID.toString().equals(survey.typeId) || "omniessentials:locator_device".equals(survey.typeId))) continue;
            int slot = 1;
            // The old cell index picks the slot, clamped to 1..CELLS, so 0 becomes slot 1 and an
            // oversize value the last slot; a non-numeric cell leaves slot 1.
            try { if (survey.addonPayload != null && survey.addonPayload.has("cell")) slot = Math.clamp(survey.addonPayload.get("cell").getAsInt(), 1, LocatorState.CELLS); } catch (RuntimeException ignored) {}
            String input = "slot_" + slot;
            Program.Connection legacy = graph.input(survey.id, "target");
            // An existing target wire is moved onto the slot input, keeping its source node and
            // output pin, and the targetBlock string is then ignored.
            if (legacy != null) { graph.connections.remove(legacy); graph.connections.add(new Program.Connection(legacy.from(), legacy.output(), survey.id, input)); continue; }
            String block = string(survey, "targetBlock");
            if (block.isBlank()) continue;
            // Checked before adding one node and one connection, so the graph stays within
            // Program.MAX_NODES nodes and 256 connections.
            if (graph.nodes.size() >= Program.MAX_NODES || graph.connections.size() >= 256) throw new IllegalArgumentException("No capacity to migrate legacy Survey target");
            // The new id is one past the highest existing id, e.g. ids 3 and 7 give 8; with no
            // non-null nodes it is 0.
            int next = graph.nodes.stream().filter(Objects::nonNull).mapToInt(n -> n.id).max().orElse(-1) + 1;
            // The target sits 220 units left of the survey at the same height and stores the block
            // under "block", the key cells reads back.
            var target = new Program.Node(next, null, survey.x - 220, survey.y); target.typeId = TARGET.toString(); target.addonSchemaVersion = 1;
            target.addonPayload = new JsonObject(); target.addonPayload.addProperty("block", block); graph.nodes.add(target); graph.connections.add(new Program.Connection(next, "target", survey.id, input));
        }
    }

    /**
     * Builds exactly CELLS entries in slot order, starting with slot_1. An unwired slot becomes an
     * empty cell. A wired slot must come from a catalog node's "target" output or a Survey Ability
     * node's "ability" output; any other source fails the whole read with
     * IllegalArgumentException.
     */
    public static List<LocatorState.Cell> cells(Program graph, Program.Node survey, Predicate<String> catalogContains) {
        if (survey == null || survey.addonSchemaVersion > 2) throw new IllegalArgumentException("Survey configuration version unavailable");
        var cells = new ArrayList<LocatorState.Cell>(LocatorState.CELLS);
        for (int i = 1; i <= LocatorState.CELLS; i++) {
            var edge = graph.input(survey.id, "slot_" + i);
            if (edge == null) { cells.add(LocatorState.Cell.empty()); continue; }
            var source = graph.node(edge.from());
            // Sources newer than version 1 are refused rather than read with an unknown payload
            // layout.
            if (source != null && source.addonSchemaVersion > 1) throw new IllegalArgumentException("Survey configuration version unavailable");
            if (CatalogBlockNodes.isCatalogNode(source) && edge.output().equals("target")) {
                // The block must be a non-blank, parseable resource id that the caller's catalog
                // predicate accepts; target cells carry parameter 0.
                String block = string(source, "block"); if (block.isBlank() || ResourceLocation.tryParse(block) == null || !catalogContains.test(block)) throw new IllegalArgumentException("Catalog target unavailable"); cells.add(new LocatorState.Cell(LocatorState.Kind.TARGET, block, 0)); continue;
            }
            if (source != null && ABILITY.toString().equals(source.typeId) && edge.output().equals("ability")) { cells.add(ability(source.addonPayload)); continue; }
            throw new IllegalArgumentException("Survey slots require stored Survey Target or Survey Ability configuration");
        }
        // The returned list is unmodifiable.
        return List.copyOf(cells);
    }

    public static List<LocatorState.Cell> resolve(Program graph, Program.Node survey, Predicate<String> catalogContains) {
        var cells = cells(graph, survey, catalogContains);
        // A loadout made only of empty and ability cells is rejected with NO_TARGET.
        if (cells.stream().noneMatch(c -> c.kind() == LocatorState.Kind.TARGET)) throw new IllegalArgumentException(NO_TARGET);
        return cells;
    }

    public static String problem(Program graph, Program.Node survey, Predicate<String> catalogContains) {
        // Success is signalled by ""; only IllegalArgumentException becomes a message, and other
        // exceptions propagate.
        try { resolve(graph, survey, catalogContains); return ""; } catch (IllegalArgumentException e) { return e.getMessage(); }
    }

    /**
     * "ability" must name HIGHLIGHT or BURST, and "parameter" defaults to 80 when absent.
     * HIGHLIGHT needs 20..200 ticks, while BURST stores 0 whatever its parameter, so
     * {"ability":"BURST","parameter":500} gives a BURST cell with 0.
     */
    public static LocatorState.Cell ability(JsonObject value) {
        LocatorState.Kind kind;
        // A null payload, a missing key or a name that is no Kind constant all end here as one
        // IllegalArgumentException.
        try { kind = LocatorState.Kind.valueOf(value.get("ability").getAsString()); } catch (Exception e) { throw new IllegalArgumentException("Survey ability unavailable"); }
        if (kind != LocatorState.Kind.HIGHLIGHT && kind != LocatorState.Kind.BURST) throw new IllegalArgumentException("Survey ability unavailable");
        int parameter;
        try { parameter = value.has("parameter") ? value.get("parameter").getAsInt() : 80; } catch (RuntimeException e) { throw new IllegalArgumentException("Survey ability parameter unavailable"); }
        if (kind == LocatorState.Kind.HIGHLIGHT && (parameter < 20 || parameter > 200)) throw new IllegalArgumentException("Highlight duration must be 20..200 ticks");
        return new LocatorState.Cell(kind, "", kind == LocatorState.Kind.HIGHLIGHT ? parameter : 0);
    }

    public static void register() {
        // Ability values serialise as their kind name and parameter; decoding accepts only version
        // 1 and rechecks the payload through ability.
        NodeWorksRegistry.registerValueType(new ValueTypeDefinition<>(ABILITY_TYPE, "omnicontrol", "1", 1, new ValueCodec<LocatorState.Cell>() {
            public com.google.gson.JsonElement encode(LocatorState.Cell cell) { var value = new JsonObject(); value.addProperty("ability", cell.kind().name()); value.addProperty("parameter", cell.parameter()); return value; }
            public LocatorState.Cell decode(com.google.gson.JsonElement value, int version) { if (version != 1) throw new IllegalArgumentException("Unsupported Survey ability"); return ability(value.getAsJsonObject()); }
        }));
        // Slot values are never serialised, and both directions throw because slot contents are
        // read from graph wiring by cells.
        NodeWorksRegistry.registerValueType(new ValueTypeDefinition<>(SLOT_TYPE, "omnicontrol", "1", 1, new ValueCodec<LocatorState.Cell>() {
            public com.google.gson.JsonElement encode(LocatorState.Cell cell) { throw new UnsupportedOperationException("Survey slots resolve from graph configuration"); }
            public LocatorState.Cell decode(com.google.gson.JsonElement value, int version) { throw new UnsupportedOperationException("Survey slots resolve from graph configuration"); }
        }));
        // New Survey Ability nodes start as HIGHLIGHT for 80 ticks and expose one output pin,
        // "ability". Migration keeps the payload unchanged, and validation rejects bad payloads
        // through ability.
        NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(ABILITY, "Survey Ability", "Survey / Field").provider("omnicontrol", "1", 1).compatibleWith(c -> true)
            .defaultPayload(() -> { var value = new JsonObject(); value.addProperty("ability", "HIGHLIGHT"); value.addProperty("parameter", 80); return value; })
            .ports(n -> List.of(new PortDefinition("ability", "Survey Ability", ABILITY_TYPE, Program.PinDirection.OUT)))
            .codec(new NodePayloadCodec() { public JsonObject migrate(JsonObject old, int version) { return old.deepCopy(); } public void validate(JsonObject value) { ability(value); } })
            .inlineInspector((graph, node, ui) -> { ui.label("Ability: " + string(node, "ability"));
                ui.button("Highlight", () -> { node.addonPayload.addProperty("ability", "HIGHLIGHT"); ui.changed(); });
                ui.button("Burst", () -> { node.addonPayload.addProperty("ability", "BURST"); ui.changed(); });
                // The duration button appears only for HIGHLIGHT. It steps by 40 ticks up to 200
                // and then wraps to 40, so 80→120→160→200→40, while 180 goes to 200.
                if ("HIGHLIGHT".equals(string(node, "ability"))) ui.button("Duration: " + ability(node.addonPayload).parameter() + " ticks", () -> { int value = ability(node.addonPayload).parameter(); node.addonPayload.addProperty("parameter", value >= 200 ? 40 : Math.min(200, value + 40)); ui.changed(); }); })
            .evaluator((g, n, inputs) -> Map.of("ability", ability(n.addonPayload))).build());
    }
}
