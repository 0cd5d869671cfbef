/*
 * Runs one Move Resource program node. From each source port it walks the graph backward through
 * filter and reserve nodes to a resource input. From each destination route it walks forward
 * through an optional stock node to resource outputs. The labels found are resolved to network
 * devices, and the devices to ResourcePorts on the chosen faces. Units are then moved from sources
 * to targets under an amount budget and a routing policy. The result reports the total moved plus
 * batches merged per destination, resource and label pair. The round-robin position survives
 * between calls in the caller's routingCursors map.
 */
package com.pelredex.omnicontrol.network.resource;

import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.network.CableNetwork;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;

public final class ResourceFlowEngine {
    private ResourceFlowEngine() {}
    /**
     * One report line: the units of one resource moved from one source label to one target label
     * for one destination, summed over all steps.
     */
    public record Batch(int destinationId, long amount, String resource, String source, String destination) {}
    public record Result(long moved, String message, List<Batch> batches) {
        public Result(long moved, String message) { this(moved, message, List.of()); }
        /**
         * Counts as success only when at least one unit moved.
         */
        public boolean success() { return moved > 0; }
    }

    /**
     * Source and Target hold resolved ports plus the filter, reserve and stock nodes gathered
     * along their graph paths. SourcePath and TargetPath hold the same data while it is still a
     * label and a side list.
     */
    private record Source(String label, CableNetwork.Device device, ResourcePort port, List<Program.Node> filters, List<Program.Node> reserves) {}
    private record Target(int destinationId, String label, CableNetwork.Device device, ResourcePort port, Program.Node stock) {}
    private record SourcePath(String label, List<Program.AccessSide> sides, String providerId, List<Program.Node> filters, List<Program.Node> reserves) {}
    private record TargetPath(String label, List<Program.AccessSide> sides, String providerId, Program.Node stock) {}

