/*
 * Keeps a static table of entry providers keyed by capability, in registration order, and merges
 * their listings for a controller into one list of at most 64 entries.
 */
package com.pelredex.omnicontrol.api.blueprint;

import com.pelredex.omnicontrol.ControllerEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class BlueprintCatalog {
    public record Entry(String capability, String id, String name, String source, String details, int[] thumbnail) {}
    public interface Provider { List<Entry> entries(ControllerEntity controller); }
    private static final Map<ResourceLocation, Provider> PROVIDERS = new LinkedHashMap<>();

    public static void register(ResourceLocation capability, Provider provider) {
        // Registering the same capability again replaces its provider but keeps its original place
        // in the order.
        PROVIDERS.put(capability, provider);
    }

    public static List<Entry> entries(ControllerEntity controller) {
        var out = new ArrayList<Entry>();
        for (var provider : PROVIDERS.values()) {
            // A provider that throws a RuntimeException adds nothing, and the others still run.
            try { out.addAll(provider.entries(controller)); } catch (RuntimeException ignored) {}
        }
        // The cap applies after merging, so providers registered earlier fill the 64 slots first.
        return out.stream().limit(64).toList();
    }
}
