/*
 * Reports which capability IDs the block entities on a controller's cable network boundary
 * advertise, with each capability mapped to the positions offering it. It also reports which
 * capabilities a node definition requires but the network lacks. missing() calls discover() again
 * each time, so its answer follows the network's current state.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.network.CableNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class NodeWorksCapabilities {
    private NodeWorksCapabilities() {}

    public static Map<ResourceLocation, List<BlockPos>> discover(ControllerEntity controller) {
        // Client-side levels and networks with any errors give an empty map, so missing() then
        // reports every required capability.
        if (!(controller.getLevel() instanceof ServerLevel level)) return Map.of();
        CableNetwork network = controller.network();
        if (!network.errors.isEmpty()) return Map.of();
        Map<ResourceLocation, List<BlockPos>> found = new TreeMap<>(
                Comparator.comparing(ResourceLocation::toString));
        for (BlockPos position : network.boundary) {
            // Positions in unloaded chunks are skipped without being loaded.
            if (!level.hasChunkAt(position)) continue;
            if (!(level.getBlockEntity(position) instanceof NodeWorksCapabilityProvider provider)) continue;
            for (ResourceLocation capability : provider.nodeWorksCapabilities()) {
                // Positions are stored as immutable copies, and then each list is sorted, so the
                // order is stable however the boundary set iterates.
                found.computeIfAbsent(capability, key -> new ArrayList<>()).add(position.immutable());
            }
        }
        found.replaceAll((id, positions) -> positions.stream().sorted().toList());
        return Map.copyOf(found);
    }

    public static Set<ResourceLocation> missing(ControllerEntity controller,
            NodeDefinition definition) {
        Set<ResourceLocation> missing = new LinkedHashSet<>(definition.requiredCapabilities());
        missing.removeAll(discover(controller).keySet());
        return Set.copyOf(missing);
    }
}