    public static Result transfer(ServerLevel level, BlockPos controller, Program graph, Program.Node move,
            CableNetwork network, Map<Integer, Integer> routingCursors, Integer amountOverride) {
        if (move == null || move.kind != Program.Kind.MOVE_RESOURCE) {
            throw new IllegalArgumentException("Expected Move Resource node");
        }
        var family = move.resourceFamily;
        if (family == null || family == ResourceFamily.ITEM || family == ResourceFamily.SIGNAL) {
            throw new IllegalArgumentException("Move Resource requires a non-item storage family");
        }
        // An override replaces the node's amount. -1 means All, and any other value outside
        // 1..1000000 is rejected.
        int requested = amountOverride == null ? move.amount : amountOverride;
        if (requested != -1 && (requested < 1 || requested > 1_000_000)) {
            throw new IllegalArgumentException("Move Resource amount must be All or 1..1000000");
        }
        // All still caps a single call at Integer.MAX_VALUE units.
        long transferBudget = requested == -1 ? Integer.MAX_VALUE : requested;

        var sources = new ArrayList<Source>();
        // Unconnected source ports are skipped. One device can add several Source entries, one per
        // distinct port across its chosen sides.
        for (int port : move.sourcePorts) {
            var edge = graph.input(move.id, "source_" + port);
            if (edge == null) continue;
            var paths = new ArrayList<SourcePath>();
            sourcePath(graph, edge.from(), family, List.of(), List.of(), new HashSet<>(), paths);
            for (var path : paths) {
                if (none(path.label())) continue;
                for (var device : devices(network, path.label(), "source")) {
                    for (var devicePort : ports(level, device, path.sides(), family, path.providerId())) {
                        sources.add(new Source(path.label(), device, devicePort, path.filters(), path.reserves()));
                    }
                }
            }
        }

        var targets = new ArrayList<Target>();
        for (var destination : move.destinations) {
            // A route can fan out to several edges. Every target found is tagged with the
            // destination id so that batches group by destination.
            for (var edge : graph.outputs(move.id, "dest_" + destination.id + "_route")) {
                var paths = new ArrayList<TargetPath>();
                targetPath(graph, edge.to(), family, null, new HashSet<>(), paths);
                for (var path : paths) {
                    if (none(path.label())) continue;
                    for (var device : devices(network, path.label(), "destination")) {
                        for (var devicePort : ports(level, device, path.sides(), family, path.providerId())) {
                            targets.add(new Target(destination.id, path.label(), device, devicePort, path.stock()));
                        }
                    }
                }
            }
        }
        if (sources.isEmpty() || targets.isEmpty()) {
            return new Result(0, "No connected resource source or destination");
        }

        var routing = move.routingPolicy == null ? Program.Kind.PRIORITY : move.routingPolicy;
        long moved = 0;
        var combined = new LinkedHashMap<String, Batch>();
        // The stored cursor is taken modulo the current target count, because the count may differ
        // between calls. For example, a stored 7 with 3 targets starts at index 1. Policies other
        // than ROUND_ROBIN always start at 0 here.
        int cursor = routing == Program.Kind.ROUND_ROBIN
                ? Math.floorMod(routingCursors.getOrDefault(move.id, 0), targets.size()) : 0;
        // Under FIRST_AVAILABLE this holds the index of the first target that accepted anything.
        // From then on only that target is tried, for the rest of the call, across all sources and
        // variants.
        int availableTarget = -1;
        sourceLoop:
        for (var source : sources) {
            if (moved >= transferBudget) break;
            for (var variant : source.port().variants()) {
                if (moved >= transferBudget) break sourceLoop;
                if (variant.family() != family || !matchesAll(source.filters(), variant)) continue;
                // Keeps draining this variant until the budget, the source, the reserve allowance
                // or every target's acceptance runs out.
                while (moved < transferBudget) {
                    long extractable = Math.min(transferBudget - moved,
                            source.port().simulateExtract(variant, transferBudget - moved));
                    // Recomputed on every pass because each step lowers what the source holds.
                    long allowance = sourceLimit(source, variant);
                    if (extractable <= 0 || allowance <= 0) break;

                    long progress = 0;
                    int selectedTarget = -1;
                    int start = routing == Program.Kind.ROUND_ROBIN || routing == Program.Kind.SPLIT_EVENLY
                            ? cursor : 0;
                    // FIRST_OUTPUT, and FIRST_AVAILABLE once it has locked a target, try a single
                    // target. Every other case scans the whole target list once, starting at
                    // start.
                    int attempts = routing == Program.Kind.FIRST_OUTPUT || availableTarget >= 0
                            ? 1 : targets.size();
                    for (int offset = 0; offset < attempts; offset++) {
                        int tried = availableTarget >= 0 ? availableTarget
                                : (start + offset) % targets.size();
                        var target = targets.get(tried);
                        // A target on the same device, or the very same port object, is skipped so
                        // that resource is not moved back into where it came from.
                        if (source.device().identity().equals(target.device().identity())
                                || source.port() == target.port()) continue;
                        long attempt = Math.min(extractable, allowance);
                        // Room is limited only when the target path passed through a stock node.
                        long room = targetRoom(target, variant);
                        attempt = Math.min(attempt, room);
                        // Round robin and split evenly hand out one unit per target in turn.
                        if (routing == Program.Kind.ROUND_ROBIN || routing == Program.Kind.SPLIT_EVENLY) {
                            attempt = Math.min(attempt, 1);
                        }
                        if (attempt <= 0) continue;
                        progress = ResourceTransfers.move(source.port(), target.port(), variant, attempt);
                        // A zero or negative result means this target took nothing, so the next
                        // one is tried.
                        if (progress <= 0) continue;
                        selectedTarget = tried;
                        break;
                    }
                    // No target accepted anything, so move on to the source's next variant.
                    if (progress <= 0) break;
                    moved += progress;
                    var actualTarget = targets.get(selectedTarget);
                    // A variant without an id is reported under its family name.
                    String resource = variant.id() == null ? family.name() : variant.id().toString();
                    // For example, destination 2 moving minecraft:water from "Tank A" to "Boiler"
                    // gives the key "2:minecraft:water:Tank A:Boiler". Repeated one-unit steps
                    // therefore sum into a single batch.
                    String key = actualTarget.destinationId() + ":" + resource + ":" + source.label() + ":" + actualTarget.label();
                    combined.merge(key, new Batch(actualTarget.destinationId(), progress, resource,
                            source.label(), actualTarget.label()), (old, add) -> new Batch(old.destinationId(),
                            old.amount() + add.amount(), old.resource(), old.source(), old.destination()));
                    if (routing == Program.Kind.FIRST_AVAILABLE) availableTarget = selectedTarget;
                    if (routing == Program.Kind.ROUND_ROBIN || routing == Program.Kind.SPLIT_EVENLY) {
                        // The cursor moves past the target that just received. Only ROUND_ROBIN
                        // stores it, so SPLIT_EVENLY restarts at 0 on every call. For example,
                        // with 3 targets and a budget of 5, units go to targets 0, 1, 2, 0 and 1,
                        // and 2 is stored.
                        cursor = (selectedTarget + 1) % targets.size();
                        if (routing == Program.Kind.ROUND_ROBIN) routingCursors.put(move.id, cursor);
                    }
                }
            }
        }
        return new Result(moved, moved == 0 ? "No matching resource or destination full"
                : moved + " resource units moved", List.copyOf(combined.values()));
    }

