/*
 * Static, synchronized catalogue of value types, node definitions, compiled artifact providers, ID
 * aliases and connection rules, seeded by CoreNodeWorks.register() when the class first loads.
 * Node and artifact lookups resolve aliases first. Registering a type, node, node alias or
 * connection rule raises the revision counter; registering an artifact provider or artifact alias
 * does not. The registry also checks proposed links between graph nodes and places new addon nodes
 * into a Program, restoring the graph's lists if placement fails.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.survey.SurveyLoadouts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class NodeWorksRegistry {
    private static final Map<ResourceLocation, ValueTypeDefinition<?>> TYPES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, NodeDefinition> NODES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, CompiledArtifactProvider<?>> ARTIFACTS =
            new LinkedHashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> NODE_ALIASES = new LinkedHashMap<>();
    private static final Map<ResourceLocation, ResourceLocation> ARTIFACT_ALIASES =
            new LinkedHashMap<>();
    private static final List<ConnectionRule> CONNECTION_RULES = new ArrayList<>();
    /**
     * Read through revision() so callers can tell whether the catalogue changed since they last
     * looked.
     */
    private static long revision;

    static {
        // Runs before any other registry use, so core nodes already exist when aliases or lookups
        // refer to them.
        CoreNodeWorks.register();
    }

    public static synchronized long revision() {
        return revision;
    }


    private NodeWorksRegistry() {}

    public static synchronized void registerValueType(ValueTypeDefinition<?> type) {
        Objects.requireNonNull(type);
        // putIfAbsent checks and inserts in one step: a duplicate ID keeps the first entry and
        // throws before the revision changes.
        if (TYPES.putIfAbsent(type.id(), type) != null) {
            throw new IllegalArgumentException("Duplicate NodeWorks value type: " + type.id());
        }
        revision++;
    }

    public static synchronized void registerNodeProvider(NodeDefinition node) {
        Objects.requireNonNull(node);
        if (NODES.putIfAbsent(node.id(), node) != null) {
            throw new IllegalArgumentException("Duplicate NodeWorks node: " + node.id());
        }
        revision++;
    }

    public static synchronized void registerArtifactProvider(CompiledArtifactProvider<?> provider) {
        Objects.requireNonNull(provider);
        if (ARTIFACTS.putIfAbsent(provider.artifactType(), provider) != null) {
            throw new IllegalArgumentException("Duplicate NodeWorks artifact: " + provider.artifactType());
        }
    }

    /** Maps an old node ID to a registered current node ID. */
    public static synchronized void registerNodeAlias(ResourceLocation oldId, ResourceLocation currentId) {
        // Accepted only when the target node is registered, the old ID is not itself a node, and
        // oldId has no alias yet. Because || short-circuits, putIfAbsent runs only after the first
        // two checks pass. Resolution is one level deep.
        if (!NODES.containsKey(currentId) || NODES.containsKey(oldId)
                || NODE_ALIASES.putIfAbsent(oldId, currentId) != null) {
            throw new IllegalArgumentException("Invalid or duplicate NodeWorks alias: " + oldId);
        }
        revision++;
    }

    /** Maps an old artifact ID to a registered current artifact type. */
    public static synchronized void registerArtifactAlias(
            ResourceLocation oldId, ResourceLocation currentId) {
        // Same rules as node aliases, applied to artifact types.
        if (!ARTIFACTS.containsKey(currentId) || ARTIFACTS.containsKey(oldId)
                || ARTIFACT_ALIASES.putIfAbsent(oldId, currentId) != null) {
            throw new IllegalArgumentException("Invalid or duplicate Blueprint alias: " + oldId);
        }
    }

    /**
     * IDs with no alias come back unchanged.
     */
    public static synchronized ResourceLocation canonicalNodeId(ResourceLocation id) {
        return NODE_ALIASES.getOrDefault(id, id);
    }

    public static synchronized void registerConnectionRule(ConnectionRule rule) {
        CONNECTION_RULES.add(Objects.requireNonNull(rule));
        revision++;
    }

    /**
     * Not synchronized as a whole. The rule list is copied under the lock, so rules run outside it
     * in registration order and their exceptions propagate. Denial is checked both ways: the
     * target's definition can refuse the source even when the source allows the link.
     */
    public static void validateConnection(Program graph, Program.Node fromNode, String output,
                                          Program.Node toNode, String input) {
        NodeDefinition from = providerFor(fromNode).orElse(null);
        NodeDefinition to = providerFor(toNode).orElse(null);
        if ((from != null && denied(from, toNode, to)) || (to != null && denied(to, fromNode, from))) {
            throw new IllegalArgumentException("Connection denied by node provider");
        }
        List<ConnectionRule> rules;
        synchronized (NodeWorksRegistry.class) { rules = List.copyOf(CONNECTION_RULES); }
        for (ConnectionRule rule : rules) {
            rule.validate(graph, fromNode, output, toNode, input);
        }
    }

    private static boolean denied(NodeDefinition owner, Program.Node other, NodeDefinition otherDefinition) {
        // Core nodes have no typeId, so their kind becomes an omnicontrol ID: kind ADD becomes
        // omnicontrol:add. A malformed typeId parses to null.
        ResourceLocation type = other.typeId == null
                ? ResourceLocation.fromNamespaceAndPath("omnicontrol",
                        other.kind.name().toLowerCase(Locale.ROOT))
                : ResourceLocation.tryParse(other.typeId);
        // Provider-level denial applies only when the other node resolves to a registered
        // definition.
        return owner.deniedNodeTypes().contains(type)
                || (otherDefinition != null && owner.deniedProviders().contains(otherDefinition.providerId()));
    }

    /**
     * Null on either side is never compatible. Otherwise the types must match exactly or
     * SurveyLoadouts must accept the pair.
     */
    public static boolean compatibleTypes(ResourceLocation output, ResourceLocation input) {
        return output != null && input != null
                && (output.equals(input) || SurveyLoadouts.accepts(output, input));
    }

    public static synchronized ValueTypeDefinition<?> valueType(ResourceLocation id) {
        return TYPES.get(id);
    }

    public static synchronized NodeDefinition node(ResourceLocation id) {
        return NODES.get(canonicalNodeId(id));
    }

    public static synchronized CompiledArtifactProvider<?> artifact(ResourceLocation id) {
        return ARTIFACTS.get(ARTIFACT_ALIASES.getOrDefault(id, id));
    }

    public static synchronized List<CompiledArtifactProvider<?>> artifactProviders() {
        return ARTIFACTS.values().stream().sorted(Comparator.comparing(
                provider -> provider.artifactType().toString())).toList();
    }

    public static synchronized List<NodeDefinition> nodesFor(ResourceLocation context) {
        // Ties on category and display name keep registration order, because the stream is ordered
        // and sorted is stable. allNodes() adds the ID as a final tiebreaker.
        return NODES.values().stream()
                .filter(node -> node.supports(context))
                .sorted(Comparator.comparing(NodeDefinition::category)
                        .thenComparing(NodeDefinition::displayName))
                .toList();
    }

    public static synchronized List<NodeDefinition> allNodes() {
        return NODES.values().stream().sorted(Comparator
                .comparing(NodeDefinition::category)
                .thenComparing(NodeDefinition::displayName)
                .thenComparing(node -> node.id().toString())).toList();
    }

    public static List<PortDefinition> ports(Program.Node node) {
        // Core nodes, blank or unparsable type IDs and unknown types all yield no ports.
        if (node == null || node.typeId == null || node.typeId.isBlank()) return List.of();
        ResourceLocation id = ResourceLocation.tryParse(node.typeId);
        NodeDefinition definition = id == null ? null : node(id);
        return definition == null ? List.of() : definition.ports(node);
    }

    public static Optional<NodeDefinition> providerFor(Program.Node node) {
        if (node == null || node.typeId == null || node.typeId.isBlank()) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(node.typeId);
        return Optional.ofNullable(id == null ? null : node(id));
    }

    public static Program.Node place(Program graph, ResourceLocation typeId, int x, int y) {
        Objects.requireNonNull(graph);
        NodeDefinition definition = node(typeId);
        if (definition == null) throw new IllegalArgumentException("Unknown NodeWorks node: " + typeId);
        // Checked before anything is changed, so a full graph throws with no rollback needed.
        if (graph.nodes.size() >= Program.MAX_NODES) throw new IllegalArgumentException("Graph node limit reached");
        List<Program.Node> previousNodes = new ArrayList<>(graph.nodes);
        List<Program.Connection> previousLinks = new ArrayList<>(graph.connections);
        // The new ID is one past the current maximum: IDs 0, 3 and 7 give 8, and an empty graph
        // gives 0.
        int nextId = graph.nodes.stream().mapToInt(n -> n.id).max().orElse(-1) + 1;
        Program.Node placed = new Program.Node(nextId, null, x, y);
        placed.typeId = typeId.toString();
        placed.addonPayload = definition.defaultPayload();
        placed.addonSchemaVersion = definition.schemaVersion();
        graph.nodes.add(placed);
        // If onPlaced or validate() throws, both lists are restored from the snapshots and the
        // error is rethrown. The snapshots are shallow, so field changes onPlaced made to existing
        // nodes remain.
        try {
            definition.onPlaced(graph, placed);
            graph.validate();
            return placed;
        } catch (RuntimeException error) {
            graph.nodes.clear();
            graph.nodes.addAll(previousNodes);
            graph.connections.clear();
            graph.connections.addAll(previousLinks);
            throw error;
        }
    }

}
