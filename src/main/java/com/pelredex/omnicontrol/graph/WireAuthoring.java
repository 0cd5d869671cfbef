/*
 * Puts ports from two sources into one PortDefinition list: add-on nodes with a typeId through
 * NodeWorksRegistry, and built-in nodes through NodeCatalog pins. An Origin is the node, port and
 * direction where a wire starts. link orients the pair so the connection runs from the OUT side to
 * the IN side, and compatible runs that through Program.validateConnect. best ranks every port on
 * a node that passes compatible, and candidate evaluates a node not yet in the graph against a
 * copied probe graph. prototype builds a new add-on node from a NodeDefinition.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.api.nodeworks.NodeDefinition;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.api.nodeworks.PortDefinition;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Generic add-on ports participate in the same Program validator used by built-in endpoints. */
public final class WireAuthoring {
    private WireAuthoring() {}

    public record Origin(int node, String port, Program.PinDirection direction) {}

    public static List<PortDefinition> ports(Program.Node n) {
        if (n == null) return List.of();
        if (n.typeId != null) return NodeWorksRegistry.ports(n);
        // Built-in pin types become ResourceLocations under the omnicontrol namespace, using the
        // lowercased enum constant name as the path.
        return NodeCatalog.pins(n).stream().map(p -> new PortDefinition(p.id(), p.label(), ResourceLocation.fromNamespaceAndPath("omnicontrol", p.type().name().toLowerCase(Locale.ROOT)), p.direction())).toList();
    }

    public static PortDefinition port(Program g, Origin o) {
        // Matches on id and direction together; returns null when the node is missing or has no
        // such port.
        return ports(g.node(o.node())).stream().filter(p -> p.id().equals(o.port()) && p.direction() == o.direction()).findFirst().orElse(null);
    }

    public static Program.Connection link(Origin origin, int node, PortDefinition target) {
        // Two inputs or two outputs cannot be joined, so the target must face the opposite way.
        if (origin.direction() == target.direction()) throw new IllegalArgumentException("Choose the opposite port direction");
        // An OUT origin becomes the connection's source; an IN origin becomes its destination, and
        // the target port feeds it.
        return origin.direction() == Program.PinDirection.OUT ? new Program.Connection(origin.node(), origin.port(), node, target.id()) : new Program.Connection(node, target.id(), origin.node(), origin.port());
    }

    public static boolean compatible(Program g, Origin origin, int node, PortDefinition target) {
        // An IllegalArgumentException from either orientation or validation counts as
        // incompatible.
        try { Program.Connection c = link(origin, node, target); g.validateConnect(c.from(), c.output(), c.to(), c.input()); return true; }
        catch (IllegalArgumentException e) { return false; }
    }

    public static void connect(Program g, Origin origin, int node, PortDefinition target) {
        Program.Connection c = link(origin, node, target);
        g.connect(c.from(), c.output(), c.to(), c.input());
    }

    public static Optional<PortDefinition> best(Program g, Origin origin, Program.Node node) {
        PortDefinition source = port(g, origin); if (source == null) return Optional.empty();
        // Lowest rank wins; Stream.min keeps the earlier port in list order on a tie.
        return ports(node).stream().filter(p -> compatible(g, origin, node.id, p)).min(Comparator.comparingInt(p -> rank(source, p)));
    }

    /**
     * 0 when the ports share an id or a case-insensitive label and also the same type id; 1 when
     * only the type matches; 2 otherwise, even if id or label matches.
     */
    private static int rank(PortDefinition a, PortDefinition b) { boolean semantic = a.id().equals(b.id()) || a.label().equalsIgnoreCase(b.label()); boolean exact = a.typeId().equals(b.typeId()); return semantic && exact ? 0 : exact ? 1 : 2; }

    public static Optional<PortDefinition> candidate(Program g, Origin origin, Program.Node candidate) {
        // The lists are copied, so adding the candidate leaves g's own lists unchanged; the Node
        // objects in them are still shared with g.
        Program probe = new Program(); probe.version = g.version; probe.enabled = g.enabled; probe.snapToGrid = g.snapToGrid; probe.nodes = new java.util.ArrayList<>(g.nodes); probe.nodes.add(candidate); probe.connections = new java.util.ArrayList<>(g.connections); probe.edges = new java.util.ArrayList<>(g.edges); probe.variables = new java.util.ArrayList<>(g.variables); probe.groups = new java.util.ArrayList<>(g.groups);
        return best(probe, origin, candidate);
    }

    public static Program.Node prototype(Program g, NodeDefinition definition) {
        // Id is one above the highest existing id, so an empty graph gives 0 and ids 0, 3, 4 give
        // 5; position starts at 0,0.
        Program.Node n = new Program.Node(g.nodes.stream().mapToInt(node -> node.id).max().orElse(-1) + 1, null, 0, 0);
        n.typeId = definition.id().toString(); n.addonPayload = definition.defaultPayload(); n.addonSchemaVersion = definition.schemaVersion(); return n;
    }
}