    /**
     * Each reserve node keeps its keep amount in the source, and the tightest reserve wins.
     * COMBINED mode counts every variant that passes the source's filters; other modes count only
     * the moving variant. For example, keep 1000 with 1500 stored allows 500, and 800 stored
     * allows 0. With no reserves the limit is Long.MAX_VALUE.
     */
    private static long sourceLimit(Source source, ResourceVariant moving) {
        long limit = Long.MAX_VALUE;
        for (var reserve : source.reserves()) {
            long current = reserve.keepMode == Program.KeepMode.COMBINED
                    ? source.port().variants().stream()
                            .filter(variant -> matchesAll(source.filters(), variant))
                            .mapToLong(source.port()::stored).sum()
                    : source.port().stored(moving);
            limit = Math.min(limit, Math.max(0, current - reserve.keep));
        }
        return limit;
    }

    /**
     * A stock node tops the target up to its keep amount. COMBINED mode sums every variant at the
     * target, unfiltered. For example, keep 4000 with 3000 present leaves room for 1000. With no
     * stock node the room is unlimited.
     */
    private static long targetRoom(Target target, ResourceVariant variant) {
        if (target.stock() == null) return Long.MAX_VALUE;
        long current = target.stock().keepMode == Program.KeepMode.COMBINED
                ? target.port().variants().stream().mapToLong(target.port()::stored).sum()
                : target.port().stored(variant);
        return Math.max(0, target.stock().keep - current);
    }

    /**
     * An empty filter list accepts every variant.
     */
    private static boolean matchesAll(List<Program.Node> filters, ResourceVariant variant) {
        for (var filter : filters) if (!matches(filter, variant)) return false;
        return true;
    }

    private static boolean matches(Program.Node node, ResourceVariant variant) {
        // A missing mode means ALL, and modes are compared in upper case. Variants without an id
        // fail MOD, EXACT and LIST.
        String mode = node.resourceFilter == null ? "ALL" : node.resourceFilter.toUpperCase(Locale.ROOT);
        var id = variant.id();
        return switch (mode) {
            case "ALL" -> true;
            case "MOD" -> id != null && id.getNamespace().equals(node.resourceId);
            case "EXACT" -> id != null && id.equals(ResourceLocation.tryParse(node.resourceId));
            case "LIST" -> id != null && node.items.contains(id.toString());
            case "TAG" -> fluidTagMatches(node.resourceId, variant);
            default -> throw new IllegalArgumentException("Unknown resource filter: " + mode);
        };
    }

    private static boolean fluidTagMatches(String text, ResourceVariant variant) {
        // A leading # is optional. Text that does not parse as a resource location throws.
        var id = ResourceLocation.tryParse(text == null ? "" : text.replaceFirst("^#", ""));
        if (id == null) throw new IllegalArgumentException("Invalid resource tag: " + text);
        if (variant.family() != ResourceFamily.FLUID) {
            throw new IllegalArgumentException("Resource tags require a fluid variant");
        }
        // The single-unit stack exists only to reach the fluid, whose built-in registry holder is
        // checked against the tag.
        return variant.fluidStack(1).getFluid().builtInRegistryHolder()
                .is(TagKey.create(Registries.FLUID, id));
    }

    /**
     * Follows one linear chain backward along each node's "flow" input until it reaches a
     * RESOURCE_INPUT, collecting filters and reserves in the order met. It adds at most one path.
     * A filter or reserve with no flow input ends the chain without adding a path. A wrong family
     * or an unknown node kind throws.
     */
    private static void sourcePath(Program graph, int id, ResourceFamily family,
            List<Program.Node> filters, List<Program.Node> reserves, Set<Integer> active, List<SourcePath> out) {
        // The active set records the nodes on this chain, so revisiting one means a cycle.
        if (!active.add(id)) throw new IllegalArgumentException("Resource source cycle at #" + id);
        var node = graph.node(id);
        if (node == null || node.resourceFamily != family) {
            throw new IllegalArgumentException("Wrong resource source family at #" + id);
        }
        if (node.kind == Program.Kind.RESOURCE_INPUT) {
            out.add(new SourcePath(node.inventoryLabel, Program.selectedSides(node.side, node.sides), node.resourceProviderId, filters, reserves));
            return;
        }
        // append returns a new list, so lists already stored in earlier paths are never changed.
        if (node.kind == Program.Kind.RESOURCE_FILTER) filters = append(filters, node);
        else if (node.kind == Program.Kind.RESOURCE_RESERVE) reserves = append(reserves, node);
        else throw new IllegalArgumentException("Invalid resource source node #" + id);
        var edge = graph.input(id, "flow");
        if (edge != null) sourcePath(graph, edge.from(), family, filters, reserves, active, out);
    }

