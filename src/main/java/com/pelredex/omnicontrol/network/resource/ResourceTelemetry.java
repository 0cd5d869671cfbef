/*
 * Reads resource amounts from the devices bound to a node's inventory label and turns them into
 * sums, single query values, or a live-data panel. totals walks each distinct device, finds ports
 * through ResourceProviders for the node's family and optional provider, and adds up stored and
 * capacity; query and the endpoint branch of collect both build on it. Nothing is cached, so each
 * call reads the world again, and a capacity of -1 anywhere here means unknown.
 */
package com.pelredex.omnicontrol.network.resource;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.graph.LiveData;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class ResourceTelemetry {
    private ResourceTelemetry() {}

    /**
     * Capacity -1 marks a missing label, an unknown label, or a port that reported no capacity.
     * devices counts distinct positions; accessible counts those where at least one port was
     * found.
     */
    public record Totals(long stored, long capacity, int devices, int accessible) {}

    public static Totals totals(ControllerEntity controller, Program.Node node) {
        if (node.inventoryLabel == null || node.inventoryLabel.isBlank())
            return new Totals(0, -1, 0, 0);
        CableNetwork network = controller.network();
        var devices = network.devicesFor(node.inventoryLabel);
        if (devices == null) return new Totals(0, -1, 0, 0);
        ServerLevel level = (ServerLevel) controller.getLevel();
        // A blank provider id means no provider restriction, and an id that tryParse cannot parse
        // also becomes null.
        ResourceLocation provider = node.resourceProviderId.isBlank() ? null : ResourceLocation.tryParse(node.resourceProviderId);
        long stored = 0, capacity = 0;
        int accessible = 0;
        boolean unknownCapacity = false;
        Set<BlockPos> seen = new HashSet<>();
        for (var device : devices) {
            // Devices are de-duplicated by identity, so a block listed twice under the label is
            // read once and counted once in devices.
            if (!seen.add(device.identity())) continue;
            // Faces that reach the same handler give equal ports, counted once.
            List<ResourcePort> ports = new ArrayList<>();
            for (var side : Program.selectedSides(node.side, node.sides)) {
                ResourcePort port = null;
                if (side != Program.AccessSide.AUTO) {
                    // Only the chosen faces are tried. This relies on every AccessSide name other
                    // than AUTO matching a Direction constant.
                    port = ResourceProviders.find(level, device.pos(), Direction.valueOf(side.name()), node.resourceFamily, provider);
                } else {
                    // AUTO tries the device's recorded face first, then, unless the tap is strict,
                    // takes the first direction in Direction.values() order that yields a port.
                    if (device.face() != null) port = ResourceProviders.find(level, device.pos(), device.face(), node.resourceFamily, provider);
                    if (port == null && !device.strictTap()) for (Direction d : Direction.values()) {
                        port = ResourceProviders.find(level, device.pos(), d, node.resourceFamily, provider);
                        if (port != null) break;
                    }
                }
                if (port != null && !ports.contains(port)) ports.add(port);
            }
            // A device with no port still counts in devices, but not in accessible, and adds
            // nothing to the sums.
            if (ports.isEmpty()) continue;
            accessible++;
            for (var port : ports) {
                stored += port.totalStored();
                long cap = port.totalCapacity();
                // One unknown capacity voids the total: ports reporting 1000 and -1 give capacity
                // -1, while stored still sums both.
                if (cap < 0) unknownCapacity = true; else capacity += cap;
            }
        }
        return new Totals(stored, unknownCapacity ? -1 : capacity, seen.size(), accessible);
    }
    public static long query(ControllerEntity controller, Program.Node node) {
        Totals t = totals(controller, node);
        // The filter is matched case-insensitively; a node with no label reaches CAPACITY or
        // FREE_SPACE with capacity -1 and throws.
        return switch (node.resourceFilter.toUpperCase(Locale.ROOT)) {
            case "STORED", "ALL" -> t.stored;
            case "CAPACITY" -> {
                if (t.capacity < 0) throw new IllegalArgumentException("Provider does not report capacity");
                yield t.capacity;
            }
            case "FREE_SPACE" -> {
                if (t.capacity < 0) throw new IllegalArgumentException("Provider does not report capacity");
                // Clamped at zero, so stored 1200 against capacity 1000 gives 0 rather than -200.
                yield Math.max(0, t.capacity - t.stored);
            }
            default -> throw new IllegalArgumentException("Unknown resource query: " + node.resourceFilter);
        };
    }

    public static LiveData.Snapshot collect(ControllerEntity controller, Program.Node node) {
        List<String> rows = new ArrayList<>();
        String title;
        if (node.kind == Program.Kind.MOVE_RESOURCE) {
            rows.add("Family: " + node.resourceFamily);
            rows.add("Amount: " + (node.amount < 0 ? "All" : node.amount));
            rows.add("Routing: " + node.routingPolicy);
            rows.add("Last moved: " + controller.lastSuccessfulMoves.getOrDefault(node.id, 0));
            // reduce keeps the last matching entry in status order, so the latest Move or Node
            // line for this id is shown.
            String status = controller.status.stream()
                .filter(s -> s.startsWith("Move #" + node.id + ":") || s.startsWith("Node #" + node.id + ":"))
                .reduce((a,b) -> b).orElse("No execution result yet");
            rows.add("State: " + status);
            title = "Move " + node.resourceFamily + " #" + node.id + ": " + controller.lastSuccessfulMoves.getOrDefault(node.id, 0) + " moved";
        } else if (node.kind == Program.Kind.RESOURCE_FILTER || node.kind == Program.Kind.RESOURCE_RESERVE || node.kind == Program.Kind.RESOURCE_STOCK) {
            rows.add("Family: " + node.resourceFamily);
            // Flow modifier nodes read no devices; the panel only shows their family and a hint.
            rows.add("Configure this flow node; select an endpoint to see device values");
            title = node.resourceFamily + " flow modifier";
        } else {
            // Every other kind is shown as an endpoint and reads live totals.
            Totals t = totals(controller, node);
            rows.add("Label: " + (node.inventoryLabel == null || node.inventoryLabel.isBlank() ? "None" : node.inventoryLabel));
            rows.add("Family: " + node.resourceFamily);
            rows.add("Side: " + node.side);
            rows.add("Devices: " + t.devices + " / accessible: " + t.accessible);
            rows.add("Stored: " + t.stored + " " + unit(node.resourceFamily));
            rows.add("Capacity: " + (t.capacity < 0 ? "Unavailable" : t.capacity + " " + unit(node.resourceFamily)));
            title = node.inventoryLabel + ": " + t.stored + " " + unit(node.resourceFamily);
        }
        // The rows are copied into an immutable list, and the final list argument is always empty
        // here.
        return new LiveData.Snapshot(node.id, node.kind.name(), title, List.copyOf(rows), List.of());
    }
    /**
     * Only fluid and energy have named units; every other family falls to units.
     */
    private static String unit(ResourceFamily family) { return switch (family) { case FLUID -> "mB"; case ENERGY -> "FE"; case CHEMICAL -> "units"; case REGISTERED -> "units"; default -> "units"; }; }
}
