/*
 * Computes the data outputs of a Program's nodes by pulling values backwards through input
 * connections. Each public call builds a fresh Session. The Session caches each node's outputs,
 * tracks the current recursion path to catch cycles, and limits how many distinct nodes may be
 * evaluated. Nodes with a typeId use their registered evaluator; core nodes use a built-in switch.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.graph.NodeCatalog;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.survey.LocatorNodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class NodeWorksValues {
    private NodeWorksValues() {}

    public static Object evaluate(Program graph, int nodeId, String outputPort) {
        return new Session(graph).output(nodeId, outputPort);
    }

    public static Map<String, Object> evaluateInputs(Program graph, Program.Node node) {
        return new Session(graph).inputs(node);
    }

    private static final class Session {
        private final Program graph;
        private final Map<Integer, Map<String, Object>> cache = new HashMap<>();
        private final Set<Integer> visiting = new HashSet<>();
        /**
         * Decremented once per uncached node, so up to 256 distinct nodes are evaluated. The 257th
         * takes it to -1 and throws.
         */
        private int budget = 256;

        private Session(Program graph) { this.graph = graph; }

        private Object output(int nodeId, String port) {
            Program.Node node = graph.node(nodeId);
            if (node == null) throw new IllegalArgumentException("Missing value node: " + nodeId);
            // A cache hit skips the budget and cycle checks, so a node feeding several consumers
            // is evaluated only once.
            Map<String, Object> outputs = cache.get(nodeId);
            if (outputs == null) {
                if (--budget < 0) throw new IllegalArgumentException("NodeWorks evaluation budget exceeded");
                // visiting holds the nodes on the current recursion path, so meeting one again
                // means the links loop back. The finally block removes the node even on failure.
                if (!visiting.add(nodeId)) throw new IllegalArgumentException("NodeWorks data cycle at node " + nodeId);
                try {
                    Map<String, Object> inputs = inputs(node);
                    if (node.typeId != null) {
                        NodeDefinition provider = NodeWorksRegistry.providerFor(node).orElseThrow(
                                () -> new IllegalArgumentException("Missing NodeWorks provider: " + node.typeId));
                        if (provider.evaluator() == null) {
                            throw new IllegalArgumentException("Node has no evaluator: " + node.typeId);
                        }
                        // Map.copyOf rejects null keys and values, so an evaluator that returns a
                        // null output fails here.
                        outputs = Map.copyOf(provider.evaluator().evaluate(graph, node, inputs));
                    } else {
                        outputs = core(node, inputs);
                    }
                    cache.put(nodeId, outputs);
                } finally { visiting.remove(nodeId); }
            }
            // Outputs are cached before the port is checked, so a request for an absent port still
            // leaves the node's outputs cached.
            if (!outputs.containsKey(port)) {
                throw new IllegalArgumentException("Missing output port " + port + " on node " + nodeId);
            }
            return outputs.get(port);
        }

        private Map<String, Object> inputs(Program.Node node) {
            // Locator nodes receive no evaluated inputs.
            if (LocatorNodes.ID.toString().equals(node.typeId)) return Map.of();
            Map<String, Object> values = new LinkedHashMap<>();
            if (node.typeId != null) {
                for (PortDefinition port : NodeWorksRegistry.ports(node)) {
                    // Exec and filter inputs carry no data and are skipped. Unconnected inputs are
                    // left out of the map, and the evaluator handles their absence.
                    if (port.direction() != Program.PinDirection.IN
                            || port.typeId().equals(CoreNodeWorks.EXEC)
                            || port.typeId().equals(ResourceLocation.fromNamespaceAndPath(
                                    "omnicontrol", "filter"))) continue;
                    Program.Connection link = graph.input(node.id, port.id());
                    if (link != null) values.put(port.id(), output(link.from(), link.output()));
                }
                return Map.copyOf(values);
            }
            for (NodeCatalog.Pin port : NodeCatalog.pins(node)) {
                if (port.direction() != Program.PinDirection.IN || port.type() == Program.PinType.EXEC) continue;
                Program.Connection link = graph.input(node.id, port.id());
                if (link != null) values.put(port.id(), output(link.from(), link.output()));
            }
            return Map.copyOf(values);
        }

        private static Map<String, Object> core(Program.Node node, Map<String, Object> input) {
            // Unconnected or non-numeric a and b fall back to numberValue. For ADD with a=5 and b
            // unconnected, numberValue 3 gives 8.
            long a = number(input.get("a"), node.numberValue), b = number(input.get("b"), node.numberValue);
            return switch (node.kind) {
                case NUMBER -> Map.of("value", node.numberValue);
                case BOOLEAN -> Map.of("value", node.booleanValue);
                case AND -> Map.of("value", bool(input.get("a")) && bool(input.get("b")));
                case OR -> Map.of("value", bool(input.get("a")) || bool(input.get("b")));
                case NOT -> Map.of("value", !bool(input.get("value")));
                case COMPARE -> Map.of("value", switch (node.compareOp) {
                    case EQ -> a == b; case NE -> a != b; case LT -> a < b;
                    case LE -> a <= b; case GT -> a > b; case GE -> a >= b;
                });
                case ADD -> Map.of("value", a + b);
                case SUBTRACT -> Map.of("value", a - b);
                case MULTIPLY -> Map.of("value", a * b);
                // Division by zero yields 0. Long division truncates toward zero, so -7/2 gives
                // -3, and overflow in ADD or MULTIPLY wraps.
                case DIVIDE -> Map.of("value", b == 0 ? 0L : a / b);
                case MINIMUM -> Map.of("value", Math.min(a, b));
                case MAXIMUM -> Map.of("value", Math.max(a, b));
                // min and max default to 0 and value defaults to numberValue. With min 1, max 10
                // and value 15 the result is 10; if min exceeds max, min wins.
                case CLAMP -> Map.of("value", Math.max(number(input.get("min"), 0L),
                        Math.min(number(input.get("max"), 0L), number(input.get("value"), node.numberValue))));
                default -> throw new IllegalArgumentException("Core node has no pure value evaluator: " + node.kind);
            };
        }

        private static long number(Object value, long fallback) {
            return value instanceof Number n ? n.longValue() : fallback;
        }

        /**
         * Only Boolean true counts as true, so an unconnected AND input makes the result false.
         */
        private static boolean bool(Object value) { return value instanceof Boolean b && b; }
    }
}
