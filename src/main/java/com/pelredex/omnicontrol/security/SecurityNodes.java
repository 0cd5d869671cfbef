/*
 * Defines the security node type: its ID, a list of title-cased cable color names, a type check
 * used by the graph filters, and registration of the node with its default payload, two
 * player-list inputs, payload validation and inspector. The payload holds a three-entry color code
 * and an enabled flag. colors writes the code and readColors reads it, and both check it through
 * SecurityService.checkColors. register also registers the player-access node type.
 */
package com.pelredex.omnicontrol.security;

import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodePayloadCodec;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableColor;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/** Owner-only three-color security node payload. */
public final class SecurityNodes {
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("omnicontrol", "security");
    /**
     * One display name per CableColor constant in declaration order, with the first character kept
     * and the rest lower-cased, so underscores stay in place.
     */
    public static final List<String> COLORS = Arrays.stream(CableColor.values())
            .map(color -> color.name().substring(0, 1)
                    + color.name().substring(1).toLowerCase(Locale.ROOT))
            .toList();

    private SecurityNodes() {
    }

    /**
     * Compares the full namespaced ID string with the node's type ID; a null node is not a
     * security node.
     */
    public static boolean isSecurity(Program.Node node) {
        return node != null && ID.toString().equals(node.typeId);
    }

    public static void register() {
        // Registers the player-access node type first, then the security type.
        PlayerAccessNodes.register();
        NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(ID, "Security", "Control / Security")
                .provider("omnicontrol", "1", 1).compatibleWith(version -> true)
                .defaultPayload(() -> {
                    var data = new JsonObject();
                    // New nodes start with the code 0, 0, 0 and security disabled.
                    data.add("colors", colors(new int[] {0, 0, 0}));
                    data.addProperty("enabled", false);
                    return data;
                })
                .ports(node -> List.of(
                        new PortDefinition("allow", "Allow players", PlayerAccessNodes.TYPE, Program.PinDirection.IN),
                        new PortDefinition("deny", "Deny players", PlayerAccessNodes.TYPE, Program.PinDirection.IN)))
                .codec(new NodePayloadCodec() {
                    @Override
                    public JsonObject migrate(JsonObject data, int from) {
                        // Returns a copy with no fields changed, whatever the source version.
                        return data.deepCopy();
                    }
                    @Override
                    public void validate(JsonObject data) {
                        // Both fields are optional, so a payload without colors passes; a colors
                        // array that is present must read back as a valid code, and an enabled
                        // field that is present must be a JSON boolean.
                        if (data.has("colors")) {
                            readColors(data);
                        }
                        if (data.has("enabled") && (!data.get("enabled").isJsonPrimitive()
                                || !data.get("enabled").getAsJsonPrimitive().isBoolean())) {
                            throw new IllegalArgumentException("Security enabled must be boolean");
                        }
                    }
                }).inlineInspector((graph, node, host) -> {
                    host.label("Owner-only device security");
                    host.label("Three ordered colors; repeats allowed");
                    if (!node.addonPayload.has("colors")) {
                        // Without the color payload the code cannot be shown or edited.
                        host.label("Code available only to the owner");
                        return;
                    }
                    // A missing enabled field shows as Disabled; clicking sets it to true when it
                    // is missing or false, and to false when it is true.
                    host.button("Security: " + (node.addonPayload.has("enabled")
                            && node.addonPayload.get("enabled").getAsBoolean() ? "Enabled" : "Disabled"), () -> {
                        node.addonPayload.addProperty("enabled", !node.addonPayload.has("enabled")
                                || !node.addonPayload.get("enabled").getAsBoolean());
                        host.changed();
                    });
                    var colors = readColors(node.addonPayload);
                    host.colorCode(colors, slot -> {
                        // Re-read the current payload before changing it.
                        var current = readColors(node.addonPayload);
                        // Each click advances the slot by one and wraps 7 back to 0; colors
                        // re-validates the whole array when it is written back.
                        current[slot] = (current[slot] + 1) % 8;
                        node.addonPayload.add("colors", colors(current));
                        host.changed();
                    });
                }).build());
    }

    /**
     * Validation runs first, so an invalid code throws before any JSON is built.
     */
    public static JsonArray colors(int[] value) {
        SecurityService.checkColors(value);
        var result = new JsonArray();
        for (var color : value) {
            result.add(color);
        }
        return result;
    }

    /**
     * Every failure is turned into one IllegalArgumentException carrying a user-facing message,
     * including a missing colors member (a null array), a non-array value, a wrong length, a
     * non-numeric entry or a fraction such as 2.5; 2.0 is accepted as 2.
     */
    public static int[] readColors(JsonObject data) {
        try {
            var array = data.getAsJsonArray("colors");
            if (array.size() != 3) {
                throw new IllegalArgumentException();
            }
            var result = new int[3];
            for (int index = 0; index < 3; index++) {
                var color = array.get(index);
                if (!color.isJsonPrimitive() || !color.getAsJsonPrimitive().isNumber()
                        || color.getAsDouble() != color.getAsInt()) {
                    throw new IllegalArgumentException();
                }
                result[index] = color.getAsInt();
            }
            SecurityService.checkColors(result);
            return result;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Choose exactly three colors from the eight available colors");
        }
    }
}
