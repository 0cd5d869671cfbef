/*
 * Edits the Node Groups of a Program: building a Group around nodes or around sibling Groups,
 * reparenting, changing membership, duplicating, exporting a Group as a portable envelope and
 * loading one back into an empty Group. Export strips device-specific text out of member nodes and
 * records it as named bindings; assignBinding writes a value back into the node field a binding
 * names, and bindingValue reads it out again. Most edits change the graph and then call
 * graph.validate(). setParent restores the old parent if validation fails, and the loaders build a
 * copy of the Program and replace its lists only once the copy has validated. errors gathers the
 * per-Group diagnostics, including bindings that are still unbound.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.api.blueprint.BlueprintEnvelope;
import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/** Program operations for Blueprint-compatible Node Groups. */
public final class NodeGroups {
    /**
     * Written as the type of every envelope from portable, and the only type loadInto accepts,
     * together with schema version 1.
     */
    public static final ResourceLocation TYPE = ResourceLocation.fromNamespaceAndPath("omnicontrol", "nodeworks_group");

    private NodeGroups() {}

    /**
     * Makes a Group from existing, ungrouped nodes and sizes it to fit them. An empty list gives
     * an "Empty Group" at the screen position, with the default size.
     */
    public static Program.Group create(Program graph, List<Integer> nodeIds, int screenX, int screenY) {
        // The 128 limit counts every Group in the graph, nested or not.
        if (graph.groups.size() >= 128) {
            throw new IllegalArgumentException("Maximum 128 Node Groups");
        }

        Program.Group group = new Program.Group();
        group.x = screenX;
        group.y = screenY;
        for (int id : nodeIds) {
            // The new Group is not yet in graph.groups, so an ID repeated in nodeIds passes this
            // check and is then skipped below. Throwing here leaves the graph unchanged, because
            // nothing has been added yet.
            if (graph.node(id) == null || graph.groups.stream().anyMatch(existing -> existing.members.contains(id))) {
                throw new IllegalArgumentException("Node is missing or already grouped: " + id);
            }
            if (!group.members.contains(id)) {
                group.members.add(id);
            }
        }
        // Each node is treated as a 160×100 box, with padding of 20 at the left and 35 at the top.
        // Example: nodes at (100,50) and (400,200) give left 100, top 50, right 560 and bottom
        // 300. The Group is then placed at (80,15) with width max(220,500)=500 and height
        // max(140,305)=305.
        if (!group.members.isEmpty()) {
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (int id : group.members) {
                Program.Node node = graph.node(id);
                left = Math.min(left, node.x);
                top = Math.min(top, node.y);
                right = Math.max(right, node.x + 160);
                bottom = Math.max(bottom, node.y + 100);
            }
            group.x = left - 20;
            group.y = top - 35;
            group.width = Math.max(220, right - left + 40);
            group.height = Math.max(140, bottom - top + 55);
        }
        group.name = group.members.isEmpty() ? "Empty Group" : "New Group";
        graph.groups.add(group);
        graph.validate();
        return group;
    }