    /**
     * Walks forward from a route edge. A RESOURCE_OUTPUT ends a path. A RESOURCE_STOCK fans out
     * along its "flow" outputs. A second stock node on the same path is rejected, because stock is
     * then already set.
     */
    private static void targetPath(Program graph, int id, ResourceFamily family,
            Program.Node stock, Set<Integer> active, List<TargetPath> out) {
        if (!active.add(id)) throw new IllegalArgumentException("Resource destination cycle at #" + id);
        var node = graph.node(id);
        if (node == null || node.resourceFamily != family) {
            throw new IllegalArgumentException("Wrong resource destination family at #" + id);
        }
        if (node.kind == Program.Kind.RESOURCE_OUTPUT) {
            out.add(new TargetPath(node.inventoryLabel, Program.selectedSides(node.side, node.sides), node.resourceProviderId, stock));
        } else if (node.kind == Program.Kind.RESOURCE_STOCK && stock == null) {
            for (var edge : graph.outputs(id, "flow")) {
                // Each branch gets its own copy of the active set, so sibling branches can reach
                // the same output without it being taken for a cycle.
                targetPath(graph, edge.to(), family, node, new HashSet<>(active), out);
            }
        } else throw new IllegalArgumentException("Invalid resource destination node #" + id);
    }

    private static List<Program.Node> append(List<Program.Node> existing, Program.Node added) {
        var result = new ArrayList<>(existing);
        result.add(added);
        return List.copyOf(result);
    }

    /**
     * A null device list means the label did not resolve, and the network supplies the error text
     * for the given kind ("source" or "destination").
     */
    private static List<CableNetwork.Device> devices(CableNetwork network, String label, String kind) {
        var result = network.devicesFor(label);
        if (result == null) throw new IllegalArgumentException(network.labelProblem(label, kind));
        return result;
    }

    /**
     * One port per chosen face; faces that reach the same handler give equal ports, kept once.
     */
    private static List<ResourcePort> ports(ServerLevel level, CableNetwork.Device device,
            List<Program.AccessSide> sides, ResourceFamily family, String providerId) {
        var result = new ArrayList<ResourcePort>();
        for (var side : sides) {
            var port = access(level, device, side, family, providerId);
            if (port != null && !result.contains(port)) result.add(port);
        }
        return result;
    }

    /**
     * An explicit side must expose the family there, or this throws. AUTO first tries the device's
     * preferred face. Unless the device is a strict tap, it then tries each Direction in enum
     * order and returns the first port found, or null. A non-blank provider id that does not parse
     * throws before any lookup.
     */
    private static ResourcePort access(ServerLevel level, CableNetwork.Device device,
            Program.AccessSide side, ResourceFamily family, String providerId) {
        var provider = providerId == null || providerId.isBlank() ? null : ResourceLocation.tryParse(providerId);
        if (providerId != null && !providerId.isBlank() && provider == null) {
            throw new IllegalArgumentException("Invalid resource provider ID: " + providerId);
        }
        if (side != Program.AccessSide.AUTO) {
            var face = Direction.valueOf(side.name());
            var port = ResourceProviders.find(level, device.pos(), face, family, provider);
            if (port == null) throw new IllegalArgumentException(device.label() + " has no " + family + " capability on " + side);
            return port;
        }
        var preferred = device.face();
        if (preferred != null) {
            var port = ResourceProviders.find(level, device.pos(), preferred, family, provider);
            if (port != null) return port;
        }
        if (device.strictTap()) return null;
        for (var face : Direction.values()) {
            var port = ResourceProviders.find(level, device.pos(), face, family, provider);
            if (port != null) return port;
        }
        return null;
    }

    /**
     * Blank labels and "none" in any case mean the path is intentionally unconnected.
     */
    private static boolean none(String label) {
        return label == null || label.isBlank() || label.equalsIgnoreCase("none");
    }
}
