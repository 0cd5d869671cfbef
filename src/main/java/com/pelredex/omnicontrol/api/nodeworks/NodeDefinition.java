/*
 * Describes one node type for the graph editor and runtime: its id, display text, provider
 * metadata, capability and deny lists, where it may be placed, its ports, default payload, and the
 * codec, inspectors and runtime hooks that handle it. Instances come only from Builder, which
 * checks names and provider data, fills in defaults and then hands its fields to the private
 * constructor. Accessors mostly return stored values, while ports and defaultPayload compute a
 * fresh result on each call.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.graph.Program;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class NodeDefinition {
	private final ResourceLocation id;
	private final String displayName;
	private final String category;
	private final String providerId;
	private final String providerVersion;
	private final int schemaVersion;
	private final Set<ResourceLocation> requiredCapabilities;
	private final Set<ResourceLocation> deniedNodeTypes;
	private final Set<String> deniedProviders;
	private final Predicate<ResourceLocation> contexts;
	private final Function<Program.Node, List<PortDefinition>> ports;
	private final Supplier<JsonObject> defaultPayload;
	private final BiConsumer<Program, Program.Node> onPlaced;
	private final NodePayloadCodec codec;
	private final InspectorFactory inspector;
	private final InlineInspector inlineInspector;
	private final NodeEvaluator evaluator;
	private final NodeExecutor executor;

	/**
	 * Takes every field from the builder as is; build has already enforced the provider rule, so
	 * nothing is checked again here.
	 */
	private NodeDefinition(Builder builder) {
		id = builder.id; displayName = builder.displayName; category = builder.category;
		providerId = builder.providerId; providerVersion = builder.providerVersion;
		schemaVersion = builder.schemaVersion; requiredCapabilities = builder.requiredCapabilities;
		deniedNodeTypes = builder.deniedNodeTypes; deniedProviders = builder.deniedProviders;
		contexts = builder.contexts; ports = builder.ports; defaultPayload = builder.defaultPayload;
		onPlaced = builder.onPlaced; codec = builder.codec; inspector = builder.inspector;
		inlineInspector = builder.inlineInspector; evaluator = builder.evaluator; executor = builder.executor;
	}

	public static Builder builder(ResourceLocation id, String displayName, String category) {
		return new Builder(id, displayName, category);
	}
	public ResourceLocation id() { return id; }
	public String displayName() { return displayName; }
	public String category() { return category; }
	public String providerId() { return providerId; }
	public String providerVersion() { return providerVersion; }
	public int schemaVersion() { return schemaVersion; }
	public Set<ResourceLocation> requiredCapabilities() { return requiredCapabilities; }
	public Set<ResourceLocation> deniedNodeTypes() { return deniedNodeTypes; }
	public Set<String> deniedProviders() { return deniedProviders; }
	/**
	 * Delegates to the predicate set by contexts or compatibleWith; if neither was called, every
	 * context is rejected.
	 */
	public boolean supports(ResourceLocation context) { return contexts.test(context); }
	/**
	 * Calls the port function for the given node each time and returns an unmodifiable copy;
	 * List.copyOf throws on a null element.
	 */
	public List<PortDefinition> ports(Program.Node node) { return List.copyOf(ports.apply(node)); }
	/**
	 * The deep copy gives each caller its own payload to edit, even when the supplier returns one
	 * shared instance.
	 */
	public JsonObject defaultPayload() { return defaultPayload.get().deepCopy(); }
	public void onPlaced(Program graph, Program.Node node) { onPlaced.accept(graph, node); }
	public NodePayloadCodec codec() { return codec; }
	/**
	 * inspector, inlineInspector, evaluator and executor stay null unless they are set on the
	 * builder.
	 */
	public InspectorFactory inspector() { return inspector; }
	public InlineInspector inlineInspector() { return inlineInspector; }
	public NodeEvaluator evaluator() { return evaluator; }
	public NodeExecutor executor() { return executor; }

	public static final class Builder {
		private final ResourceLocation id;
		private final String displayName;
		private final String category;
		private String providerId;
		/**
		 * Defaults of version "1" and schema 1 equal the lowest schema that provider() accepts.
		 */
		private String providerVersion = "1";
		private int schemaVersion = 1;
		private Set<ResourceLocation> requiredCapabilities = Set.of();
		private Set<ResourceLocation> deniedNodeTypes = Set.of();
		private Set<String> deniedProviders = Set.of();
		private Predicate<ResourceLocation> contexts = context -> false;
		private Function<Program.Node, List<PortDefinition>> ports = node -> List.of();
		private Supplier<JsonObject> defaultPayload = JsonObject::new;
		private BiConsumer<Program, Program.Node> onPlaced = (graph, node) -> {};
		private NodePayloadCodec codec = NodePayloadCodec.PASSTHROUGH;
		private InspectorFactory inspector;
		private InlineInspector inlineInspector;
		private NodeEvaluator evaluator;
		private NodeExecutor executor;

		private Builder(ResourceLocation id, String displayName, String category) {
			this.id = Objects.requireNonNull(id);
			this.displayName = Objects.requireNonNull(displayName);
			this.category = Objects.requireNonNull(category);
			// All three arguments must be non-null and the names non-blank; providerId starts as
			// the id's namespace, so build passes unless provider() changes it.
			if (displayName.isBlank() || category.isBlank())
				throw new IllegalArgumentException("Node requires display and category");
			providerId = id.getNamespace();
		}

		/**
		 * Rejects a null or blank mod id or version and any schema below 1; the mod id must still
		 * equal the id's namespace, so id "alpha:gate" with provider("beta", "2", 3) throws in
		 * build.
		 */
		public Builder provider(String modId, String version, int nodeSchemaVersion) {
			if (modId == null || modId.isBlank() || version == null || version.isBlank() || nodeSchemaVersion < 1)
				throw new IllegalArgumentException("Invalid provider metadata");
			providerId = modId; providerVersion = version; schemaVersion = nodeSchemaVersion;
			return this;
		}
		public Builder contexts(ResourceLocation... ids) {
			// Set.of throws on duplicate or null ids; its contains becomes the context test and
			// replaces any earlier contexts or compatibleWith call.
			Set<ResourceLocation> allowed = Set.of(ids); contexts = allowed::contains; return this;
		}
		/**
		 * Each of these calls replaces the previous set instead of adding to it.
		 */
		public Builder requiresCapabilities(ResourceLocation... ids) { requiredCapabilities = Set.of(ids); return this; }
		public Builder denyNodeTypes(ResourceLocation... ids) { deniedNodeTypes = Set.of(ids); return this; }
		public Builder denyProviders(String... modIds) { deniedProviders = Set.of(modIds); return this; }
		public Builder compatibleWith(Predicate<ResourceLocation> compatibility) {
			contexts = Objects.requireNonNull(compatibility); return this;
		}
		public Builder ports(Function<Program.Node, List<PortDefinition>> dynamicPorts) {
			ports = Objects.requireNonNull(dynamicPorts); return this;
		}
		public Builder defaultPayload(Supplier<JsonObject> factory) {
			defaultPayload = Objects.requireNonNull(factory); return this;
		}
		public Builder onPlaced(BiConsumer<Program, Program.Node> placement) {
			onPlaced = Objects.requireNonNull(placement); return this;
		}
		public Builder codec(NodePayloadCodec payloadCodec) { codec = Objects.requireNonNull(payloadCodec); return this; }
		/**
		 * Unlike the other setters, these four accept null.
		 */
		public Builder inspector(InspectorFactory factory) { inspector = factory; return this; }
		public Builder inlineInspector(InlineInspector factory) { inlineInspector = factory; return this; }
		public Builder evaluator(NodeEvaluator runtime) { evaluator = runtime; return this; }
		public Builder executor(NodeExecutor runtime) { executor = runtime; return this; }
		public NodeDefinition build() {
			if (!providerId.equals(id.getNamespace()))
				throw new IllegalArgumentException("Provider must own node namespace");
			return new NodeDefinition(this);
		}
	}
}