    /** Creates a parent Group around selected sibling Groups without moving them. */
    public static Program.Group createAroundGroups(Program graph, List<String> groupIds) {
        if (groupIds.isEmpty()) throw new IllegalArgumentException("Select Groups first");
        if (graph.groups.size() >= 128) throw new IllegalArgumentException("Maximum 128 Node Groups");

        List<Program.Group> children = new ArrayList<>();
        for (String id : groupIds) {
            Program.Group child = graph.groups.stream().filter(group -> group.id.equals(id)).findFirst().orElse(null);
            if (child == null || children.contains(child)) {
                throw new IllegalArgumentException("Unknown or duplicate selected Group");
            }
            children.add(child);
        }

        String parentId = children.getFirst().parentId;
        if (children.stream().anyMatch(child -> !parentId.equals(child.parentId))) {
            throw new IllegalArgumentException("Selected Groups must share the same parent");
        }

        // The children list is never empty at this point, so the orElse defaults are not reached.
        // Example: children (0,0,300×200) and (400,100,200×100) give minX 0, minY 0, maxX 600 and
        // maxY 200.
        int minX = children.stream().mapToInt(group -> group.x).min().orElse(0);
        int minY = children.stream().mapToInt(group -> group.y).min().orElse(0);
        int maxX = children.stream().mapToInt(group -> group.x + group.width).max().orElse(220);
        int maxY = children.stream().mapToInt(group -> group.y + group.height).max().orElse(140);

        Program.Group parent = new Program.Group();
        parent.name = "Machine Array";
        parent.parentId = parentId;
        // The new parent takes the localContext of the Group that contains it, so it stays inside
        // the same machine context as its children.
        if (!parentId.isEmpty()) {
            Program.Group containingParent = graph.groups.stream()
                    .filter(group -> group.id.equals(parentId)).findFirst().orElse(null);
            if (containingParent != null) parent.localContext = containingParent.localContext;
        }
        // The padding here is 24 and 38, slightly wider than in create. Continuing the example,
        // the parent sits at (-24,-38) with width max(220,648)=648 and height max(140,262)=262.
        parent.x = minX - 24;
        parent.y = minY - 38;
        parent.width = Math.max(220, maxX - minX + 48);
        parent.height = Math.max(140, maxY - minY + 62);
        graph.groups.add(parent);
        // Children are re-pointed only after the parent is in the list, so their parentId always
        // names a present Group when validate runs.
        children.forEach(child -> child.parentId = parent.id);
        graph.validate();
        return parent;
    }

    /**
     * A null parent moves the child to top level. Device Groups may not nest inside one another.
     */
    public static void setParent(Program graph, Program.Group child, Program.Group parent) {
        if (!graph.groups.contains(child) || (parent != null && !graph.groups.contains(parent)) || child == parent) {
            throw new IllegalArgumentException("Invalid Group parent");
        }
        if (child.systemDevice && parent != null && parent.systemDevice) {
            throw new IllegalArgumentException("A machine cannot be nested inside another machine");
        }
        // Applies only when the child's localContext equals the deviceKey of some device Group.
        // The child must then end up with a device Group of that key somewhere in its new chain of
        // ancestors.
        if (!child.systemDevice && !child.localContext.isEmpty()
                && graph.groups.stream().anyMatch(group -> group.systemDevice
                        && group.deviceKey.equals(child.localContext))) {
            String deviceKey = child.localContext;
            boolean insideSameDevice = false;
            Program.Group ancestor = parent;
            // Climbs from the proposed parent by looking up each parentId. The climb stops at a
            // match or when no Group carries the parent's ID.
            while (ancestor != null) {
                if (ancestor.systemDevice && deviceKey.equals(ancestor.deviceKey)) {
                    insideSameDevice = true;
                    break;
                }
                String ancestorParentId = ancestor.parentId;
                ancestor = null;
                for (Program.Group candidate : graph.groups) {
                    if (candidate.id.equals(ancestorParentId)) {
                        ancestor = candidate;
                        break;
                    }
                }
            }
            if (!insideSameDevice) {
                throw new IllegalArgumentException("Machine-local Groups must remain inside their Device Group");
            }
        }
        // Validation decides whether the new parent is acceptable. On failure the old parentId is
        // put back before the exception is rethrown, so the Group is left as it was.
        String old = child.parentId;
        child.parentId = parent == null ? "" : parent.id;
        try {
            graph.validate();
        } catch (IllegalArgumentException exception) {
            child.parentId = old;
            throw exception;
        }
    }

    /**
     * Adding a node already in this Group changes nothing. A node may belong to only one Group.
     */
    public static void setMember(Program graph, Program.Group group, int nodeId, boolean include) {
        if (!graph.groups.contains(group) || graph.node(nodeId) == null) {
            throw new IllegalArgumentException("Unknown Group or node");
        }
        if (include) {
            if (graph.groups.stream().anyMatch(other -> other != group && other.members.contains(nodeId))) {
                throw new IllegalArgumentException("Node already belongs to another Group");
            }
            if (!group.members.contains(nodeId)) {
                group.members.add(nodeId);
            }
        } else {
            // Removing a node also drops its bindings, so no binding in the Group points at a node
            // outside it.
            group.members.remove(Integer.valueOf(nodeId));
            group.bindings.removeIf(binding -> binding.nodeId == nodeId);
        }
        graph.validate();
    }

