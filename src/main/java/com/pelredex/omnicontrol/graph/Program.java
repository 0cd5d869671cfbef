/*
 * Holds an editable node graph of core and addon nodes, the typed links and legacy edges between
 * them, variables and node groups, and turns it to and from JSON. Reading goes through decode,
 * which parses with a node codec and then runs validate; validate fills null lists and fields with
 * defaults, migrates legacy and addon data, and rejects any graph that breaks a size, reference or
 * pin rule. connect and validateConnect share one check path, so a dry run and a real edit accept
 * and reject the same links. The endpoint methods resolve Move sources and destinations by trying
 * typed connections first and then the legacy fields on the nodes.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;
import com.pelredex.omnicontrol.network.resource.ResourceFamily;
import com.pelredex.omnicontrol.survey.SurveyLoadouts;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class Program {
    /**
     * Plain Gson with no Node adapter; NodeCodec must use this one, because calling JSON from
     * inside the adapter would call the adapter again and never end.
     */
    private static final Gson RAW_JSON = new Gson();

    /**
     * Shared codec for whole programs; every Node inside the lists passes through NodeCodec, so
     * saved nodes hold only their non-default fields.
     */
    public static final Gson JSON = new GsonBuilder().registerTypeAdapter(Node.class, new NodeCodec()).create();

    /**
     * Bounds both nodes and legacy edges in validate; after migration, connections are bounded by
     * four times this, which is 256.
     */
    public static final int MAX_NODES = 64;

    /**
     * Compared with the JSON string's character count in decode, before any parsing.
     */
    public static final int MAX_GRAPH_JSON = 100_000;

    /**
     * Compared with the length of one addon payload's JSON text.
     */
    public static final int MAX_ADDON_JSON = 96_000;

    /** Writes only the node fields that differ from a default Node. */
    private static final class NodeCodec implements JsonSerializer<Node>, JsonDeserializer<Node> {
        /**
         * Both trees come from RAW_JSON, so they list the same keys in the same form, and equals
         * compares whole JSON values. Gson leaves out null fields, so a null field such as kind on
         * the default node has no baseline and is written whenever it is set.
         */
        @Override
        public JsonElement serialize(Node source, java.lang.reflect.Type type, JsonSerializationContext context) {
            var actual = RAW_JSON.toJsonTree(source).getAsJsonObject();
            // The baseline is rebuilt on each call from the no-arg constructor, so changing a
            // field default there changes which fields get written.
            var defaults = RAW_JSON.toJsonTree(new Node()).getAsJsonObject();
            // Iterates over a copy of the keys because entries are removed from the same object
            // during the loop.
            for (var key : List.copyOf(actual.keySet())) {
                var baseline = defaults.get(key);
                if (baseline != null && baseline.equals(actual.get(key))) actual.remove(key);
            }
            return actual;
        }

        /**
         * Gson builds the node through its no-arg constructor, so fields left out when writing
         * come back as the same defaults, and the round trip is lossless.
         */
        @Override
        public Node deserialize(JsonElement json, java.lang.reflect.Type type, JsonDeserializationContext context) {
            return RAW_JSON.fromJson(json, Node.class);
        }
    }

    /**
     * validate accepts 1 or 2 and sets the field to 2 after migration.
     */
    public int version = 2;
    public boolean enabled = false;
    public boolean snapToGrid = false;
    /** Runtime-only marker; not serialized. */
    public transient boolean workspaceMetadataValidated;
    /**
     * Node ids must be unique and non-negative; lookups by id scan this list in order.
     */
    public List<Node> nodes = new ArrayList<>();
    /**
     * Legacy filter-to-Move links; validate allows only one per non-pipeline Move.
     */
    public List<Edge> edges = new ArrayList<>();
    /**
     * Typed links; validate rejects more than 256, and connect refuses to go past 256.
     */
    public List<Connection> connections = new ArrayList<>();
    public List<Variable> variables = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();
    /**
     * Each suppression list holds at most 128 unique, non-blank keys; device-group keys may be up
     * to 128 characters and machine-node keys up to 256.
     */
    public List<String> suppressedDeviceGroups = new ArrayList<>();
    public List<String> suppressedMachineNodes = new ArrayList<>();

    /**
     * A new Group gets a random UUID as its id. validate requires ids of at most 64 characters
     * that are unique across groups, a name that is not blank, size within 80..10000 by 60..10000,
     * schemaVersion 1, and at most one group for each node.
     */
    public static final class Group {
        public String id = java.util.UUID.randomUUID().toString();
        public String name = "Group";
        public String description = "";
        public String author = "";
        public String localContext = "";
        public String parentId = "";
        /**
         * When set, validate requires a non-blank deviceKey equal to localContext, and a parentId
         * that is empty or names an existing group.
         */
        public boolean systemDevice;
        public int layoutSlot = -1;
        public boolean layoutManaged;
        public int reserveX, reserveY, reserveWidth, reserveHeight;
        public String deviceKey = "";
        public String deviceType = "";
        public String dimension = "";
        public String position = "";
        public String alias = "";
        public boolean online;
        public long absentSince;
        public int color = 0xFF4C94B5;
        public int x, y, width = 220, height = 140;
        public int schemaVersion = 1;
        /**
         * Boxed so that null, meaning unset, differs from zero; bounds are checked only when a
         * value is present.
         */
        public Integer localX, localY, localWidth, localHeight;
        public boolean collapsed;
        /**
         * Node ids; each must exist and may appear in only one group in the whole program.
         */
        public List<Integer> members = new ArrayList<>();
        /**
         * Each binding's nodeId must be a member of this group, and each nodeId and field pair may
         * occur once.
         */
        public List<Binding> bindings = new ArrayList<>();
        public List<String> requiredProviders = new ArrayList<>();
        public List<String> tags = new ArrayList<>();
    }

    /**
     * Checked inside its group: name must not be blank and is at most 80 characters, field at most
     * 80, value at most 128.
     */
    public static final class Binding {
        public String name = "", field = "", value = "";
        public int nodeId;
    }

    /**
     * Core node kinds; isFilter, isRouting and isResourceNode below pick out the subsets that link
     * checks and validation depend on.
     */
    public enum Kind { ALL, EXACT, TAG, MOD, MOVE, LIST, SIDE, KEEP, ROUND_ROBIN, SPLIT_EVENLY, PRIORITY, PROGRAM_TICK, EVERY_INTERVAL, IF, SEQUENCE, ONCE, AND, OR, NOT, COMPARE, NUMBER, BOOLEAN, COUNT_ITEMS, HAS_ITEMS, IS_EMPTY, IS_FULL, FREE_SPACE, ADD, SUBTRACT, MULTIPLY, DIVIDE, MINIMUM, MAXIMUM, CLAMP, GET_VARIABLE, SET_VARIABLE, DEBUG, INVENTORY_INPUT, INVENTORY_OUTPUT, RESERVE, FIRST_OUTPUT, FIRST_AVAILABLE, RESOURCE_INPUT, RESOURCE_OUTPUT, RESOURCE_FILTER, RESOURCE_RESERVE, RESOURCE_STOCK, MOVE_RESOURCE, RESOURCE_QUERY, REDSTONE_INPUT, REDSTONE_OUTPUT, READ_SIGNAL, SET_SIGNAL, PULSE_SIGNAL }

    /**
     * AUTO stands alone in a selection; physical faces may be combined and are always sorted by
     * declaration order.
     */
    public enum AccessSide { AUTO, UP, DOWN, NORTH, SOUTH, EAST, WEST }

    public enum KeepMode { EACH_ITEM, COMBINED }

    /**
     * portType maps each constant to an omnicontrol-namespaced id with the lowercase name as its
     * path, so core and addon pins can be compared as ids.
     */
    public enum PinType { EXEC, NUMBER, BOOLEAN, FILTER, SIDE, ROUTING, KEEP, DEVICE, ITEM_FLOW, FLUID_FLOW, ENERGY_FLOW, CHEMICAL_FLOW, REGISTERED_FLOW, SIGNAL, VISUAL_FRAME }

    public enum PinDirection { IN, OUT }

    public enum VariableType { NUMBER, BOOLEAN }

    public enum CompareOp { EQ, NE, LT, LE, GT, GE }

    public enum IntervalUnit { TICKS, SECONDS }

    /**
     * Record equality covers all four fields, which lets connect use contains to avoid adding the
     * same link twice.
     */
    public record Connection(int from, String output, int to, String input) {}

    /**
     * providerNode holds the id of the inventory node the endpoint came from, or -1 when it was
     * built from a Move's own label and side fields.
     */
    public record InventoryEndpoint(String label, AccessSide side, int providerNode, List<AccessSide> sides) {
        /**
         * Leaves sides null, so faces falls back to the single side.
         */
        public InventoryEndpoint(String label, AccessSide side, int providerNode) { this(label, side, providerNode, null); }
        public boolean connected() { return providerNode >= 0; }
        /**
         * Throws IllegalArgumentException when sides breaks the selectedSides rules.
         */
        public List<AccessSide> faces() { return Program.selectedSides(side, sides); }
    }

    /** Normalizes an optional multi-face selection, falling back to the legacy single side. */
    public static List<AccessSide> selectedSides(AccessSide legacy, List<AccessSide> selected) {
        // Null means no multi-face data was stored: the legacy side is used alone, or AUTO if that
        // is also null.
        if (selected == null) return List.of(legacy == null ? AccessSide.AUTO : legacy);
        // Rejects empty lists, null entries, duplicates, and AUTO mixed with other faces; for
        // example [AUTO, UP] fails while [AUTO] passes.
        if (selected.isEmpty() || selected.stream().anyMatch(java.util.Objects::isNull)
                || new HashSet<>(selected).size() != selected.size()
                || selected.contains(AccessSide.AUTO) && selected.size() != 1)
            throw new IllegalArgumentException("Select one or more faces, or AUTO alone");
        // Sorting by ordinal gives one stable form, so [WEST, UP] becomes [UP, WEST].
        return selected.stream().sorted(Comparator.comparingInt(Enum::ordinal)).toList();
    }

    /** One toggle interaction: AUTO is exclusive while physical faces may be multiple. */
    public static List<AccessSide> toggleSelectedSide(List<AccessSide> old, AccessSide face) {
        java.util.Objects.requireNonNull(face);
        // Picking AUTO clears every physical face.
        if (face == AccessSide.AUTO) return List.of(AccessSide.AUTO);
        var selected = java.util.EnumSet.noneOf(AccessSide.class);
        // The EnumSet keeps faces in declaration order, so the result is already sorted.
        selected.addAll(old);
        selected.remove(AccessSide.AUTO);
        // add returns false when the face is already present, and the second step removes it, so
        // the face toggles.
        if (!selected.add(face)) selected.remove(face);
        // Removing the last face would leave nothing chosen, so the old list is kept: toggling
        // NORTH on [NORTH] returns [NORTH], while toggling NORTH on [AUTO] returns [NORTH].
        return selected.isEmpty() ? old : List.copyOf(selected);
    }

    /**
     * validate requires a name matching an identifier pattern of at most 32 characters, unique
     * across variables, and a non-null type.
     */
    public record Variable(String name, VariableType type, long initialNumber, boolean initialBoolean) {}

    /**
     * One Move target. Ids must be non-negative and unique within the Move, because typed pins are
     * named from them, such as dest_3_route and dest_3_side.
     */
    public static final class Destination {
        public int id;
        public String label = "";
        public AccessSide side = AccessSide.AUTO;
        public List<AccessSide> sides;
        /** Optional side and keep node bindings; -1 means unbound. */
        public int sideNode = -1;
        /**
         * When bound, validate requires it to point at a KEEP node.
         */
        public int keepNode = -1;
        /**
         * Used by Gson when reading.
         */
        public Destination() {}
        public Destination(String label) { this.label = label; }
        public Destination(int id, String label) { this.id = id; this.label = label; }
    }

    /**
     * A graph node. Exactly one of kind and typeId must be set, and validate fills null settings
     * with defaults and rejects values out of range.
     */
    public static final class Node {
        public int id, x, y;
        public Integer localX, localY;
        public String localDevice = "";
        /** Empty for ordinary nodes. */
        public String systemDeviceKey = "";
        /** Fixed built-in purpose. Null is valid only with typeId. */
        public Kind kind;
        /** Namespaced addon node type, mutually exclusive with core kind. */
        public String typeId;
        /** Schema-versioned addon payload. */
        public JsonObject addonPayload;
        /**
         * Kept within 0..100000; validate raises it to the provider's schema version after
         * migrating the payload.
         */
        public int addonSchemaVersion;
        /**
         * Each at most 128 characters and never null. On Move nodes, validate overwrites to with
         * the first destination's label.
         */
        public String value = "", from = "", to = "";
        /**
         * validate accepts only -1 or a value within 1..1000000.
         */
        public int amount = -1;
        /** Ordered Move destinations; empty is filled from the legacy to field on validation. */
        public List<Destination> destinations = new ArrayList<>();
        /** Typed source port ids; the first must be 0. */
        public List<Integer> sourcePorts = new ArrayList<>(List.of(0));
        // Optional node bindings; -1 means unbound.
        public int sourceSideNode = -1, routingNode = -1;
        /** Routing policy for Move nodes; must be a routing kind. */
        public Kind routingPolicy = Kind.PRIORITY;
        /**
         * Makes a Move take part in item-flow links; a pipeline Move may not take a legacy edge,
         * and validate passes it to ItemFlows.resolve.
         */
        public boolean pipeline = false;
        public AccessSide side = AccessSide.AUTO;
        /**
         * Optional multi-face selection; validate copies its first normalized face into side.
         */
        public List<AccessSide> sides;
        public List<String> items = new ArrayList<>();
        /**
         * For KEEP and RESERVE nodes it must lie within 0..1000000.
         */
        public int keep = 64;
        public KeepMode keepMode = KeepMode.EACH_ITEM;
        public long numberValue = 0;
        public boolean booleanValue = false;
        public CompareOp compareOp = CompareOp.LT;
        /**
         * For EVERY_INTERVAL it must lie within 1..72000, counted in intervalUnit.
         */
        public int interval = 20;
        public IntervalUnit intervalUnit = IntervalUnit.TICKS;
        public String inventoryLabel = "";
        public String variableName = "";
        public String debugLabel = "";
        /** Defaults to FLUID when omitted. */
        public ResourceFamily resourceFamily = ResourceFamily.FLUID;
        /**
         * resourceId and resourceProviderId are limited to 128 characters and resourceFilter to
         * 32; none may be null.
         */
        public String resourceId = "", resourceFilter = "ALL", resourceProviderId = "";
        public String channelName = "";
        /**
         * Checked on every node: 1..72000.
         */
        public int pulseTicks = 20;
        public VariableType variableType = VariableType.NUMBER;
        /**
         * Checked only for SEQUENCE: 1 to 16 unique, non-negative port ids.
         */
        public List<Integer> sequenceOutputs = new ArrayList<>(List.of(0, 1));
        /** Routing output port ids in order. */
        public List<Integer> routeOutputs = new ArrayList<>(List.of(0, 1));
        /**
         * Gson and NodeCodec both rely on this constructor's defaults, so changing one changes
         * what saved graphs omit and what they read back.
         */
        public Node() {}
        /**
         * HAS_ITEMS starts at 1 instead of 0; since the codec baseline comes from the no-arg
         * constructor, that 1 is written out.
         */
        public Node(int id, Kind kind, int x, int y) { this.id = id; this.kind = kind; this.x = x; this.y = y; if (kind == Kind.HAS_ITEMS) numberValue = 1; }
    }

    /**
     * Legacy link from a filter node to a Move, stored by node ids.
     */
    public record Edge(int filter, int move) {}

    /**
     * Linear scan that returns the first node with the id, or null; ids are unique once validated.
     */
    public Node node(int id) { return nodes.stream().filter(n -> n.id == id).findFirst().orElse(null); }

    public Node filterFor(int id) {
        // Typed filter connections take precedence over legacy edges.
        var linked = connections.stream().filter(c -> c.to == id && c.input.equals("filter")).map(c -> node(c.from)).findFirst().orElse(null);
        // With neither a typed filter link nor a legacy edge, the result is null.
        return linked != null ? linked : edges.stream().filter(e -> e.move == id).map(e -> node(e.filter)).findFirst().orElse(null);
    }

    /**
     * First link into the pin; for non-exec pins a validated graph has at most one.
     */
    public Connection input(int id, String pin) { return connections.stream().filter(c -> c.to == id && c.input.equals(pin)).findFirst().orElse(null); }

    /**
     * All links from the output pin, since exec outputs and Inventory and Resource Input outputs
     * may fan out.
     */
    public List<Connection> outputs(int id, String pin) { return connections.stream().filter(c -> c.from == id && c.output.equals(pin)).toList(); }

    /**
     * validate requires the first port to be 0, so this resolves port 0.
     */
    public InventoryEndpoint sourceEndpoint(Node move) {
        // Port 0 keeps the historical optional side link/string fallback. Extra ports are typed-only.
        return sourceEndpoint(move, move.sourcePorts.getFirst());
    }

    /**
     * Checks the typed source_<port> pin first and uses it only if it comes from an
     * INVENTORY_INPUT node, which sets providerNode to that node's id. For port 0 it then falls
     * back to the Move's from label, with faces taken from the source_side link, then the
     * sourceSideNode field, then the Move's own side.
     */
    public InventoryEndpoint sourceEndpoint(Node move, int sourcePort) {
        var binding = input(move.id, "source_" + sourcePort);
        if (binding != null) {
            var source = node(binding.from());
            if (source != null && source.kind == Kind.INVENTORY_INPUT)
                return new InventoryEndpoint(source.inventoryLabel, source.side, source.id, source.sides);
        }
        // Ports other than the first have no legacy fallback, so with no inventory link they
        // resolve to null.
        if (sourcePort != move.sourcePorts.getFirst()) return null;
        var sideLink = input(move.id, "source_side");
        var sideNode = node(sideLink == null ? move.sourceSideNode : sideLink.from());
        return new InventoryEndpoint(move.from, sideNode == null ? move.side : sideNode.side, -1, sideNode == null ? move.sides : sideNode.sides);
    }

    /** Typed source ports in authored order; unbound extra ports are omitted. */
    public List<InventoryEndpoint> sourceEndpoints(Node move) {
        var result = new ArrayList<InventoryEndpoint>();
        for (int port : move.sourcePorts) {
            var endpoint = sourceEndpoint(move, port);
            if (endpoint != null) result.add(endpoint);
        }
        return List.copyOf(result);
    }

    /**
     * A dest_<id>_route link into an INVENTORY_OUTPUT device pin wins. Otherwise the destination's
     * label is used, with faces from the dest_<id>_side link, then sideNode, then the
     * destination's own side.
     */
    public InventoryEndpoint destinationEndpoint(Node move, Destination destination) {
        for (var device : outputs(move.id, "dest_" + destination.id + "_route")) {
            var node = node(device.to());
            if (node != null && node.kind == Kind.INVENTORY_OUTPUT && device.input().equals("device"))
                return new InventoryEndpoint(node.inventoryLabel, node.side, node.id, node.sides);
        }
        var sideLink = input(move.id, "dest_" + destination.id + "_side");
        var sideNode = node(sideLink == null ? destination.sideNode : sideLink.from());
        return new InventoryEndpoint(destination.label, sideNode == null ? destination.side : sideNode.side, -1, sideNode == null ? destination.sides : sideNode.sides);
    }

    /**
     * Only two device shapes pass: Inventory Input's device output into any source_ pin of a Move,
     * and a Move's dest_*_route output into Inventory Output's device pin.
     */
    private static boolean validDeviceLink(Node source, String output, Node target, String input) {
        return source.kind == Kind.INVENTORY_INPUT && output.equals("device") && target.kind == Kind.MOVE && input.startsWith("source_")
                || source.kind == Kind.MOVE && output.startsWith("dest_") && output.endsWith("_route") && target.kind == Kind.INVENTORY_OUTPUT && input.equals("device");
    }

    /**
     * A link is valid if it runs from an upstream node into an accepting node, or from a
     * downstream node into an output node. Inventory Input to a pipeline Move passes, a routing
     * node to Keep passes, and Inventory Input straight to Inventory Output fails.
     */
    private static boolean validItemFlowLink(Node source, Node target) {
        boolean upstream = source.kind == Kind.INVENTORY_INPUT || isFilter(source.kind) || source.kind == Kind.RESERVE;
        boolean input = target.kind == Kind.MOVE && target.pipeline || isFilter(target.kind) || target.kind == Kind.RESERVE;
        boolean downstream = source.kind == Kind.MOVE && source.pipeline || source.kind == Kind.KEEP || isRouting(source.kind);
        boolean output = target.kind == Kind.INVENTORY_OUTPUT || target.kind == Kind.KEEP || isRouting(target.kind);
        return (upstream && input) || (downstream && output);
    }

    /**
     * Only the four flow families have a pin type; any other family throws.
     */
    public static PinType resourcePin(ResourceFamily family) {
        return switch (family) {
            case FLUID -> PinType.FLUID_FLOW;
            case ENERGY -> PinType.ENERGY_FLOW;
            case CHEMICAL -> PinType.CHEMICAL_FLOW;
            case REGISTERED -> PinType.REGISTERED_FLOW;
            default -> throw new IllegalArgumentException("Unsupported resource flow family: " + family);
        };
    }

    /**
     * Both ends must share one resource family, then the same upstream/downstream pairing rule as
     * item flow applies to the resource kinds.
     */
    private static boolean validResourceFlowLink(Node source, Node target) {
        if (source.resourceFamily != target.resourceFamily) return false;
        boolean upstream = source.kind == Kind.RESOURCE_INPUT || source.kind == Kind.RESOURCE_FILTER
                || source.kind == Kind.RESOURCE_RESERVE;
        boolean input = target.kind == Kind.RESOURCE_FILTER || target.kind == Kind.RESOURCE_RESERVE
                || target.kind == Kind.MOVE_RESOURCE;
        boolean downstream = source.kind == Kind.MOVE_RESOURCE || source.kind == Kind.RESOURCE_STOCK;
        boolean output = target.kind == Kind.RESOURCE_STOCK || target.kind == Kind.RESOURCE_OUTPUT;
        return upstream && input || downstream && output;
    }

    private static boolean isResourceFlow(PinType type) {
        return type == PinType.FLUID_FLOW || type == PinType.ENERGY_FLOW
                || type == PinType.CHEMICAL_FLOW || type == PinType.REGISTERED_FLOW;
    }

    /** Type id of an existing node pin, or null if the pin is missing. */
    public static ResourceLocation portType(Node node, String id, PinDirection direction) {
        if (node == null) return null;
        if (node.typeId != null) return NodeWorksRegistry.ports(node).stream()
                .filter(p -> p.id().equals(id) && p.direction() == direction).map(PortDefinition::typeId).findFirst().orElse(null);
        var pin = NodeCatalog.pin(node, id, direction);
        return pin == null ? null : ResourceLocation.fromNamespaceAndPath("omnicontrol", switch (pin.type()) {
            case EXEC -> "exec";
            case NUMBER -> "number";
            case BOOLEAN -> "boolean";
            case FILTER -> "filter";
            case SIDE -> "side";
            case ROUTING -> "routing";
            case KEEP -> "keep";
            case DEVICE -> "device";
            case ITEM_FLOW -> "item_flow";
            case FLUID_FLOW -> "fluid_flow";
            case ENERGY_FLOW -> "energy_flow";
            case CHEMICAL_FLOW -> "chemical_flow";
            case REGISTERED_FLOW -> "registered_flow";
            case SIGNAL -> "signal";
            case VISUAL_FRAME -> "visual_frame";
        });
    }

    /**
     * For a Move's filter input the legacy edge is also dropped, so a typed link and an old edge
     * never feed the same Move.
     */
    public void disconnect(int to, String input) {
        connections.removeIf(c -> c.to == to && c.input.equals(input));
        if (input.equals("filter") && node(to) != null && node(to).kind == Kind.MOVE) edges.removeIf(e -> e.move == to);
    }

    /**
     * Checks and commits; throws IllegalArgumentException and leaves the program unchanged when
     * the link is rejected.
     */
    public void connect(int from, String output, int to, String input) { connect(from, output, to, input, true); }

    /** Checks a connection exactly as connect would, without mutating the program. */
    public void validateConnect(int from, String output, int to, String input) { connect(from, output, to, input, false); }

    /**
     * With apply false every check, including the 256-link limit, runs and then returns before any
     * list is changed.
     */
    private void connect(int from, String output, int to, String input, boolean apply) {
        var source = node(from);
        var target = node(to);
        if (source == null || target == null) throw new IllegalArgumentException("Missing connection node");
        // Runs for both the addon and the core path, before any type check.
        MoveAmountBindings.checkConnection(this, new Connection(from, output, to, input));
        // A link touching any addon node is checked by type id through the registry instead of
        // core pin rules.
        if (source.typeId != null || target.typeId != null) {
            var outType = portType(source, output, PinDirection.OUT);
            var inType = portType(target, input, PinDirection.IN);
            if (!NodeWorksRegistry.compatibleTypes(outType, inType)) throw new IllegalArgumentException("Incompatible addon pin types or missing provider");
            NodeWorksRegistry.validateConnection(this, source, output, target, input);
            var typedConnection = new Connection(from, output, to, input);
            // Exec outputs add to the input's links; other types replace whatever feeds that
            // input, so those links are counted as freed toward the limit.
            long replaced = outType.equals(ResourceLocation.fromNamespaceAndPath("omnicontrol", "exec")) ? 0
                    : connections.stream().filter(c -> c.to == to && c.input.equals(input)).count();
            // Example: 256 links, one of which feeds the same data input, gives 256 - 1 = 255, so
            // the new link is allowed.
            if (!connections.contains(typedConnection) && connections.size() - replaced >= 256) throw new IllegalArgumentException("Maximum 256 typed connections");
            if (!apply) return;
            if (!outType.equals(ResourceLocation.fromNamespaceAndPath("omnicontrol", "exec"))) disconnect(to, input);
            if (!connections.contains(typedConnection)) connections.add(typedConnection);
            return;
        }
        // Core path: both pins must exist in NodeCatalog and share a type, with extra shape rules
        // for device, item-flow and resource-flow pins.
        var out = NodeCatalog.pin(source, output, PinDirection.OUT);
        var in = NodeCatalog.pin(target, input, PinDirection.IN);
        if (out == null || in == null || out.type() != in.type()
                || out.type() == PinType.DEVICE && !validDeviceLink(source, output, target, input)
                || out.type() == PinType.ITEM_FLOW && !validItemFlowLink(source, target)
                || isResourceFlow(out.type()) && !validResourceFlowLink(source, target))
            throw new IllegalArgumentException("Incompatible pin types or missing pin");
        var link = new Connection(from, output, to, input);
        // Dry-run counts the same replaced connections as a commit, so both apply the same limit.
        var replaced = new HashSet<Connection>();
        if (out.type() != PinType.EXEC)
            for (var old : connections) if (old.to == to && old.input.equals(input)) replaced.add(old);
        // A Move destination route drives one Inventory Output, so older links from the same
        // output are replaced.
        if (out.type() == PinType.DEVICE && source.kind == Kind.MOVE)
            for (var old : connections) if (old.from == from && old.output.equals(output)) replaced.add(old);
        // Item-flow outputs other than Inventory Input's have a single consumer.
        if (out.type() == PinType.ITEM_FLOW && source.kind != Kind.INVENTORY_INPUT)
            for (var old : connections) if (old.from == from && old.output.equals(output)) replaced.add(old);
        if (isResourceFlow(out.type()) && source.kind != Kind.RESOURCE_INPUT)
            // Only Resource Input may fan out; every other resource output has a single consumer.
            for (var old : connections) if (old.from == from && old.output.equals(output)) replaced.add(old);
        // A link that already exists adds nothing, so it is never blocked by the limit.
        if (!connections.contains(link) && connections.size() - replaced.size() >= 256)
            throw new IllegalArgumentException("Maximum 256 typed connections");
        if (!apply) return;
        // Removals follow the same rules as the counting above, so the limit checked is the one
        // actually reached.
        if (out.type() != PinType.EXEC) disconnect(to, input);
        if (out.type() == PinType.DEVICE && source.kind == Kind.MOVE) connections.removeIf(c -> c.from == from && c.output.equals(output));
        if (out.type() == PinType.ITEM_FLOW && source.kind != Kind.INVENTORY_INPUT) connections.removeIf(c -> c.from == from && c.output.equals(output));
        if (isResourceFlow(out.type()) && source.kind != Kind.RESOURCE_INPUT) connections.removeIf(c -> c.from == from && c.output.equals(output));
        // Adding only when absent keeps an exec link from being stored twice.
        if (!connections.contains(link)) connections.add(link);
    }

    /**
     * Writes through JSON, so nodes hold only non-default fields and transient fields are dropped.
     */
    public String encode() { return JSON.toJson(this); }

    /**
     * Deep copy by JSON round trip; it runs validate again, so an invalid program throws here.
     */
    public Program copy() { return decode(encode()); }

    /**
     * Size is checked before parsing; any parse failure becomes IllegalArgumentException, and a
     * JSON null document is reported as a missing graph.
     */
    public static Program decode(String json) {
        if (json == null || json.length() > MAX_GRAPH_JSON) throw new IllegalArgumentException("Graph exceeds 100 KB");
        Program p;
        try { p = JSON.fromJson(json, Program.class); } catch (RuntimeException e) { throw new IllegalArgumentException("Invalid graph JSON"); }
        if (p == null) throw new IllegalArgumentException("Missing graph");
        p.validate();
        return p;
    }

    /**
     * Normalizes the program in place and throws IllegalArgumentException at the first rule
     * broken, which can leave earlier nodes already normalized. Order matters: lists are filled
     * before use, migration runs before node checks, and nodes are checked before the edges,
     * connections and groups that refer to them.
     */
    public void validate() {
        // v1 remains decodable, but unknown future schemas are rejected before any field reaches UI,
        // filtering, or transfer code.
        if ((version != 1 && version != 2) || nodes == null || edges == null || nodes.size() > MAX_NODES || edges.size() > MAX_NODES)
            throw new IllegalArgumentException("Unsupported graph version or size");
        // Older or hand-made JSON may leave these lists out, which Gson reads as null.
        if (connections == null) connections = new ArrayList<>();
        if (variables == null) variables = new ArrayList<>();
        if (groups == null) groups = new ArrayList<>();
        if (suppressedDeviceGroups == null) suppressedDeviceGroups = new ArrayList<>();
        if (suppressedMachineNodes == null) suppressedMachineNodes = new ArrayList<>();
        // Suppression lists stay bounded, non-blank and free of duplicates.
        if (suppressedDeviceGroups.size() > 128 || suppressedMachineNodes.size() > 128
                || suppressedDeviceGroups.stream().anyMatch(key -> key == null || key.isBlank() || key.length() > 128)
                || suppressedMachineNodes.stream().anyMatch(key -> key == null || key.isBlank() || key.length() > 256)
                || new HashSet<>(suppressedDeviceGroups).size() != suppressedDeviceGroups.size()
                || new HashSet<>(suppressedMachineNodes).size() != suppressedMachineNodes.size())
            throw new IllegalArgumentException("Invalid suppressed machine scope");
        // Limits before migration; the same bound of 256 links is enforced again afterwards as
        // MAX_NODES * 4.
        if (connections.size() > 256 || variables.size() > 64)
            throw new IllegalArgumentException("Too many connections or variables");
        // Migration may grow the graph, so the limits are checked again afterwards.
        SurveyLoadouts.migrateLegacy(this);
        if (nodes.size() > MAX_NODES || connections.size() > Program.MAX_NODES * 4)
            throw new IllegalArgumentException("Migrated graph exceeds node or connection limit");
        // Set only after migration succeeds, so a version 1 graph is written as version 2 the next
        // time.
        version = 2;
        var variableNames = new HashSet<String>();
        for (var variable : variables)
            if (variable == null || variable.name() == null || !variable.name().matches("[A-Za-z_][A-Za-z0-9_]{0,31}")
                    || variable.type() == null || !variableNames.add(variable.name()))
                throw new IllegalArgumentException("Invalid or duplicate variable");
        var ids = new HashSet<Integer>();
        var inputs = new HashSet<Integer>();
        // One pass per node: identity, addon payload, bounds, string limits, then kind-specific
        // settings.
        for (var n : nodes) {
            // Comparing the two null tests requires exactly one of kind and typeId: kind MOVE with
            // no typeId passes, both null fail, and both set fail.
            if (n == null || (n.kind == null) == (n.typeId == null) || n.id < 0 || !ids.add(n.id))
                throw new IllegalArgumentException("Invalid or duplicate node");
            if (n.typeId != null) {
                if (!n.typeId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || n.addonSchemaVersion < 0 || n.addonSchemaVersion > 100_000
                        || n.addonPayload != null && n.addonPayload.toString().length() > MAX_ADDON_JSON)
                    throw new IllegalArgumentException("Invalid addon node payload");
                // Stores the registry's canonical id, so later lookups and saves use one spelling.
                n.typeId = NodeWorksRegistry.canonicalNodeId(ResourceLocation.parse(n.typeId)).toString();
                if (n.addonPayload == null) n.addonPayload = new JsonObject();
                var provider = NodeWorksRegistry.providerFor(n);
                // With no provider, or a payload newer than the provider, the payload is kept as
                // is and not validated. Otherwise an older payload is migrated up to the
                // provider's version and then validated.
                if (provider.isPresent() && n.addonSchemaVersion <= provider.get().schemaVersion()) {
                    if (n.addonSchemaVersion < provider.get().schemaVersion()) {
                        n.addonPayload = provider.get().codec().migrate(n.addonPayload, n.addonSchemaVersion);
                        n.addonSchemaVersion = provider.get().schemaVersion();
                    }
                    provider.get().codec().validate(n.addonPayload);
                }
            }
            // Widening to long first matters because Math.abs(Integer.MIN_VALUE) stays negative
            // and would slip past the bound.
            if (Math.abs((long) n.x) > 100_000 || Math.abs((long) n.y) > 100_000)
                throw new IllegalArgumentException("Node outside workspace bounds");
            if (n.localX != null && Math.abs((long) n.localX) > 100_000 || n.localY != null && Math.abs((long) n.localY) > 100_000)
                throw new IllegalArgumentException("Local node outside workspace bounds");
            for (var s : List.of(n.value == null ? "" : n.value, n.from == null ? "" : n.from, n.to == null ? "" : n.to))
                if (s.length() > 128) throw new IllegalArgumentException("Node setting too long");
            if (n.value == null || n.from == null || n.to == null || n.amount != -1 && (n.amount < 1 || n.amount > 1_000_000))
                throw new IllegalArgumentException("Invalid node setting or amount");
            if (n.side == null) n.side = AccessSide.AUTO;
            // The single side mirrors the first normalized face, so code reading only side sees
            // the same choice.
            if (n.sides != null) n.side = selectedSides(n.side, n.sides).getFirst();
            if (n.routingPolicy == null) n.routingPolicy = Kind.PRIORITY;
            // Both Move kinds need a routing kind here; a null policy was set to PRIORITY on the
            // line above.
            if ((n.kind == Kind.MOVE || n.kind == Kind.MOVE_RESOURCE) && !isRouting(n.routingPolicy))
                throw new IllegalArgumentException("Invalid Move routing policy");
            if (n.resourceFamily == null) n.resourceFamily = ResourceFamily.FLUID;
            if (n.resourceId == null || n.resourceFilter == null || n.resourceProviderId == null
                    || n.resourceId.length() > 128 || n.resourceFilter.length() > 32 || n.resourceProviderId.length() > 128)
                throw new IllegalArgumentException("Invalid resource setting");
            // The family is limited to the four flow families only on resource nodes; other nodes
            // may carry any family.
            if (isResourceNode(n.kind) && n.resourceFamily != ResourceFamily.FLUID
                    && n.resourceFamily != ResourceFamily.ENERGY && n.resourceFamily != ResourceFamily.CHEMICAL
                    && n.resourceFamily != ResourceFamily.REGISTERED)
                throw new IllegalArgumentException("Invalid resource family");
            if (n.items == null) n.items = new ArrayList<>();
            if (n.keepMode == null) n.keepMode = KeepMode.EACH_ITEM;
            if (n.destinations == null) n.destinations = new ArrayList<>();
            if (n.kind == Kind.MOVE || n.kind == Kind.MOVE_RESOURCE) {
                if (n.sourcePorts == null) n.sourcePorts = new ArrayList<>(List.of(0));
                if (n.sourcePorts.isEmpty() || n.sourcePorts.size() > 16
                        || n.sourcePorts.stream().anyMatch(id -> id == null || id < 0)
                        || n.sourcePorts.getFirst() != 0
                        || new HashSet<>(n.sourcePorts).size() != n.sourcePorts.size())
                    throw new IllegalArgumentException("Invalid Move source ports");
                // An empty list gets one destination with id 0 built from the legacy to label.
                if (n.destinations.isEmpty()) n.destinations.add(new Destination(n.to));
                if (n.destinations.size() > 16) throw new IllegalArgumentException("Maximum 16 destinations per Move");
                var destinationIds = new HashSet<Integer>();
                for (var d : n.destinations) {
                    if (d == null || d.id < 0 || !destinationIds.add(d.id) || d.label == null || d.label.length() > 128)
                        throw new IllegalArgumentException("Invalid destination");
                    if (d.side == null) d.side = AccessSide.AUTO;
                    if (d.sides != null) d.side = selectedSides(d.side, d.sides).getFirst();
                }
                // Keeps the legacy to field equal to the first destination's label.
                n.to = n.destinations.getFirst().label;
            }
            if (n.kind == Kind.LIST && (n.items.size() > 64 || n.items.stream().anyMatch(s -> s == null || s.length() > 128)
                    || new HashSet<>(n.items).size() != n.items.size()))
                throw new IllegalArgumentException("Invalid List items");
            if ((n.kind == Kind.KEEP || n.kind == Kind.RESERVE) && (n.keep < 0 || n.keep > 1_000_000))
                throw new IllegalArgumentException("Keep/Reserve must be 0..1000000");
            if (n.compareOp == null) n.compareOp = CompareOp.LT;
            if (n.intervalUnit == null) n.intervalUnit = IntervalUnit.TICKS;
            if (n.variableType == null) n.variableType = VariableType.NUMBER;
            if (n.inventoryLabel == null || n.variableName == null || n.debugLabel == null || n.channelName == null
                    || n.inventoryLabel.length() > 128 || n.variableName.length() > 32 || n.debugLabel.length() > 128
                    || n.channelName.length() > 64 || n.pulseTicks < 1 || n.pulseTicks > 72_000)
                throw new IllegalArgumentException("Invalid language node setting");
            if (n.kind == Kind.EVERY_INTERVAL) {
                if (n.interval < 1 || n.interval > 72_000)
                    throw new IllegalArgumentException("Interval must be 1..72000 ticks or seconds");
            }
            if (n.sequenceOutputs == null) n.sequenceOutputs = new ArrayList<>(List.of(0, 1));
            if (n.routeOutputs == null) n.routeOutputs = new ArrayList<>(List.of(0, 1));
            // Routing nodes need 1 to 16 unique, non-negative output ids.
            if (isRouting(n.kind) && (n.routeOutputs.isEmpty() || n.routeOutputs.size() > 16
                    || n.routeOutputs.stream().anyMatch(id -> id == null || id < 0)
                    || new HashSet<>(n.routeOutputs).size() != n.routeOutputs.size()))
                throw new IllegalArgumentException("Invalid routing outputs");
            if (n.kind == Kind.SEQUENCE && (n.sequenceOutputs.isEmpty() || n.sequenceOutputs.size() > 16
                    || n.sequenceOutputs.stream().anyMatch(id -> id == null || id < 0)
                    || new HashSet<>(n.sequenceOutputs).size() != n.sequenceOutputs.size()))
                throw new IllegalArgumentException("Invalid Sequence outputs");
            // An empty name leaves the node unbound; a named one must match a declared variable of
            // the same type.
            if ((n.kind == Kind.GET_VARIABLE || n.kind == Kind.SET_VARIABLE) && !n.variableName.isEmpty()) {
                var variable = variables.stream().filter(v -> v.name().equals(n.variableName)).findFirst().orElse(null);
                if (variable == null || variable.type() != n.variableType)
                    throw new IllegalArgumentException("Missing or mismatched variable: " + n.variableName);
            }
        }
        // inputs collects Move ids, so a second edge into the same Move is rejected.
        for (var e : edges) {
            if (e == null) throw new IllegalArgumentException("Missing edge");
            var f = node(e.filter);
            var m = node(e.move);
            if (f == null || m == null || !isFilter(f.kind) || m.kind != Kind.MOVE || m.pipeline|| !inputs.add(e.move))
                throw new IllegalArgumentException("Connect one filter output to each legacy Move input");
        }
        // Legacy field bindings on Moves must point at nodes of the right kind; -1 is left
        // unbound.
        for (var m : nodes) if (m.kind == Kind.MOVE) {
            if (m.sourceSideNode >= 0 && (node(m.sourceSideNode) == null || node(m.sourceSideNode).kind != Kind.SIDE))
                throw new IllegalArgumentException("Source side must connect to Inventory Side");
            if (m.routingNode >= 0 && (node(m.routingNode) == null || !isRouting(node(m.routingNode).kind)))
                throw new IllegalArgumentException("Routing must connect to a routing node");
            for (var d : m.destinations) {
                if (d.sideNode >= 0 && (node(d.sideNode) == null || node(d.sideNode).kind != Kind.SIDE))
                    throw new IllegalArgumentException("Destination side must connect to Inventory Side");
                if (d.keepNode >= 0 && (node(d.keepNode) == null || node(d.keepNode).kind != Kind.KEEP))
                    throw new IllegalArgumentException("Keep must connect to Keep node");
            }
        }
        var dataInputs = new HashSet<String>();
        var deviceOutputs = new HashSet<String>();
        var flowOutputs = new HashSet<String>();
        // The sets hold keys of the form node id:pin name, so each data input keeps one source and
        // each single-consumer output keeps one target.
        for (var c : connections) {
            if (c == null || c.output() == null || c.input() == null) throw new IllegalArgumentException("Invalid connection");
            var from = node(c.from());
            var to = node(c.to());
            if (from == null || to == null) throw new IllegalArgumentException("Connection references missing node");
            if (from.typeId != null || to.typeId != null) {
                // Links touching an addon node with no provider are kept without checks.
                if (from.typeId != null && NodeWorksRegistry.providerFor(from).isEmpty()
                        || to.typeId != null && NodeWorksRegistry.providerFor(to).isEmpty()) continue;
                var outType = portType(from, c.output(), PinDirection.OUT);
                var inType = portType(to, c.input(), PinDirection.IN);
                if (!NodeWorksRegistry.compatibleTypes(outType, inType)) throw new IllegalArgumentException("Incompatible addon pin connection");
                NodeWorksRegistry.validateConnection(this, from, c.output(), to, c.input());
                // As on the core path, only exec inputs may take several sources.
                if (!outType.equals(ResourceLocation.fromNamespaceAndPath("omnicontrol", "exec"))
                        && !dataInputs.add(c.to() + ":" + c.input()))
                    throw new IllegalArgumentException("Multiple data sources for one pin");
                continue;
            }
            var out = NodeCatalog.pin(from, c.output(), PinDirection.OUT);
            var in = NodeCatalog.pin(to, c.input(), PinDirection.IN);
            if (out == null || in == null || out.type() != in.type()
                    || out.type() == PinType.DEVICE && !validDeviceLink(from, c.output(), to, c.input())
                    || out.type() == PinType.ITEM_FLOW && !validItemFlowLink(from, to)
                    || isResourceFlow(out.type()) && !validResourceFlowLink(from, to))
                throw new IllegalArgumentException("Incompatible pin connection");
            if (in.type() != PinType.EXEC && !dataInputs.add(c.to() + ":" + c.input()))
                throw new IllegalArgumentException("Multiple data sources for one pin");
            if (out.type() == PinType.DEVICE && from.kind == Kind.MOVE && !deviceOutputs.add(c.from() + ":" + c.output()))
                throw new IllegalArgumentException("One Inventory Output per Move destination");
            // Item and resource checks share flowOutputs; their keys use different output pin
            // names.
            if (out.type() == PinType.ITEM_FLOW && from.kind != Kind.INVENTORY_INPUT
                    && !flowOutputs.add(c.from() + ":" + c.output()))
                // Only Inventory Input may fan out item flow.
                throw new IllegalArgumentException("One Item Flow target per output hook");
            if (isResourceFlow(out.type()) && from.kind != Kind.RESOURCE_INPUT
                    && !flowOutputs.add(c.from() + ":" + c.output()))
                throw new IllegalArgumentException("One Resource Flow target per output hook");
        }
        // Runs after every connection has passed its checks.
        for (var m : nodes) if (m.kind == Kind.MOVE && m.pipeline) ItemFlows.resolve(this, m);
        for (var n : nodes)
            if (n.localDevice != null && n.localDevice.length() > 96)
                throw new IllegalArgumentException("Invalid local device association");
        if (groups.size() > 128) throw new IllegalArgumentException("Maximum 128 Node Groups");
        var groupIds = new HashSet<String>();
        var groupedNodes = new HashSet<Integer>();
        // Field checks come first, so the membership, binding and tag loops can rely on non-null
        // lists.
        for (var g : groups) {
            if (g == null || g.id == null || g.name == null || g.description == null || g.author == null
                    || g.members == null || g.bindings == null || g.requiredProviders == null || g.tags == null
                    || g.schemaVersion != 1 || g.id.length() > 64 || !groupIds.add(g.id) || g.localContext == null || g.localContext.length() > 96 || g.parentId == null || g.parentId.length() > 64
                    || g.deviceKey == null || g.deviceKey.length() > 128 || g.deviceType == null || g.deviceType.length() > 128
                    || g.dimension == null || g.dimension.length() > 128 || g.position == null || g.position.length() > 96
                    || g.alias == null || g.alias.length() > 80 || g.absentSince < 0 || g.localContext == null || g.name.isBlank() || g.name.length() > 80 || g.description.length() > 512
                    || g.author.length() > 80 || Math.abs((long) g.x) > 100_000 || Math.abs((long) g.y) > 100_000
                    || g.localX != null && Math.abs((long) g.localX) > 100_000 || g.localY != null && Math.abs((long) g.localY) > 100_000
                    || g.localWidth != null && (g.localWidth < 80 || g.localWidth > 10_000) || g.localHeight != null && (g.localHeight < 60 || g.localHeight > 10_000)
                    || g.width < 80 || g.width > 10_000 || g.height < 60 || g.height > 10_000
                    || g.layoutSlot < -1 || g.layoutSlot > 100_000 || Math.abs((long) g.reserveX) > 100_000 || Math.abs((long) g.reserveY) > 100_000
                    || g.reserveWidth < 0 || g.reserveWidth > 20_000 || g.reserveHeight < 0 || g.reserveHeight > 20_000
                    || g.members.size() > 64 || g.bindings.size() > 64
                    || g.tags.size() > 16 || g.requiredProviders.size() > 32)
                throw new IllegalArgumentException("Invalid Node Group");
            for (var member : g.members) {
                // groupedNodes spans all groups, so a node listed in two groups is rejected.
                if (member == null || node(member) == null || !groupedNodes.add(member))
                    throw new IllegalArgumentException("Invalid or duplicate Group membership");
            }
            var bindingKeys = new HashSet<String>();
            for (var binding : g.bindings) {
                if (binding == null || binding.name == null || binding.field == null || binding.value == null
                        || binding.name.isBlank() || binding.name.length() > 80 || binding.field.length() > 80
                        || binding.value.length() > 128 || !g.members.contains(binding.nodeId)
                        || !bindingKeys.add(binding.nodeId + ":" + binding.field))
                    throw new IllegalArgumentException("Invalid Group binding");
            }
            // Each requirement must parse as a resource location.
            for (var required : g.requiredProviders)
                if (required == null || ResourceLocation.tryParse(required) == null)
                    throw new IllegalArgumentException("Invalid Group provider requirement");
            for (var tag : g.tags)
                if (tag == null || tag.length() > 48) throw new IllegalArgumentException("Invalid Group tag");
        }
        // Second pass, because parent lookups need every group id already checked.
        for (var group : groups) {
            if (group.systemDevice && (!group.parentId.isEmpty() && groups.stream().noneMatch(g -> g.id.equals(group.parentId))
                    || group.deviceKey.isBlank() || !group.deviceKey.equals(group.localContext)))
                throw new IllegalArgumentException("Invalid device Group identity");
            // Nesting is limited to eight levels and must not contain a cycle.
            var parent = group.parentId;
            // seen starts with the group itself, so a group may have at most seven ancestors: the
            // eighth makes the size 9 and fails. A repeated id means a cycle.
            var seen = new HashSet<>(Set.of(group.id));
            while (!parent.isEmpty()) {
                if (!seen.add(parent) || seen.size() > 8)
                    throw new IllegalArgumentException("Node Group nesting exceeds eight levels or contains a cycle");
                Group enclosing = null;
                for (var candidate : groups) if (candidate.id.equals(parent)) { enclosing = candidate; break; }
                if (enclosing == null) throw new IllegalArgumentException("Missing parent Node Group");
                parent = enclosing.parentId;
            }
        }
        for (var node : nodes) if (node.systemDeviceKey == null || node.systemDeviceKey.length() > 128) throw new IllegalArgumentException("Invalid system device node");
    }

    /**
     * Runs full validation first. In the controller context every node is allowed; in any other
     * context addon nodes need a provider that supports it, and core nodes are limited to the pure
     * number and boolean kinds listed.
     */
    public void validateContext(ResourceLocation context) {
        validate();
        if (context.equals(ResourceLocation.fromNamespaceAndPath("omnicontrol", "controller"))) return;
        for (var node : nodes)
            if (node.typeId != null) {
                var provider = NodeWorksRegistry.providerFor(node);
                // Addon nodes with no registered provider are not rejected here.
                if (provider.isPresent() && !provider.get().supports(context))
                    throw new IllegalArgumentException("Node is unavailable in this context: " + node.typeId);
            } else if (!Set.of(Kind.NUMBER, Kind.BOOLEAN, Kind.AND, Kind.OR, Kind.NOT, Kind.COMPARE, Kind.ADD,
                    Kind.SUBTRACT, Kind.MULTIPLY, Kind.DIVIDE, Kind.MINIMUM, Kind.MAXIMUM, Kind.CLAMP).contains(node.kind))
                throw new IllegalArgumentException("Core node is unavailable in this context: " + node.kind);
    }

    /**
     * Item filter kinds: the only sources allowed for legacy edges, and valid item-flow links in
     * both directions.
     */
    public static boolean isFilter(Kind k) { return k == Kind.ALL || k == Kind.EXACT || k == Kind.TAG || k == Kind.MOD || k == Kind.LIST; }

    /**
     * Kinds that may fill a Move's routingPolicy or routingNode, and that pass item flow
     * downstream.
     */
    public static boolean isRouting(Kind k) { return k == Kind.PRIORITY || k == Kind.ROUND_ROBIN || k == Kind.SPLIT_EVENLY || k == Kind.FIRST_OUTPUT || k == Kind.FIRST_AVAILABLE; }

    /**
     * Nodes whose resourceFamily must be one of the four flow families.
     */
    public static boolean isResourceNode(Kind k) {
        return k == Kind.RESOURCE_INPUT || k == Kind.RESOURCE_OUTPUT || k == Kind.RESOURCE_FILTER
                || k == Kind.RESOURCE_RESERVE || k == Kind.RESOURCE_STOCK || k == Kind.MOVE_RESOURCE
                || k == Kind.RESOURCE_QUERY;
    }
}
