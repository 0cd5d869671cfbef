/*
 * Registers the built-in node-works pieces: a graph blueprint artifact for controller programs,
 * Save and Load Blueprint nodes, value types for numbers, booleans, colors, color lists and visual
 * frames, and Color Picker and Color List nodes. A blueprint holds a portable copy of a program,
 * with security data and system-managed device groups stripped out. Loading one merges it into the
 * target while keeping the target's own device groups. Node-driven saves and loads run under one
 * fixed owner id, and none of these definitions exist in NodeWorksRegistry until register runs.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.api.blueprint.BlueprintEnvelope;
import com.pelredex.omnicontrol.api.blueprint.BlueprintService;
import com.pelredex.omnicontrol.graph.DeviceScopes;
import com.pelredex.omnicontrol.graph.Program;
import com.pelredex.omnicontrol.security.SecurityService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public final class CoreNodeWorks {
    public static final ResourceLocation CONTROLLER=id("controller"), EXEC=id("exec"), NUMBER=id("number"), BOOLEAN=id("boolean");
    public static final ResourceLocation COLOR=id("color"), COLOR_LIST=id("color_list"), VISUAL_FRAME=id("visual_frame");
    /**
     * COLOR_LIST_NODE equals COLOR_LIST, so the same id names both the value type and the node.
     */
    public static final ResourceLocation COLOR_PICKER_NODE=id("color_picker"), COLOR_LIST_NODE=id("color_list");
    public static final ResourceLocation GRAPH_BLUEPRINT=id("graph_blueprint");
    public static final ResourceLocation SAVE_BLUEPRINT_NODE=id("save_blueprint"), LOAD_BLUEPRINT_NODE=id("load_blueprint");
    /**
     * The UUID is derived from a name, so the same owner id comes back on every run; the blueprint
     * nodes use it in place of a player.
     */
    private static final UUID AUTOMATION_OWNER=UUID.nameUUIDFromBytes("omnicontrol:automation".getBytes(StandardCharsets.UTF_8));
    private CoreNodeWorks(){}
    private static ResourceLocation id(String path){return ResourceLocation.fromNamespaceAndPath("omnicontrol",path);}
    /**
     * The graph as a blueprint carries it: without Security (SecurityService.exportGraph) and
     * without the system-managed Device Groups with their nodes and wires (DeviceScopes.retire).
     */
    private static Program portable(Program graph){Program export=SecurityService.exportGraph(graph);
        // The device keys are collected into a list before any retire call, so the group list is
        // not changed while it is still being streamed.
        export.groups.stream().filter(group->group.systemDevice).map(group->group.deviceKey).toList().forEach(key->DeviceScopes.retire(export,key));return export;}

    static void register(){
        NodeWorksRegistry.registerArtifactProvider(new CompiledArtifactProvider<Program>() {
            @Override public ResourceLocation artifactType() {return GRAPH_BLUEPRINT;}
            @Override public ResourceLocation contextId() {return CONTROLLER;}
            @Override public String blueprintName(Program graph) {return "Controller Program";}
            // Compile and encode both store the result of portable, not the live graph.
            @Override public Program compile(Program graph) {return portable(graph);}
            // The JSON holds one string property named graph, which carries the output of
            // Program.encode.
            @Override public JsonObject encode(Program graph){JsonObject value=new JsonObject();value.addProperty("graph",portable(graph).encode());return value;}
            @Override public Program decode(JsonObject value,int version){
                // Only version 1 with a primitive graph property is accepted, and the decoded
                // graph must pass rejectImportedSecurity before it is returned.
                if(version!=1||!value.has("graph")||!value.get("graph").isJsonPrimitive())throw new IllegalArgumentException("Unsupported Controller graph blueprint");
                Program graph=Program.decode(value.get("graph").getAsString());SecurityService.rejectImportedSecurity(graph);return graph;}
            @Override public void applyToGraph(Program artifact,Program graph){
                // Security is rejected on the artifact before any field of the target graph is
                // written.
                SecurityService.rejectImportedSecurity(artifact);graph.version=artifact.version;graph.enabled=artifact.enabled;graph.snapToGrid=artifact.snapToGrid;
                // The graph keeps its own Device Groups, their nodes and the wires between those
                // nodes (what retiring them would remove); its suppression lists are left as they
                // are. Artifact nodes on the id of a kept node move to the next free ids.
                Program own=graph.copy(),rest=graph.copy();graph.groups.stream().filter(group->group.systemDevice).forEach(group->DeviceScopes.retire(rest,group.deviceKey));
                // own starts as a full copy and is cut down to the nodes and groups that are
                // missing from rest.
                own.nodes.removeIf(node->rest.node(node.id)!=null);own.groups.removeIf(group->rest.groups.stream().anyMatch(other->other.id.equals(group.id)));
                // A wire or edge survives only if both of its ends are kept nodes.
                own.connections.removeIf(wire->own.node(wire.from())==null||own.node(wire.to())==null);own.edges.removeIf(edge->own.node(edge.filter())==null||own.node(edge.move())==null);
                // Fresh ids start above the highest id in either program, or at 0 if neither has
                // nodes. For example, ids up to 7 in the graph and up to 5 in the artifact give
                // next = 8, so an artifact node 4 that clashes with a kept node 4 becomes 8.
                Map<Integer,Integer> moved=new HashMap<>();int next=Stream.concat(graph.nodes.stream(),artifact.nodes.stream()).mapToInt(node->node.id).max().orElse(-1)+1;
                for(Program.Node node:artifact.nodes)if(own.node(node.id)!=null)moved.put(node.id,next++);
                // Every node reference held by an artifact node is remapped (source side, routing,
                // and each destination's side and keep nodes), so links inside the artifact follow
                // the moved ids.
                for(Program.Node node:artifact.nodes){node.id=moved.getOrDefault(node.id,node.id);node.sourceSideNode=moved.getOrDefault(node.sourceSideNode,node.sourceSideNode);node.routingNode=moved.getOrDefault(node.routingNode,node.routingNode);
                    for(Program.Destination destination:node.destinations){destination.sideNode=moved.getOrDefault(destination.sideNode,destination.sideNode);destination.keepNode=moved.getOrDefault(destination.keepNode,destination.keepNode);}}
                // Connections and edges are replaced by new instances whose ends are remapped.
                artifact.connections.replaceAll(wire->new Program.Connection(moved.getOrDefault(wire.from(),wire.from()),wire.output(),moved.getOrDefault(wire.to(),wire.to()),wire.input()));
                artifact.edges.replaceAll(edge->new Program.Edge(moved.getOrDefault(edge.filter(),edge.filter()),moved.getOrDefault(edge.move(),edge.move())));
                // Group members and binding node ids are remapped as well, so groups keep pointing
                // at their own nodes.
                for(Program.Group group:artifact.groups){group.members.replaceAll(id->moved.getOrDefault(id,id));group.bindings.forEach(binding->binding.nodeId=moved.getOrDefault(binding.nodeId,binding.nodeId));}
                // From here on the graph uses the artifact's own lists, and the addAll calls below
                // grow them too; variables come from the artifact alone.
                graph.nodes=artifact.nodes;graph.edges=artifact.edges;graph.connections=artifact.connections;graph.variables=artifact.variables;graph.groups=artifact.groups;
                graph.nodes.addAll(own.nodes);graph.edges.addAll(own.edges);graph.connections.addAll(own.connections);graph.groups.addAll(own.groups);}
        });
        // Save Blueprint has an exec input and a then output. Its payload starts with the name
        // Controller Program and the graph blueprint type.
        NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(SAVE_BLUEPRINT_NODE,"Save Blueprint","Blueprints").contexts(CONTROLLER)
                .ports(node->List.of(new PortDefinition("exec","Exec",EXEC,Program.PinDirection.IN),new PortDefinition("then","Then",EXEC,Program.PinDirection.OUT)))
                .defaultPayload(()->{JsonObject value=new JsonObject();value.addProperty("name","Controller Program");value.addProperty("type",GRAPH_BLUEPRINT.toString());
                    // Migration returns an unchanged copy, whatever the stored version.
                    return value;}).codec(new NodePayloadCodec(){public JsonObject migrate(JsonObject value,int version){return value.deepCopy();}
                        public void validate(JsonObject value){String name=value.get("name").getAsString(),type=value.get("type").getAsString();
                            // The name must be non-blank and at most 80 characters, and the type
                            // must parse as a resource location.
                            if(name.isBlank()||name.length()>80||ResourceLocation.tryParse(type)==null)throw new IllegalArgumentException("Invalid Save Blueprint settings");}})
                .executor((controller,level,network,node)->{ResourceLocation type=ResourceLocation.parse(node.addonPayload.get("type").getAsString());
                    BlueprintEnvelope saved=BlueprintService.save(level,AUTOMATION_OWNER,true,node.addonPayload.get("name").getAsString(),type,SecurityService.exportGraph(controller.program));
                    return NodeExecutor.Result.continueWith("Saved blueprint "+saved.id());}).build());
        // Load Blueprint has only an exec input, and its executor ends with stopWith once the
        // controller's program has been replaced.
        NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(LOAD_BLUEPRINT_NODE,"Load Blueprint","Blueprints").contexts(CONTROLLER)
                .ports(node->List.of(new PortDefinition("exec","Exec",EXEC,Program.PinDirection.IN)))
                .defaultPayload(()->{JsonObject value=new JsonObject();value.addProperty("blueprintId","");return value;})
                .codec(new NodePayloadCodec(){public JsonObject migrate(JsonObject value,int version){return value.deepCopy();}
                    // Ids longer than 36 characters, the length of a UUID string, are rejected.
                    // The empty default passes here, but UUID.fromString throws on it when the
                    // node runs.
                    public void validate(JsonObject value){if(!value.has("blueprintId")||value.get("blueprintId").getAsString().length()>36)throw new IllegalArgumentException("Invalid Load Blueprint ID");}})
                .executor((controller,level,network,node)->{UUID id=UUID.fromString(node.addonPayload.get("blueprintId").getAsString());
                    controller.setProgram(BlueprintService.loadIntoGraph(level,AUTOMATION_OWNER,id,controller.program));
                    return NodeExecutor.Result.stopWith("Loaded blueprint "+id);}).build());
        // Numbers travel as JSON longs and booleans as JSON booleans, and these codecs ignore the
        // version argument.
        NodeWorksRegistry.registerValueType(new ValueTypeDefinition<>(NUMBER,"omnicontrol","1",1,new ValueCodec<Long>(){
            public JsonElement encode(Long value){return new JsonPrimitive(value);} public Long decode(JsonElement value,int version){return value.getAsLong();}}));
        NodeWorksRegistry.registerValueType(new ValueTypeDefinition<>(BOOLEAN,"omnicontrol","1",1,new ValueCodec<Boolean>(){
            public JsonElement encode(Boolean value){return new JsonPrimitive(value);} public Boolean decode(JsonElement value,int version){return value.getAsBoolean();}}));
        // Colors are plain ints, so a packed value such as -1 is stored as a single JSON number.
        NodeWorksRegistry.registerValueType(new ValueTypeDefinition<>(COLOR,"omnicontrol","1",1,new ValueCodec<Integer>(){
            public JsonElement encode(Integer value){return new JsonPrimitive(value);} public Integer decode(JsonElement value,int version){return value.getAsInt();}}));
        NodeWorksRegistry.registerValueType(new ValueTypeDefinition<>(VISUAL_FRAME,"omnicontrol","1",1,new ValueCodec<VisualFrame>(){
            // A frame becomes an object with width, height, the pixel bytes in Base64, an optional
            // source id and a name.
            public JsonElement encode(VisualFrame frame){JsonObject value=new JsonObject();value.addProperty("width",frame.width());value.addProperty("height",frame.height());
                value.addProperty("rgba",Base64.getEncoder().encodeToString(frame.rgba()));if(frame.source()!=null)value.addProperty("source",frame.source().toString());
                value.addProperty("name",frame.name());return value;}
            // Only version 1 objects are decoded. A missing or blank source means none, a
            // non-blank source that fails to parse is rejected, and a missing name becomes an
            // empty string.
            public VisualFrame decode(JsonElement element,int version){if(version!=1||!element.isJsonObject())throw new IllegalArgumentException("Unsupported Visual Frame value");
                JsonObject value=element.getAsJsonObject();String source=value.has("source")?value.get("source").getAsString():"";
                ResourceLocation id=source.isBlank()?null:ResourceLocation.tryParse(source);
                if(!source.isBlank()&&id==null)throw new IllegalArgumentException("Invalid Visual Frame source");
                return new VisualFrame(value.get("width").getAsInt(),value.get("height").getAsInt(),
                        Base64.getDecoder().decode(value.get("rgba").getAsString()),id,value.has("name")?value.get("name").getAsString():"");}}));
        NodeWorksRegistry.registerValueType(new ValueTypeDefinition<>(COLOR_LIST,"omnicontrol","1",1,new ValueCodec<List<Integer>>(){
            public JsonElement encode(List<Integer> value){JsonArray values=new JsonArray();value.forEach(values::add);return values;}
            // Decoding returns an unmodifiable copy of the values.
            public List<Integer> decode(JsonElement value,int version){List<Integer> values=new ArrayList<>();value.getAsJsonArray().forEach(entry->values.add(entry.getAsInt()));return List.copyOf(values);}}));
        // Color Picker is allowed in every context and has no exec ports; the evaluator only
        // outputs its stored color.
        NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(COLOR_PICKER_NODE,"Color Picker","Color").compatibleWith(context->true)
                .ports(node->List.of(new PortDefinition("color","Color",COLOR,Program.PinDirection.OUT)))
                .defaultPayload(()->{JsonObject value=new JsonObject();value.addProperty("argb",-1);return value;})
                .codec(new NodePayloadCodec(){public JsonObject migrate(JsonObject value,int version){return value.deepCopy();}
                    // Reading argb as an int makes a non-numeric primitive fail in validation
                    // instead of during evaluation.
                    public void validate(JsonObject value){if(!value.has("argb")||!value.get("argb").isJsonPrimitive())throw new IllegalArgumentException("Color Picker requires an ARGB value");value.get("argb").getAsInt();}})
                .evaluator((graph,node,inputs)->Map.of("color",node.addonPayload.get("argb").getAsInt())).build());
        NodeWorksRegistry.registerNodeProvider(NodeDefinition.builder(COLOR_LIST_NODE,"Color List","Color").compatibleWith(context->true)
                .ports(node->List.of(new PortDefinition("colors","Colors",COLOR_LIST,Program.PinDirection.OUT)))
                .defaultPayload(()->{JsonObject value=new JsonObject();JsonArray values=new JsonArray();values.add(-1);value.add("colors",values);return value;})
                .codec(new NodePayloadCodec(){public JsonObject migrate(JsonObject value,int version){return value.deepCopy();}
                    public void validate(JsonObject value){if(!value.has("colors")||!value.get("colors").isJsonArray())throw new IllegalArgumentException("Color List requires an array");JsonArray values=value.getAsJsonArray("colors");
                        // At most 256 swatches, each of which must read as an int; the evaluator
                        // returns them as an unmodifiable list.
                        if(values.size()>256)throw new IllegalArgumentException("Color List exceeds 256 swatches");values.forEach(entry->entry.getAsInt());}})
                .evaluator((graph,node,inputs)->{List<Integer> values=new ArrayList<>();node.addonPayload.getAsJsonArray("colors").forEach(entry->values.add(entry.getAsInt()));
                    return Map.of("colors",List.copyOf(values));}).build());
    }
}