    /** Copies a non-nested, non-device Group with its nodes, internal links and bindings. */
    public static Program.Group duplicate(Program graph, Program.Group source) {
        if (!graph.groups.contains(source)) throw new IllegalArgumentException("Unknown Group");
        if (source.systemDevice || graph.groups.stream().anyMatch(group -> group.parentId.equals(source.id))) {
            throw new IllegalArgumentException("Device or nested Groups cannot be duplicated");
        }
        if (graph.nodes.size() + source.members.size() > Program.MAX_NODES) throw new IllegalArgumentException("Node limit");
        // A JSON round trip gives a deep copy, so the clone's bindings and lists are separate
        // objects from the source's.
        Program.Group clone = Program.JSON.fromJson(Program.JSON.toJson(source), Program.Group.class);
        clone.id = UUID.randomUUID().toString();
        clone.name = source.name + " Copy";
        clone.x += 32;
        clone.y += 32;
        clone.members = new ArrayList<>();
        Map<Integer, Integer> remap = new HashMap<>();
        // New IDs continue from the highest existing ID, in member order. Example: with highest ID
        // 9 and members [3,7], 3 becomes 10 and 7 becomes 11. An empty graph starts at 0.
        int nextId = graph.nodes.stream().mapToInt(node -> node.id).max().orElse(-1) + 1;
        // The whole remap is built before any node is cloned, so cloneNode can point references
        // between members at the new copies.
        for (int oldId : source.members) remap.put(oldId, nextId++);
        for (int oldId : source.members) {
            Program.Node copy = cloneNode(graph.node(oldId), remap, 32, 32);
            graph.nodes.add(copy);
            clone.members.add(copy.id);
        }
        // Only links with both ends inside the source Group are copied, and they are rewritten to
        // join the copies.
        copyLinks(graph, graph, Set.copyOf(source.members), remap);
        // Every binding's nodeId is a member ID here, because setMember drops bindings when a node
        // leaves the Group.
        for (Program.Binding binding : clone.bindings) binding.nodeId = remap.get(binding.nodeId);
        graph.groups.add(clone);
        graph.validate();
        return clone;
    }

