/*
 * Defines the Player Allow List and Player Deny List graph nodes and the rules around them. Each
 * list keeps its players as a JSON array of id and name objects in the node's addon payload; read
 * parses and checks it, write replaces it, and the inline inspector adds or removes entries
 * through both. connected resolves which list feeds a Security node input, and validateSelections
 * checks an edited graph against its previous version. register installs the value type and both
 * node providers.
 */
package com.pelredex.omnicontrol.security;

import com.pelredex.omnicontrol.api.nodeworks.InlineInspector;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodePayloadCodec;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.api.nodeworks.ValueCodec;
import com.pelredex.omnicontrol.api.nodeworks.ValueTypeDefinition;
import com.pelredex.omnicontrol.graph.Program;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerAccessNodes {
    /**
     * TYPE names the value carried by a list's players port; ALLOW and DENY are the two node type
     * ids, compared as strings against typeId.
     */
    public static final ResourceLocation TYPE = id("player_access_list");
    public static final ResourceLocation ALLOW = id("player_allow_list");
    public static final ResourceLocation DENY = id("player_deny_list");

    private PlayerAccessNodes() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("omnicontrol", path);
    }

    public static boolean isList(Program.Node node) {
        return node != null && (ALLOW.toString().equals(node.typeId)
                || DENY.toString().equals(node.typeId));
    }

    public static Map<UUID, String> read(Program.Node node) {
        LinkedHashMap<UUID, String> result = new LinkedHashMap<>();
        // A null or non-list node yields an empty map rather than an error.
        if (node == null || !isList(node)) return result;
        try {
            JsonArray entries = node.addonPayload.getAsJsonArray("players");
            // At most 64 entries are allowed; a missing players array also fails here.
            if (entries == null || entries.size() > 64) throw new IllegalArgumentException();
            for (JsonElement element : entries) {
                JsonObject entry = element.getAsJsonObject();
                UUID id = UUID.fromString(entry.get("id").getAsString());
                String name = entry.get("name").getAsString();
                // Names must be nonblank and at most 40 characters, and a repeated UUID is
                // rejected rather than merged.
                if (name.isBlank() || name.length() > 40 || result.putIfAbsent(id, name) != null)
                    throw new IllegalArgumentException();
            }
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Player list contains an invalid UUID or name");
        }
        return result;
    }

    public static Set<UUID> connected(Program graph, Program.Node security, String input) {
        Program.Connection connection = graph.input(security.id, input);
        // An unconnected input gives an empty set, not an error.
        if (connection == null) return Set.of();
        Program.Node list = graph.node(connection.from());
        // The source must be a list feeding from its players output; the allow and deny inputs
        // each accept only the matching list type, and any other input name accepts either type.
        if (!isList(list) || !connection.output().equals("players")
                || input.equals("allow") && !ALLOW.toString().equals(list.typeId)
                || input.equals("deny") && !DENY.toString().equals(list.typeId))
            throw new IllegalArgumentException("Connect a matching Player Allow/Deny List node");
        return Set.copyOf(read(list).keySet());
    }

    public static void validateSelections(ServerLevel level, Program before, Program after) {
        for (Program.Node list : after.nodes) {
            if (!isList(list)) continue;
            // Counts how many allow or deny inputs this list feeds; more than one is refused
            // below.
            long targets = after.connections.stream().filter(connection ->
                    connection.from() == list.id && (connection.input().equals("allow") || connection.input().equals("deny"))).count();
            if (targets > 1) throw new IllegalArgumentException("One player list may feed only one Security node");
            Map<UUID, String> current = read(list);
            Program.Node previous = before.node(list.id);
            // A list may hold players only while it feeds a Security input.
            if (!current.isEmpty() && targets == 0)
                throw new IllegalArgumentException("Connect the Player List to Security before adding players");
            // Entries carry over only when the same node id existed before with the same type;
            // changing type makes every entry new.
            Set<UUID> retained = isList(previous) && Objects.equals(previous.typeId, list.typeId)
                    ? read(previous).keySet() : Set.of();
            for (Map.Entry<UUID, String> entry : current.entrySet()) {
                // Carried-over entries skip the online check and are matched by UUID alone.
                if (retained.contains(entry.getKey())) continue;
                ServerPlayer online = level.getServer().getPlayerList().getPlayer(entry.getKey());
                // A new entry must name a player online now whose profile name equals the stored
                // name.
                if (online == null || !online.getGameProfile().getName().equals(entry.getValue()))
                    throw new IllegalArgumentException("Choose a currently connected player for a new access-list entry");
            }
        }
    }

    public static void register() {
        // The value type encodes a list of strings as a JSON array and decodes only version 1.
        NodeWorksRegistry.registerValueType(new ValueTypeDefinition<>(TYPE, "omnicontrol", "1", 1,
                new ValueCodec<List<String>>() {
                    @Override public JsonElement encode(List<String> value) {
                        JsonArray result = new JsonArray(); value.forEach(result::add); return result;
                    }
                    @Override public List<String> decode(JsonElement value, int version) {
                        if (version != 1) throw new IllegalArgumentException("Player list version unavailable");
                        return value.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList();
                    }
                }));
        register(ALLOW, "Player Allow List");
        register(DENY, "Player Deny List");
    }

    private static void register(ResourceLocation type, String title) {
        NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(type, title,
                        "Control / Security").provider("omnicontrol", "1", 1)
                .compatibleWith(context -> true).defaultPayload(() -> {
                    JsonObject payload = new JsonObject();
                    payload.add("players", new JsonArray());
                    return payload;
                }).ports(node -> List.of(new PortDefinition("players", "Players", TYPE, Program.PinDirection.OUT)))
                .codec(new NodePayloadCodec() {
                    // Migration returns a deep copy whatever the old version was.
                    @Override public JsonObject migrate(JsonObject value, int oldVersion) {
                        return value.deepCopy();
                    }
                    // Validation wraps the payload in a throwaway node so read's checks apply; an
                    // invalid payload throws.
                    @Override public void validate(JsonObject payload) {
                        Program.Node candidate = new Program.Node();
                        candidate.typeId = type.toString();
                        candidate.addonPayload = payload;
                        PlayerAccessNodes.read(candidate);
                    }
                }).inlineInspector((graph, node, context) -> {
                    Map<UUID, String> selected = read(node);
                    HashMap<UUID, String> online = new HashMap<>();
                    for (InlineInspector.Context.PlayerEntry player : context.players())
                        online.put(player.id(), player.name());
                    context.label(title + " · " + selected.size() + " player(s)");
                    for (Map.Entry<UUID, String> entry : selected.entrySet())
                        context.button("Remove " + online.getOrDefault(entry.getKey(), entry.getValue()), () -> {
                            // Each click re-reads the node's payload instead of using selected, so
                            // changes made since the inspector was built are kept.
                            LinkedHashMap<UUID, String> updated = new LinkedHashMap<>(read(node));
                            updated.remove(entry.getKey());
                            write(node, updated); context.changed();
                        });
                    // Only online players not already listed get an Add button.
                    for (InlineInspector.Context.PlayerEntry player : context.players())
                        if (!selected.containsKey(player.id()))
                            context.button("Add " + player.name(), () -> {
                                LinkedHashMap<UUID, String> updated = new LinkedHashMap<>(read(node));
                                updated.put(player.id(), player.name());
                                write(node, updated); context.changed();
                            });
                }).build());
    }

    /**
     * Replaces the players array in place, in the map's iteration order.
     */
    private static void write(Program.Node node, Map<UUID, String> players) {
        JsonArray entries = new JsonArray();
        players.forEach((id, name) -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id.toString()); entry.addProperty("name", name);
            entries.add(entry);
        });
        node.addonPayload.add("players", entries);
    }
}
