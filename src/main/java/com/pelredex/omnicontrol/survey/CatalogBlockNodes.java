/*
 * Registers a block-target value type and two node types that output one, and rejects program
 * saves that newly pick a block the survey catalog lacks. register() adds the value codec, then
 * registerTarget builds each node definition with the same parts: a payload holding one "block" id
 * string, a payload codec, an inspector for searching and paging the catalog, and an evaluator
 * that turns the stored id into a BlockTarget. Each node's search text and page live in SEARCH
 * across inspector redraws. validateSelections compares a whole incoming program with the previous
 * one.
 */
package com.pelredex.omnicontrol.survey;

import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodePayloadCodec;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.api.nodeworks.ValueCodec;
import com.pelredex.omnicontrol.api.nodeworks.ValueTypeDefinition;
import com.pelredex.omnicontrol.api.target.BlockTarget;
import com.pelredex.omnicontrol.graph.Program;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class CatalogBlockNodes {
    public static final ResourceLocation TYPE = ResourceLocation.fromNamespaceAndPath("omnicontrol", "block_target");

    public static final ResourceLocation NODE =
            ResourceLocation.fromNamespaceAndPath("omnicontrol", "catalog_block");

    /**
     * Weak keys let a node's search state be dropped once the node itself is no longer reachable;
     * the synchronized wrapper exists because WeakHashMap has no locking of its own.
     */
    private static final Map<Program.Node, SearchState> SEARCH =
            Collections.synchronizedMap(new WeakHashMap<>());

    private static final class SearchState {
        /**
         * An empty query means no filter; page is zero-based.
         */
        String query = "";
        int page;
    }

    private CatalogBlockNodes() {}

    /**
     * A non-blank block id that the catalog lacks passes only when the previous program had a node
     * with the same id, the same type and the same block value. An existing selection therefore
     * survives later saves after leaving the catalog, while a new or changed unavailable id
     * throws. Blank ids always pass.
     */
    public static void validateSelections(
            ServerLevel level, Program previous, Program incoming) {
        SurveyCatalog catalog = SurveyCatalog.get(level);
        for (Program.Node node : incoming.nodes) {
            if (!isCatalogNode(node)) continue;
            String id = SurveyLoadouts.string(node, "block");
            if (!id.isBlank() && !catalog.contains(null, id)) {
                Program.Node old = previous.node(node.id);
                String oldId = SurveyLoadouts.string(old, "block");
                if (old == null || !node.typeId.equals(old.typeId) || !oldId.equals(id)) {
                    throw new IllegalArgumentException("Catalog target unavailable");
                }
            }
        }
    }

    public static boolean isCatalogNode(Program.Node node) {
        // Both the catalog node and the SurveyLoadouts target node count; null gives false.
        return node != null && (NODE.toString().equals(node.typeId)
                || SurveyLoadouts.TARGET.toString().equals(node.typeId));
    }

    public static void register() {
        // The value is stored as the block id string; decode accepts only version 1 and rejects
        // text that does not parse as a resource location, without checking the block registry.
        NodeWorksRegistry.registerValueType(new ValueTypeDefinition<>(TYPE, "omnicontrol", "1", 1,
                new ValueCodec<BlockTarget>() {
                    public JsonElement encode(BlockTarget value) {
                        return new JsonPrimitive(value.blockId().toString());
                    }

                    public BlockTarget decode(JsonElement json, int version) {
                        if (version != 1) throw new IllegalArgumentException("Unsupported Block Target value");
                        ResourceLocation id = ResourceLocation.tryParse(json.getAsString());
                        if (id == null) throw new IllegalArgumentException("Invalid Block Target ID");
                        return new BlockTarget(id);
                    }
                }));
        // The two node types differ only in id and display name.
        registerTarget(NODE, "Catalog Block");
        registerTarget(SurveyLoadouts.TARGET, "Survey Target");
    }

    private static void registerTarget(ResourceLocation nodeId, String name) {
        NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(nodeId, name, "Survey / Field")
                .provider("omnicontrol", "1", 1)
                .compatibleWith(context -> true)
                .defaultPayload(() -> { JsonObject data = new JsonObject();
                    data.addProperty("block", ""); return data; })
                .ports(node -> List.of(new PortDefinition(
                        "target", "Block Target", TYPE, Program.PinDirection.OUT)))
                .codec(new NodePayloadCodec() {
                    // Any older payload is reduced to the "block" field alone, defaulting to an
                    // empty string; other keys are dropped.
                    public JsonObject migrate(JsonObject old, int version) {
                        JsonObject value = new JsonObject();
                        value.addProperty("block", old.has("block") ? old.get("block").getAsString() : "");
                        return value;
                    }

                    // The key must exist. A blank value means nothing is selected and is accepted;
                    // otherwise it must parse. Whether the block is registered is checked only by
                    // the evaluator.
                    public void validate(JsonObject value) {
                        if (!value.has("block")) throw new IllegalArgumentException("Catalog target unavailable");
                        String id = value.get("block").getAsString();
                        if (!id.isBlank() && ResourceLocation.tryParse(id) == null) {
                            throw new IllegalArgumentException("Catalog target unavailable");
                        }
                    }
                })
                .inlineInspector((graph, node, ui) -> {
                    ui.label("Source: Omni Catalog");
                    String selected = SurveyLoadouts.string(node, "block");
                    List<SurveyCatalog.Entry> entries = ui.catalogBlocks();
                    Optional<SurveyCatalog.Entry> current = entries.stream()
                            .filter(e -> e.id().toString().equals(selected)).findFirst();
                    // Shows the current selection's name and source, or the unavailable text when
                    // the id is blank or not in the catalog list.
                    ui.label(current.map(e -> e.name() + " · " + e.source())
                            .orElse("Catalog target unavailable"));
                    SearchState search = SEARCH.computeIfAbsent(node, ignored -> new SearchState());
                    // Typing only updates search.query; the apply button resets to the first page
                    // and refreshes so the list is redrawn with the new filter.
                    ui.textTransient("Search catalog", search.query, text -> search.query = text);
                    ui.button("Apply catalog filter", () -> { search.page = 0; ui.refresh(); });
                    // Matching is a case-insensitive substring test on name, id or source; an
                    // empty query keeps every entry.
                    String query = search.query.trim().toLowerCase(Locale.ROOT);
                    java.util.List<SurveyCatalog.Entry> matches = entries.stream()
                            .filter(e -> query.isEmpty()
                                    || e.name().toLowerCase(Locale.ROOT).contains(query)
                                    || e.id().toString().toLowerCase(Locale.ROOT).contains(query)
                                    || e.source().toLowerCase(Locale.ROOT).contains(query)).toList();
                    // Page count is the ceiling of matches/5, never below 1: 12 matches give
                    // (12+4)/5 = 3 pages, and 0 matches give 1.
                    int pages = Math.max(1, (matches.size() + 4) / 5);
                    // Clamps the page when a new filter shrinks the list, so the subList below
                    // stays in range; for example, page index 2 with only 3 matches becomes 0.
                    search.page = Math.min(search.page, pages - 1);
                    ui.label(matches.size() + " cataloged match(es) · page " + (search.page + 1) + "/" + pages);
                    // With 12 matches on page index 2, this shows entries 10 and 11; with no
                    // matches, subList(0, 0) is empty.
                    for (SurveyCatalog.Entry entry : matches.subList(search.page * 5,
                            Math.min(matches.size(), (search.page + 1) * 5))) {
                        ui.button(entry.name() + " · " + entry.source(), () -> {
                            // Writes straight into the node payload, and ui.changed reports the
                            // edit.
                            node.addonPayload.addProperty("block", entry.id().toString());
                            ui.changed();
                        });
                    }
                    if (search.page > 0) ui.button("Previous catalog page",
                            () -> { search.page--; ui.refresh(); });
                    if (search.page + 1 < pages) ui.button("Next catalog page",
                            () -> { search.page++; ui.refresh(); });
                    // Steps through the full unfiltered catalog, not the current matches, starting
                    // from the selection seen when the inspector was drawn.
                    ui.button("Next cataloged block", () -> {
                        if (entries.isEmpty()) { ui.message("Omni Catalog is empty"); return; }
                        // index stays -1 when the selection is blank or absent, so (−1+1) % n
                        // picks the first entry; from the last entry of 3 it wraps, because (2+1)
                        // % 3 = 0.
                        int index = -1;
                        for (int i = 0; i < entries.size(); i++) {
                            if (entries.get(i).id().toString().equals(selected)) { index = i; break; }
                        }
                        node.addonPayload.addProperty("block", entries.get((index + 1) % entries.size()).id().toString());
                        ui.changed();
                    });
                })
                .evaluator((graph, node, inputs) -> {
                    // Evaluation checks the live block registry, not the catalog; an id that fails
                    // to parse or names no registered block throws.
                    String raw = node.addonPayload.get("block").getAsString();
                    ResourceLocation id = ResourceLocation.tryParse(raw);
                    if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                        throw new IllegalArgumentException("Catalog target unavailable");
                    }
                    return Map.of("target", new BlockTarget(id));
                })
                .build());
    }
}