    /** Produces a device-independent Group envelope. */
    public static BlueprintEnvelope portable(Program graph, Program.Group group) {
        if (!graph.groups.contains(group)) throw new IllegalArgumentException("Unknown Group");
        if (group.systemDevice || graph.groups.stream().anyMatch(child -> child.parentId.equals(group.id))) {
            throw new IllegalArgumentException("Device or nested Groups cannot be exported as ordinary Groups");
        }
        Program.Group portable = Program.JSON.fromJson(Program.JSON.toJson(group), Program.Group.class);
        List<Program.Node> nodes = new ArrayList<>();
        portable.bindings = new ArrayList<>();
        portable.localContext = "";
        Set<String> providers = new java.util.HashSet<>();

        for (int id : group.members) {
            Program.Node node = Program.JSON.fromJson(Program.JSON.toJson(graph.node(id)), Program.Node.class);
            // Nodes with a type record the ID of their provider. When no provider is registered,
            // the node's namespace with ":missing" is recorded instead.
            if (node.typeId != null) {
                java.util.Optional<NodeDefinition> provider = NodeWorksRegistry.providerFor(node);
                if (provider.isPresent()) providers.add(provider.get().providerId());
                else providers.add(ResourceLocation.parse(node.typeId).getNamespace() + ":missing");
            }

            // Each device-specific field is recorded as a binding whose name is its current text,
            // and then blanked on the exported node. Blank fields produce no binding.
            bind(portable, node, "inventoryLabel", node.inventoryLabel);
            node.inventoryLabel = "";
            bind(portable, node, "localDevice", node.localDevice);
            node.localDevice = "";
            bind(portable, node, "from", node.from);
            node.from = "";
            bind(portable, node, "to", node.to);
            node.to = "";
            for (Program.Destination destination : node.destinations) {
                bind(portable, node, "dest:" + destination.id, destination.label);
                destination.label = "";
            }
            if (node.addonPayload != null) {
                // Iterates over a snapshot of the keys, so the payload can be written inside the
                // loop.
                for (String key : List.copyOf(node.addonPayload.keySet())) {
                    com.google.gson.JsonElement value = node.addonPayload.get(key);
                    if (value != null && value.isJsonPrimitive()) {
                        String lower = key.toLowerCase(Locale.ROOT);
                        // Only primitive values are affected, and only when the key matches one of
                        // these name patterns. Example: key "TargetDevice" lowercases to
                        // "targetdevice", which contains "device". It is bound as
                        // "addon:TargetDevice" and its value is replaced with "".
                        if (lower.contains("label") || lower.contains("device") || lower.contains("controller")
                                || lower.equals("arrayid") || lower.equals("pos") || lower.endsWith("position")) {
                            bind(portable, node, "addon:" + key, value.getAsString());
                            node.addonPayload.addProperty(key, "");
                        }
                    }
                }
            }
            nodes.add(node);
        }
        // The sorted list keeps the stored provider order stable. Entries ending in ":missing"
        // stay on the Group but are left out of the envelope's dependency list.
        portable.requiredProviders = providers.stream().sorted().toList();

        JsonObject payload = new JsonObject();
        payload.add("group", Program.JSON.toJsonTree(portable));
        payload.add("nodes", Program.JSON.toJsonTree(nodes));
        Set<Integer> members = Set.copyOf(group.members);
        // Only edges and connections with both ends among the members are exported. This matches
        // the check loadInto makes on import.
        payload.add("edges", Program.JSON.toJsonTree(graph.edges.stream()
                .filter(edge -> members.contains(edge.filter()) && members.contains(edge.move())).toList()));
        payload.add("connections", Program.JSON.toJsonTree(graph.connections.stream()
                .filter(connection -> members.contains(connection.from()) && members.contains(connection.to()))
                .toList()));
        return BlueprintEnvelope.create(group.name, TYPE, 1, payload, portable.requiredProviders.stream()
                .filter(provider -> !provider.endsWith(":missing")).map(ResourceLocation::parse).toList());
    }

    /**
     * Does nothing for null or blank text. The binding name keeps at most the first 80 characters.
     * The field string uses the forms that assignBinding and bindingValue understand.
     */
    private static void bind(Program.Group group, Program.Node node, String field, String current) {
        if (current == null || current.isBlank()) return;
        Program.Binding binding = new Program.Binding();
        binding.nodeId = node.id;
        binding.field = field;
        binding.name = current.length() > 80 ? current.substring(0, 80) : current;
        group.bindings.add(binding);
    }

