/*
 * Holds the fixed catalog of node types a graph editor can place, and derives each node's
 * connection pins from its current state. ENTRIES pairs each catalog id with a display name,
 * category, search keywords, a Program.Kind, a factory that builds a fresh Program.Node at a grid
 * position, and a pin function. categories(), in(category) and search(query) filter ENTRIES in
 * declaration order for browsing. pins(node) finds an entry by the node's kind and runs its pin
 * function, which for every entry is pinsForKind. Pins are rebuilt on every call, so edits to a
 * node's route outputs, source ports, destinations, pipeline flag, resource family or variable
 * type show up on the next lookup.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.network.resource.ResourceFamily;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

public final class NodeCatalog {
    /**
     * Static-only holder; the private constructor stops instantiation.
     */
    private NodeCatalog() {}

    /**
     * A pin's id is unique only together with its direction: filters, reserves and resource stages
     * use "flow" both as an input and as an output, and NOT and CLAMP use "value" both ways, so
     * lookups must match both fields.
     */
    public record Pin(String id, String label, Program.PinType type, Program.PinDirection direction) {}

    /**
     * Builds a new node from the id the caller assigns and the placement coordinates.
     */
    @FunctionalInterface
    public interface Factory {
        Program.Node create(int id, int x, int y);
    }

    /**
     * The pin set is a function of the node, not a stored list, because the routing, move and
     * resource kinds emit one pin per route output, source port or destination, and their pin
     * types depend on fields of the node.
     */
    public record Definition(String id, String displayName, List<String> categoryPath, List<String> keywords, Program.Kind kind, Factory factory, Function<Program.Node, List<Pin>> pins) {
        /**
         * Joins the path with " > ". Every entry here has a one-element path, so this is just that
         * element, and it is the exact string in(category) compares against.
         */
        public String category() { return String.join(" > ", categoryPath); }
        public Program.Node create(int id, int x, int y) { return factory.create(id, x, y); }
    }

    /**
     * Shortcut for kinds that need no setup: the factory only sets kind and position, and pins
     * come from pinsForKind.
     */
    private static Definition node(String id, String name, String category, Program.Kind kind, String... words) {
        return new Definition(id, name, List.of(category), List.of(words), kind, (n, x, y) -> new Program.Node(n, kind, x, y), NodeCatalog::pinsForKind);
    }

    /**
     * Like node(), but the factory also records which resource family the node carries, which
     * pinsForKind later reads to choose the flow pin type.
     */
    private static Definition resource(String id, String name, String category, Program.Kind kind, ResourceFamily family, String... words) {
        return new Definition(id, name, List.of(category), List.of(words), kind, (n, x, y) -> {
            var node = new Program.Node(n, kind, x, y);
            node.resourceFamily = family;
            // Resource move nodes start with one destination of id 0, so a new node already shows
            // an output pin "dest_0_route" labelled "Output 1".
            if (kind == Program.Kind.MOVE_RESOURCE) node.destinations.add(new Program.Destination(0, ""));
            return node;
        }, NodeCatalog::pinsForKind);
    }

    /**
     * Order here sets the order of categories() and of every in() and search() result. A Kind can
     * appear more than once; for example, RESOURCE_INPUT appears once each for fluid, energy,
     * chemical and registered resources. pins() takes the first entry of a kind, which is harmless
     * only because all share pinsForKind and the family is read from the node itself.
     */
    public static final List<Definition> ENTRIES = List.of(
            new Definition("move", "Move Items", List.of("Actions"), List.of("transfer", "transport", "moved count", "success"), Program.Kind.MOVE,
                    (id, x, y) -> {
                        // Built inline rather than through node() because a freshly placed Move
                        // needs extra state.
                        var node = new Program.Node(id, Program.Kind.MOVE, x, y);
                        // New Move nodes start in pipeline mode, so pinsForKind leaves out the
                        // filter, source side, routing and per-destination side/keep inputs, and
                        // types sources and outputs as ITEM_FLOW rather than DEVICE.
                        node.pipeline = true;
                        // Seeds one destination with id 0 so the node opens with a single output
                        // pin, "dest_0_route".
                        node.destinations.add(new Program.Destination(0, ""));
                        return node;
                    }, NodeCatalog::pinsForKind),
            node("all", "All", "Filters", Program.Kind.ALL, "any", "everything"),
            node("exact", "Exact Item", "Filters", Program.Kind.EXACT, "item", "registry"),
            node("tag", "Tag", "Filters", Program.Kind.TAG, "category"),
            node("mod", "Mod", "Filters", Program.Kind.MOD, "namespace"),
            node("list", "List", "Filters", Program.Kind.LIST, "multiple", "items", "or"),
            node("program_tick", "Program Tick", "Events", Program.Kind.PROGRAM_TICK, "tick", "update", "clock"),
            node("every_interval", "Every Interval", "Events", Program.Kind.EVERY_INTERVAL, "timer", "interval", "every", "seconds", "ticks", "clock"),
            node("if", "If / Branch", "Flow", Program.Kind.IF, "condition", "true", "false"),
            node("sequence", "Sequence", "Flow", Program.Kind.SEQUENCE, "ordered", "then", "outputs"),
            node("once", "Once", "Flow", Program.Kind.ONCE, "one time", "reset", "gate"),
            node("and", "AND", "Logic", Program.Kind.AND, "boolean", "both"),
            node("or", "OR", "Logic", Program.Kind.OR, "boolean", "either"),
            node("not", "NOT", "Logic", Program.Kind.NOT, "boolean", "invert"),
            node("compare", "Compare", "Logic", Program.Kind.COMPARE, "number", "equal", "less", "greater"),
            node("number", "Integer", "Values", Program.Kind.NUMBER, "number", "whole number", "constant"),
            node("boolean", "Boolean", "Values", Program.Kind.BOOLEAN, "true", "false", "constant"),
            node("side", "Inventory Side", "Inventory", Program.Kind.SIDE, "face", "facing", "north", "south", "east", "west", "up", "down"),
            node("inventory_input", "Inventory Input", "Inventory", Program.Kind.INVENTORY_INPUT, "source", "device", "label", "side"),
            node("inventory_output", "Inventory Output", "Inventory", Program.Kind.INVENTORY_OUTPUT, "destination", "device", "label", "side"),
            node("reserve", "Reserve in Source", "Inventory", Program.Kind.RESERVE, "keep source", "leave behind", "quantity"),
            node("keep", "Stock Target", "Inventory", Program.Kind.KEEP, "keep destination", "maintain", "quantity"),
            node("count_items", "Count Items", "Inventory", Program.Kind.COUNT_ITEMS, "count", "inventory", "quantity"),
            node("has_items", "Has Items", "Inventory", Program.Kind.HAS_ITEMS, "contains", "at least", "inventory"),
            node("is_empty", "Is Empty", "Inventory", Program.Kind.IS_EMPTY, "empty", "inventory"),
            node("is_full", "Is Full", "Inventory", Program.Kind.IS_FULL, "full", "capacity", "inventory"),
            node("free_space", "Free Space", "Inventory", Program.Kind.FREE_SPACE, "capacity", "room", "inventory"),
            node("add", "Add", "Math", Program.Kind.ADD, "plus", "sum"),
            node("subtract", "Subtract", "Math", Program.Kind.SUBTRACT, "minus", "difference"),
            node("multiply", "Multiply", "Math", Program.Kind.MULTIPLY, "times", "product"),
            node("divide", "Divide", "Math", Program.Kind.DIVIDE, "quotient", "division"),
            node("minimum", "Minimum", "Math", Program.Kind.MINIMUM, "min", "lower"),
            node("maximum", "Maximum", "Math", Program.Kind.MAXIMUM, "max", "higher"),
            node("clamp", "Clamp", "Math", Program.Kind.CLAMP, "limit", "range"),
            node("get_variable", "Get Variable", "Variables", Program.Kind.GET_VARIABLE, "read", "number", "boolean"),
            node("set_variable", "Set Variable", "Variables", Program.Kind.SET_VARIABLE, "write", "store", "number", "boolean"),
            node("debug", "Debug / Log", "Diagnostics", Program.Kind.DEBUG, "log", "print", "status", "diagnostic"),
            node("round_robin", "Round Robin", "Routing", Program.Kind.ROUND_ROBIN, "rotate", "fair"),
            node("split_evenly", "Split Evenly", "Routing", Program.Kind.SPLIT_EVENLY, "share", "balance"),
            node("priority", "Priority", "Routing", Program.Kind.PRIORITY, "fill first", "overflow"),
            node("first_output", "First Output", "Routing", Program.Kind.FIRST_OUTPUT, "default", "first only"),
            node("first_available", "First Available", "Routing", Program.Kind.FIRST_AVAILABLE, "viable", "lock destination"),
            resource("fluid_input", "Fluid Input", "Fluids", Program.Kind.RESOURCE_INPUT, ResourceFamily.FLUID, "tank", "source"),
            resource("fluid_output", "Fluid Output", "Fluids", Program.Kind.RESOURCE_OUTPUT, ResourceFamily.FLUID, "tank", "destination"),
            resource("fluid_filter", "Fluid Filter", "Fluids", Program.Kind.RESOURCE_FILTER, ResourceFamily.FLUID, "exact", "tag", "mod", "list"),
            resource("reserve_fluid", "Reserve Fluid", "Fluids", Program.Kind.RESOURCE_RESERVE, ResourceFamily.FLUID, "keep source"),
            resource("fluid_stock_target", "Fluid Stock Target", "Fluids", Program.Kind.RESOURCE_STOCK, ResourceFamily.FLUID, "maintain destination"),
            resource("move_fluid", "Move Fluid", "Fluids", Program.Kind.MOVE_RESOURCE, ResourceFamily.FLUID, "transfer", "route"),
            resource("fluid_amount", "Fluid Amount", "Fluids", Program.Kind.RESOURCE_QUERY, ResourceFamily.FLUID, "stored", "capacity", "empty", "full"),
            resource("energy_input", "Energy Input", "Energy", Program.Kind.RESOURCE_INPUT, ResourceFamily.ENERGY, "FE", "source"),
            resource("energy_output", "Energy Output", "Energy", Program.Kind.RESOURCE_OUTPUT, ResourceFamily.ENERGY, "FE", "destination"),
            resource("reserve_energy", "Reserve Energy", "Energy", Program.Kind.RESOURCE_RESERVE, ResourceFamily.ENERGY, "keep source"),
            resource("energy_stock_target", "Energy Stock Target", "Energy", Program.Kind.RESOURCE_STOCK, ResourceFamily.ENERGY, "maintain destination"),
            resource("move_energy", "Move Energy", "Energy", Program.Kind.MOVE_RESOURCE, ResourceFamily.ENERGY, "FE", "transfer", "route"),
            resource("energy_stored", "Energy Stored", "Energy", Program.Kind.RESOURCE_QUERY, ResourceFamily.ENERGY, "capacity", "free space"),
            resource("chemical_input", "Chemical Input", "Chemicals", Program.Kind.RESOURCE_INPUT, ResourceFamily.CHEMICAL, "gas", "source"),
            resource("chemical_output", "Chemical Output", "Chemicals", Program.Kind.RESOURCE_OUTPUT, ResourceFamily.CHEMICAL, "gas", "destination"),
            resource("chemical_filter", "Chemical Filter", "Chemicals", Program.Kind.RESOURCE_FILTER, ResourceFamily.CHEMICAL, "exact", "mod", "list"),
            resource("reserve_chemical", "Reserve Chemical", "Chemicals", Program.Kind.RESOURCE_RESERVE, ResourceFamily.CHEMICAL, "keep source"),
            resource("chemical_stock_target", "Chemical Stock Target", "Chemicals", Program.Kind.RESOURCE_STOCK, ResourceFamily.CHEMICAL, "maintain destination"),
            resource("move_chemical", "Move Chemical", "Chemicals", Program.Kind.MOVE_RESOURCE, ResourceFamily.CHEMICAL, "gas", "transfer"),
            resource("chemical_amount", "Chemical Amount", "Chemicals", Program.Kind.RESOURCE_QUERY, ResourceFamily.CHEMICAL, "capacity", "stored"),
            resource("resource_input", "Resource Input", "Registered Resources", Program.Kind.RESOURCE_INPUT, ResourceFamily.REGISTERED, "source", "provider"),
            resource("resource_output", "Resource Output", "Registered Resources", Program.Kind.RESOURCE_OUTPUT, ResourceFamily.REGISTERED, "destination", "provider"),
            resource("resource_filter", "Resource Filter", "Registered Resources", Program.Kind.RESOURCE_FILTER, ResourceFamily.REGISTERED, "exact", "provider"),
            resource("reserve_resource", "Reserve Resource", "Registered Resources", Program.Kind.RESOURCE_RESERVE, ResourceFamily.REGISTERED, "keep source"),
            resource("resource_stock_target", "Resource Stock Target", "Registered Resources", Program.Kind.RESOURCE_STOCK, ResourceFamily.REGISTERED, "maintain destination"),
            resource("move_resource", "Move Resource", "Registered Resources", Program.Kind.MOVE_RESOURCE, ResourceFamily.REGISTERED, "transfer", "provider"),
            resource("resource_amount", "Resource Amount", "Registered Resources", Program.Kind.RESOURCE_QUERY, ResourceFamily.REGISTERED, "stored", "capacity"),
            node("redstone_input", "Redstone Input", "Signals", Program.Kind.REDSTONE_INPUT, "physical", "strength", "powered", "comparator"),
            node("redstone_output", "Redstone Output", "Signals", Program.Kind.REDSTONE_OUTPUT, "physical", "strength", "door"),
            node("read_signal", "Read Signal", "Signals", Program.Kind.READ_SIGNAL, "channel", "virtual", "strength"),
            node("set_signal", "Set Signal", "Signals", Program.Kind.SET_SIGNAL, "channel", "virtual", "strength"),
            node("pulse_signal", "Pulse Signal", "Signals", Program.Kind.PULSE_SIGNAL, "channel", "virtual", "timer")
    );

    /**
     * distinct() on this ordered stream keeps the first occurrence, so categories come out in the
     * order they first appear in ENTRIES, starting with "Actions" and then "Filters".
     */
    public static List<String> categories() { return ENTRIES.stream().map(Definition::category).distinct().toList(); }
    /**
     * Exact, case-sensitive match on the joined category string; an unknown category gives an
     * empty list.
     */
    public static List<Definition> in(String category) { return ENTRIES.stream().filter(e -> e.category().equals(category)).toList(); }
    /**
     * query must be non-null because trim() is called on it directly.
     */
    public static List<Definition> search(String query) {
        // Locale.ROOT keeps lower-casing independent of the default locale, so matching does not
        // shift on systems with locale-specific case rules.
        String q = query.trim().toLowerCase(java.util.Locale.ROOT);
        // A blank or all-space query returns every entry. Otherwise the query is matched as a
        // substring of one space-joined text built from id, name, category and keywords. Because
        // the parts are joined by spaces, a multi-word query such as "fill first" still matches
        // Priority's keyword, and a query can run across field boundaries.
        return ENTRIES.stream().filter(e -> q.isEmpty() || (e.id() + " " + e.displayName() + " " + e.category() + " " + String.join(" ", e.keywords())).toLowerCase(java.util.Locale.ROOT).contains(q)).toList();
    }

    /**
     * A null node gives no pins instead of failing, so callers can pass an unresolved node.
     */
    public static List<Pin> pins(Program.Node node) {
        if (node == null) return List.of();
        // Matching is by kind alone, so a node's own fields, not the entry's, decide
        // family-specific pin types. A kind with no entry gives an empty list. Because only nodes
        // with a matching entry reach pinsForKind, a node with a null kind never gets to its
        // switch.
        return ENTRIES.stream().filter(e -> e.kind() == node.kind).findFirst().map(e -> e.pins().apply(node)).orElse(List.of());
    }
    /**
     * Returns null rather than throwing when no pin has both this id and direction, for example
     * after the destination or route output it named was removed.
     */
    public static Pin pin(Program.Node node, String id, Program.PinDirection direction) {
        return pins(node).stream().filter(p -> p.id().equals(id) && p.direction() == direction).findFirst().orElse(null);
    }

    /**
     * Overloads the public in(String) by arity. This three-argument form builds an input pin,
     * while the one-argument form filters the catalog by category.
     */
    private static Pin in(String id, String label, Program.PinType type) { return new Pin(id, label, type, Program.PinDirection.IN); }
    private static Pin out(String id, String label, Program.PinType type) { return new Pin(id, label, type, Program.PinDirection.OUT); }

    /**
     * Kinds are grouped by shared pin shape. Inputs are mostly added before outputs, and
     * positional labels are numbered from 1 in list order. The result is an unmodifiable copy.
     */
    private static List<Pin> pinsForKind(Program.Node n) {
        List<Pin> pins = new ArrayList<>();
        switch (n.kind) {
            // Filter kinds sit inline on an item stream: items pass in and out under the same
            // "flow" id, and a separate "filter" output exposes the filter itself for nodes that
            // take a Filter input.
            case ALL, EXACT, TAG, MOD, LIST -> {
                pins.add(in("flow", "Items In", Program.PinType.ITEM_FLOW));
                pins.add(out("flow", "Items Out", Program.PinType.ITEM_FLOW));
                pins.add(out("filter", "Filter", Program.PinType.FILTER));
            }
            case SIDE -> pins.add(out("side", "Side", Program.PinType.SIDE));
            // A source has only outputs and a destination only inputs. Both expose the inventory
            // as a DEVICE pin beside the item stream.
            case INVENTORY_INPUT -> { pins.add(out("flow", "Items", Program.PinType.ITEM_FLOW)); pins.add(out("device", "Inventory", Program.PinType.DEVICE)); }
            case INVENTORY_OUTPUT -> { pins.add(in("flow", "Items", Program.PinType.ITEM_FLOW)); pins.add(in("device", "Inventory", Program.PinType.DEVICE)); }
            case RESERVE -> { pins.add(in("flow", "Items In", Program.PinType.ITEM_FLOW)); pins.add(out("flow", "Items Out", Program.PinType.ITEM_FLOW)); }
            // Unlike RESERVE, a stock target also exposes a KEEP output, which can feed a Move
            // node's per-destination "_keep" input.
            case KEEP -> { pins.add(in("flow", "Items In", Program.PinType.ITEM_FLOW)); pins.add(out("flow", "Items Out", Program.PinType.ITEM_FLOW)); pins.add(out("keep", "Keep", Program.PinType.KEEP)); }
            case ROUND_ROBIN, SPLIT_EVENLY, PRIORITY, FIRST_OUTPUT, FIRST_AVAILABLE -> {
                pins.add(in("flow", "Items In", Program.PinType.ITEM_FLOW));
                // Ids come from the stored route-output values, but labels come from list
                // position. If routeOutputs holds 3 then 7, the pins are "out_3" labelled "Output
                // 1" and "out_7" labelled "Output 2". Removing the first renames the label to
                // "Output 1" while the id "out_7" stays, so existing links keep their pin.
                for (int i = 0; i < n.routeOutputs.size(); i++) pins.add(out("out_" + n.routeOutputs.get(i), "Output " + (i + 1), Program.PinType.ITEM_FLOW));
                pins.add(out("routing", "Routing", Program.PinType.ROUTING));
            }
            case MOVE -> {
                pins.add(in("exec", "Exec", Program.PinType.EXEC));
                // These inputs exist only when the node is not in pipeline mode.
                if (!n.pipeline) { pins.add(in("filter", "Filter", Program.PinType.FILTER)); pins.add(in("source_side", "Source Side", Program.PinType.SIDE)); pins.add(in("routing", "Routing", Program.PinType.ROUTING)); }
                pins.add(in("amount", "Amount", Program.PinType.NUMBER));
                // Source pin ids use the port values, labels use position. In pipeline mode they
                // take ITEM_FLOW from upstream stages; otherwise they take a DEVICE, such as an
                // Inventory Input's device pin.
                for (int i = 0; i < n.sourcePorts.size(); i++) pins.add(in("source_" + n.sourcePorts.get(i), "Input " + (i + 1), n.pipeline ? Program.PinType.ITEM_FLOW : Program.PinType.DEVICE));
                // Each destination adds two inputs keyed by its id. Destination id 0 in first
                // position gives "dest_0_side" labelled "To 1 Side" and "dest_0_keep" labelled "To
                // 1 Keep".
                if (!n.pipeline) for (int i = 0; i < n.destinations.size(); i++) { var d = n.destinations.get(i); pins.add(in("dest_" + d.id + "_side", "To " + (i + 1) + " Side", Program.PinType.SIDE)); pins.add(in("dest_" + d.id + "_keep", "To " + (i + 1) + " Keep", Program.PinType.KEEP)); }
                // The execution outputs continue the exec chain and report the moved count and
                // whether the move succeeded.
                pins.add(out("then", "Then", Program.PinType.EXEC)); pins.add(out("moved", "Moved Count", Program.PinType.NUMBER)); pins.add(out("success", "Success", Program.PinType.BOOLEAN));
                // One output per destination, in every mode, keyed as "dest_<id>_route" and typed
                // to match the source pins.
                for (int i = 0; i < n.destinations.size(); i++) { var d = n.destinations.get(i); pins.add(out("dest_" + d.id + "_route", "Output " + (i + 1), n.pipeline ? Program.PinType.ITEM_FLOW : Program.PinType.DEVICE)); }
            }
            // The pin type comes from the node's resource family, so fluid, energy, chemical and
            // registered sources get different types from the same kind.
            case RESOURCE_INPUT -> pins.add(out("flow", "Resource", Program.resourcePin(n.resourceFamily)));
            case RESOURCE_OUTPUT -> pins.add(in("flow", "Resource", Program.resourcePin(n.resourceFamily)));
            case RESOURCE_FILTER, RESOURCE_RESERVE, RESOURCE_STOCK -> {
                // All three pass-through stages share one family-typed flow for input and output,
                // so a stage only links to others of the same family.
                Program.PinType flow = Program.resourcePin(n.resourceFamily);
                pins.add(in("flow", "Resource In", flow));
                pins.add(out("flow", "Resource Out", flow));
            }
            // Mirrors pipeline-mode MOVE with family-typed flows. It has no non-pipeline branch,
            // so it never gets filter, side, routing or keep inputs.
            case MOVE_RESOURCE -> {
                Program.PinType flow = Program.resourcePin(n.resourceFamily);
                pins.add(in("exec", "Exec", Program.PinType.EXEC));
                pins.add(in("amount", "Amount", Program.PinType.NUMBER));
                for (int i = 0; i < n.sourcePorts.size(); i++) pins.add(in("source_" + n.sourcePorts.get(i), "Input " + (i + 1), flow));
                pins.add(out("then", "Then", Program.PinType.EXEC));
                pins.add(out("moved", "Moved Amount", Program.PinType.NUMBER));
                pins.add(out("success", "Success", Program.PinType.BOOLEAN));
                // Same "dest_<id>_route" scheme as MOVE. The default destination 0 yields
                // "dest_0_route".
                for (int i = 0; i < n.destinations.size(); i++) pins.add(out("dest_" + n.destinations.get(i).id + "_route", "Output " + (i + 1), flow));
            }
            // Queries take no inputs and give only a number.
            case RESOURCE_QUERY -> pins.add(out("value", "Value", Program.PinType.NUMBER));
            // A physical redstone reading is offered three ways, as a number, a boolean and a
            // SIGNAL, so it can feed arithmetic, logic or a Redstone Output's signal input.
            case REDSTONE_INPUT -> {
                pins.add(out("strength", "Strength", Program.PinType.NUMBER));
                pins.add(out("powered", "Powered", Program.PinType.BOOLEAN));
                pins.add(out("signal", "Signal", Program.PinType.SIGNAL));
            }
            case READ_SIGNAL -> {
                pins.add(out("strength", "Strength", Program.PinType.NUMBER));
                pins.add(out("active", "Active", Program.PinType.BOOLEAN));
                pins.add(out("signal", "Signal", Program.PinType.SIGNAL));
            }
            // Redstone output accepts either a numeric strength or a SIGNAL. Set Signal and Pulse
            // Signal below accept only a number.
            case REDSTONE_OUTPUT -> {
                pins.add(in("exec", "Exec", Program.PinType.EXEC));
                pins.add(in("strength", "Strength", Program.PinType.NUMBER));
                pins.add(in("signal", "Signal", Program.PinType.SIGNAL));
                pins.add(out("then", "Then", Program.PinType.EXEC));
            }
            case SET_SIGNAL, PULSE_SIGNAL -> {
                pins.add(in("exec", "Exec", Program.PinType.EXEC));
                pins.add(in("strength", "Strength", Program.PinType.NUMBER));
                pins.add(out("then", "Then", Program.PinType.EXEC));
            }
            // Event kinds have no inputs and only start an exec chain.
            case PROGRAM_TICK, EVERY_INTERVAL -> pins.add(out("then", "Then", Program.PinType.EXEC));
            case IF -> { pins.add(in("exec", "Exec", Program.PinType.EXEC)); pins.add(in("condition", "Condition", Program.PinType.BOOLEAN)); pins.add(out("true", "True", Program.PinType.EXEC)); pins.add(out("false", "False", Program.PinType.EXEC)); }
            // Sequence outputs follow the route-output pattern: ids "then_" plus the stored value,
            // labels "Then 1", "Then 2" and so on by position.
            case SEQUENCE -> { pins.add(in("exec", "Exec", Program.PinType.EXEC)); for (int i = 0; i < n.sequenceOutputs.size(); i++) pins.add(out("then_" + n.sequenceOutputs.get(i), "Then " + (i + 1), Program.PinType.EXEC)); }
            // ONCE has a second exec input, "reset", beside "exec".
            case ONCE -> { pins.add(in("exec", "Exec", Program.PinType.EXEC)); pins.add(in("reset", "Reset", Program.PinType.EXEC)); pins.add(out("then", "Then", Program.PinType.EXEC)); }
            case AND, OR -> { pins.add(in("a", "A", Program.PinType.BOOLEAN)); pins.add(in("b", "B", Program.PinType.BOOLEAN)); pins.add(out("value", "Value", Program.PinType.BOOLEAN)); }
            // Input and output share the id "value", so pin() needs the direction to tell them
            // apart.
            case NOT -> { pins.add(in("value", "Value", Program.PinType.BOOLEAN)); pins.add(out("value", "Value", Program.PinType.BOOLEAN)); }
            case COMPARE -> { pins.add(in("a", "A", Program.PinType.NUMBER)); pins.add(in("b", "B", Program.PinType.NUMBER)); pins.add(out("value", "Value", Program.PinType.BOOLEAN)); }
            case NUMBER -> pins.add(out("value", "Integer", Program.PinType.NUMBER));
            case BOOLEAN -> pins.add(out("value", "Boolean", Program.PinType.BOOLEAN));
            // All five inventory queries read a filter and a side. Only HAS_ITEMS adds an amount
            // threshold. COUNT_ITEMS and FREE_SPACE output a NUMBER; HAS_ITEMS, IS_EMPTY and
            // IS_FULL output a BOOLEAN.
            case COUNT_ITEMS, HAS_ITEMS, IS_EMPTY, IS_FULL, FREE_SPACE -> { pins.add(in("filter", "Filter", Program.PinType.FILTER)); pins.add(in("side", "Side", Program.PinType.SIDE)); if (n.kind == Program.Kind.HAS_ITEMS) pins.add(in("amount", "Amount", Program.PinType.NUMBER)); pins.add(out("value", "Value", n.kind == Program.Kind.COUNT_ITEMS || n.kind == Program.Kind.FREE_SPACE ? Program.PinType.NUMBER : Program.PinType.BOOLEAN)); }
            case ADD, SUBTRACT, MULTIPLY, DIVIDE, MINIMUM, MAXIMUM -> { pins.add(in("a", "A", Program.PinType.NUMBER)); pins.add(in("b", "B", Program.PinType.NUMBER)); pins.add(out("value", "Value", Program.PinType.NUMBER)); }
            // As with NOT, "value" names both an input and the output.
            case CLAMP -> { pins.add(in("value", "Value", Program.PinType.NUMBER)); pins.add(in("min", "Minimum", Program.PinType.NUMBER)); pins.add(in("max", "Maximum", Program.PinType.NUMBER)); pins.add(out("value", "Value", Program.PinType.NUMBER)); }
            // Any variable type other than BOOLEAN, null included, gets a NUMBER pin.
            case GET_VARIABLE -> pins.add(out("value", "Value", n.variableType == Program.VariableType.BOOLEAN ? Program.PinType.BOOLEAN : Program.PinType.NUMBER));
            // The value input is typed by variableType with the same BOOLEAN-else-NUMBER rule as
            // Get Variable.
            case SET_VARIABLE -> { pins.add(in("exec", "Exec", Program.PinType.EXEC)); pins.add(in("value", "Value", n.variableType == Program.VariableType.BOOLEAN ? Program.PinType.BOOLEAN : Program.PinType.NUMBER)); pins.add(out("then", "Then", Program.PinType.EXEC)); }
            case DEBUG -> { pins.add(in("exec", "Exec", Program.PinType.EXEC)); pins.add(in("number", "Number", Program.PinType.NUMBER)); pins.add(in("boolean", "Boolean", Program.PinType.BOOLEAN)); pins.add(out("then", "Then", Program.PinType.EXEC)); }
            // A kind not listed above gets no pins.
            default -> { }
        }
        // The copy is unmodifiable, so callers cannot add to or change the list they receive.
        return List.copyOf(pins);
    }
}