    /**
     * Writes a value of up to 128 characters into the node field that the binding names, then
     * caches it on the binding. This method does not call validate.
     */
    public static void assignBinding(Program graph, Program.Group group, Program.Binding binding, String value) {
        if (value == null || value.length() > 128 || !graph.groups.contains(group) || !group.bindings.contains(binding)) {
            throw new IllegalArgumentException("Invalid Group binding value");
        }
        Program.Node node = graph.node(binding.nodeId);
        if (node == null) throw new IllegalArgumentException("Binding node unavailable");
        switch (binding.field) {
            case "inventoryLabel" -> node.inventoryLabel = value;
            case "localDevice" -> node.localDevice = value;
            case "from" -> node.from = value;
            case "to" -> node.to = value;
            default -> {
                if (binding.field.startsWith("dest:")) {
                    // Reads the destination ID after the 5-character "dest:" prefix. A non-numeric
                    // suffix makes parseInt throw NumberFormatException, which is an
                    // IllegalArgumentException.
                    int destinationId = Integer.parseInt(binding.field.substring(5));
                    Program.Destination destination = node.destinations.stream()
                            .filter(candidate -> candidate.id == destinationId).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("Binding destination unavailable"));
                    destination.label = value;
                } else if (binding.field.startsWith("addon:")) {
                    // Creates an addon payload if the node has none, so an "addon:" binding can
                    // always be written.
                    if (node.addonPayload == null) node.addonPayload = new JsonObject();
                    node.addonPayload.addProperty(binding.field.substring(6), value);
                } else {
                    throw new IllegalArgumentException("Unknown Group binding field");
                }
            }
        }
        binding.value = value;
    }

    /** Loads an envelope into a newly created empty Group at the given position. */
    public static Program.Group loadNew(Program graph, BlueprintEnvelope envelope, int screenX,
                                        int screenY, String localContext) {
        Program candidate = graph.copy();
        Program.Group created = create(candidate, List.of(), screenX, screenY);
        created.localContext = localContext == null ? "" : localContext;
        Program.Group loaded = loadInto(candidate, created, envelope);
        graph.nodes = candidate.nodes;
        graph.edges = candidate.edges;
        graph.connections = candidate.connections;
        graph.groups = candidate.groups;
        return loaded;
    }

    /**
     * The target must be an existing, non-device, empty Group. All work is done on a copy of the
     * graph and swapped in at the end.
     */
    public static Program.Group loadInto(Program graph, Program.Group target, BlueprintEnvelope envelope) {
        if (!graph.groups.contains(target) || target.systemDevice || !target.members.isEmpty()) {
            throw new IllegalArgumentException("Load needs an intentionally empty Group");
        }
        if (!TYPE.equals(envelope.type()) || envelope.schemaVersion() != 1) {
            throw new IllegalArgumentException("Not a supported Node Group file");
        }
        JsonObject payload = envelope.payloadObject();
        Program.Group imported = Program.JSON.fromJson(payload.get("group"), Program.Group.class);
        Program.Node[] portableNodes = Program.JSON.fromJson(payload.get("nodes"), Program.Node[].class);
        Program.Edge[] portableEdges = Program.JSON.fromJson(payload.get("edges"), Program.Edge[].class);
        Program.Connection[] portableConnections = Program.JSON.fromJson(payload.get("connections"),
                Program.Connection[].class);
        // The payload must contain all four parts. Its nodes must fit both on their own and when
        // added to the graph's current nodes.
        if (imported == null || portableNodes == null || portableEdges == null || portableConnections == null
                || portableNodes.length > Program.MAX_NODES || graph.nodes.size() + portableNodes.length > Program.MAX_NODES) {
            throw new IllegalArgumentException("Invalid Group payload");
        }

        Program candidate = graph.copy();
        Program.Group destination = candidate.groups.stream()
                .filter(group -> group.id.equals(target.id)).findFirst().orElseThrow();
        Map<Integer, Integer> remap = new HashMap<>();
        int nextId = candidate.nodes.stream().mapToInt(node -> node.id).max().orElse(-1) + 1;
        for (Program.Node node : portableNodes) {
            // Imported IDs are remapped above the current maximum. The same portable ID appearing
            // twice is rejected.
            if (remap.putIfAbsent(node.id, nextId++) != null) {
                throw new IllegalArgumentException("Duplicate portable node ID");
            }
        }
        Set<Integer> oldIds = remap.keySet();
        // The exported Group's member list must contain exactly the IDs of the portable nodes, no
        // more and no fewer.
        if (!oldIds.equals(new java.util.HashSet<>(imported.members))) {
            throw new IllegalArgumentException("Group membership mismatch");
        }
        for (Program.Node node : portableNodes) {
            // Nodes are shifted by the target's position minus the exported Group's position, so
            // the layout moves as a whole. Example: export at (100,100), node at (150,180), target
            // at (500,40). That gives dx 400 and dy -60, so the node lands at (550,120).
            Program.Node copy = cloneNode(node, remap, target.x - imported.x, target.y - imported.y);
            candidate.nodes.add(copy);
            destination.members.add(copy.id);
        }
        // Every edge and connection must join two imported nodes. Any link to an outside node
        // makes the whole load fail.
        for (Program.Edge edge : portableEdges) {
            if (!oldIds.contains(edge.filter()) || !oldIds.contains(edge.move())) {
                throw new IllegalArgumentException("External edge in portable Group");
            }
            candidate.edges.add(new Program.Edge(remap.get(edge.filter()), remap.get(edge.move())));
        }
        for (Program.Connection connection : portableConnections) {
            if (!oldIds.contains(connection.from()) || !oldIds.contains(connection.to())) {
                throw new IllegalArgumentException("External link in portable Group");
            }
            candidate.connections.add(new Program.Connection(remap.get(connection.from()), connection.output(),
                    remap.get(connection.to()), connection.input()));
        }
        destination.name = imported.name;
        destination.description = imported.description;
        destination.color = imported.color;
        destination.width = imported.width;
        destination.height = imported.height;
        destination.collapsed = imported.collapsed;
        destination.author = imported.author;
        destination.tags = imported.tags;
        destination.requiredProviders = imported.requiredProviders;
        // Bindings are remapped to the new node IDs and their cached value is cleared, so they
        // count as unbound until assigned.
        for (Program.Binding binding : imported.bindings) {
            if (!remap.containsKey(binding.nodeId)) throw new IllegalArgumentException("Bad Group binding");
            Program.Binding copy = Program.JSON.fromJson(Program.JSON.toJson(binding), Program.Binding.class);
            copy.nodeId = remap.get(binding.nodeId);
            copy.value = "";
            destination.bindings.add(copy);
        }
        candidate.validate();
        graph.nodes = candidate.nodes;
        graph.edges = candidate.edges;
        graph.connections = candidate.connections;
        graph.groups = candidate.groups;
        // After the swap, graph.groups holds the copied Group rather than target itself, so it is
        // looked up again by ID.
        return graph.groups.stream().filter(group -> group.id.equals(target.id)).findFirst().orElseThrow();
    }

    /**
     * Deep copies a node, shifts it, and keeps it within ±100000 on each axis. Side, routing and
     * keep references are remapped. A reference to a node outside the map, or -1, becomes -1.
     */
    private static Program.Node cloneNode(Program.Node source, Map<Integer, Integer> remap, int dx, int dy) {
        Program.Node copy = Program.JSON.fromJson(Program.JSON.toJson(source), Program.Node.class);
        copy.id = remap.get(source.id);
        copy.x = Math.clamp(copy.x + dx, -100_000, 100_000);
        copy.y = Math.clamp(copy.y + dy, -100_000, 100_000);
        copy.sourceSideNode = remap.getOrDefault(copy.sourceSideNode, -1);
        copy.routingNode = remap.getOrDefault(copy.routingNode, -1);
        for (Program.Destination destination : copy.destinations) {
            destination.sideNode = remap.getOrDefault(destination.sideNode, -1);
            destination.keepNode = remap.getOrDefault(destination.keepNode, -1);
        }
        return copy;
    }

    /**
     * Matching links are collected into lists first. When source and target are the same Program,
     * the new links are then not appended to a list that is still being read.
     */
    private static void copyLinks(Program source, Program target, Set<Integer> members, Map<Integer, Integer> remap) {
        List<Program.Edge> edges = source.edges.stream()
                .filter(edge -> members.contains(edge.filter()) && members.contains(edge.move())).toList();
        List<Program.Connection> connections = source.connections.stream()
                .filter(connection -> members.contains(connection.from()) && members.contains(connection.to()))
                .toList();
        for (Program.Edge edge : edges) {
            target.edges.add(new Program.Edge(remap.get(edge.filter()), remap.get(edge.move())));
        }
        for (Program.Connection connection : connections) {
            target.connections.add(new Program.Connection(remap.get(connection.from()), connection.output(),
                    remap.get(connection.to()), connection.input()));
        }
    }

    /** Direction bits are left=1, right=2, top=4, bottom=8. */
    public static void resize(Program.Group group, int direction, int deltaX, int deltaY) {
        int left = group.x;
        int top = group.y;
        int right = group.x + group.width;
        int bottom = group.y + group.height;
        if ((direction & 1) != 0) left = Math.clamp(left + deltaX, -100_000, right - 180);
        if ((direction & 2) != 0) right = Math.clamp(right + deltaX, left + 180, 100_000);
        if ((direction & 4) != 0) top = Math.clamp(top + deltaY, -100_000, bottom - 90);
        if ((direction & 8) != 0) bottom = Math.clamp(bottom + deltaY, top + 90, 100_000);
        group.x = left;
        group.y = top;
        group.width = right - left;
        group.height = bottom - top;
    }

    /**
     * Reads the node text that the binding refers to. A missing node, an unknown field, a bad
     * destination ID, a missing destination, or a missing or non-primitive addon value gives "".
     */
    public static String bindingValue(Program graph, Program.Binding binding) {
        Program.Node node = graph.node(binding.nodeId);
        if (node == null) return "";
        return switch (binding.field) {
            case "inventoryLabel" -> node.inventoryLabel;
            case "localDevice" -> node.localDevice;
            case "from" -> node.from;
            case "to" -> node.to;
            default -> {
                if (binding.field.startsWith("dest:")) {
                    try {
                        int id = Integer.parseInt(binding.field.substring(5));
                        yield node.destinations.stream().filter(d -> d.id == id).map(d -> d.label)
                                .findFirst().orElse("");
                    } catch (NumberFormatException ignored) { yield ""; }
                }
                if (binding.field.startsWith("addon:") && node.addonPayload != null) {
                    com.google.gson.JsonElement value = node.addonPayload.get(binding.field.substring(6));
                    yield value != null && value.isJsonPrimitive() ? value.getAsString() : "";
                }
                yield "";
            }
        };
    }

    /**
     * Recomputes the cached value of every binding in every Group from the current node fields.
     */
    public static void refreshBindings(Program graph) {
        for (Program.Group group : graph.groups) {
            for (Program.Binding binding : group.bindings) binding.value = bindingValue(graph, binding);
        }
    }

    /** Local Group problems plus optional provider/runtime diagnostics. */
    public static List<String> errors(Program graph, Program.Group group, List<String> runtime) {
        List<String> result = new ArrayList<>();
        if (group.systemDevice && group.members.stream().map(graph::node)
                .noneMatch(node -> node != null && group.deviceKey.equals(node.systemDeviceKey))) {
            result.add("Required machine node missing; reconnect to reconcile");
        }
        for (int nodeId : group.members) {
            Program.Node node = graph.node(nodeId);
            if (node == null) {
                result.add("Missing node #" + nodeId);
                continue;
            }
            String moveProblem = MoveAmountBindings.problem(graph, node);
            if (!moveProblem.isEmpty()) result.add(moveProblem);
            if (node.typeId != null && NodeWorksRegistry.providerFor(node).isEmpty()) {
                result.add("Missing provider: " + node.typeId);
            }
            if (runtime != null) {
                // Runtime messages are kept when they start with "Node #id:", or with "Move #id:"
                // unless they report an item count or the no-match case. The colon prevents "Node
                // #1:" from matching node 12. Example: "Move #4: Target full" becomes "Target
                // full", while "Move #4: 12 items moved" is skipped.
                for (String message : runtime) {
                    if (message.startsWith("Node #" + nodeId + ":")
                            || (message.startsWith("Move #" + nodeId + ":")
                                    && !message.matches(".*: [0-9]+ items moved")
                                    && !message.endsWith("No matching items or destination full"))) {
                        result.add(message.substring(message.indexOf(':') + 1).trim());
                    }
                }
            }
        }
        for (Program.Binding binding : group.bindings) {
            // A binding whose current node text is blank is reported by its name.
            if (bindingValue(graph, binding).isBlank()) result.add("Unbound " + binding.name);
        }
        // Returns an unmodifiable copy of the messages.
        return List.copyOf(result);
    }
}
