/*
 * Compiles a node graph into a typed artifact for one context, and can optionally convert that
 * artifact to and from blueprint JSON and load it back into a graph. The default encode, decode
 * and applyToGraph throw, so a provider that only overrides compile fails on those paths.
 */
package com.pelredex.omnicontrol.api.nodeworks;

import com.pelredex.omnicontrol.graph.Program;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public interface CompiledArtifactProvider<T> {
    ResourceLocation artifactType();
    ResourceLocation contextId();
    T compile(Program graph);
    default String blueprintName(Program graph){
        // For example, an artifact type whose path is graph_blueprint gets the name "graph
        // blueprint".
        return artifactType().getPath().replace('_',' ');
    }
    default int schemaVersion(){
        return 1;
    }
    default List<ResourceLocation> requiredProviders(){
        return List.of(artifactType());
    }
    default JsonObject encode(T artifact){
        throw new UnsupportedOperationException("Artifact does not support blueprints");
    }
    default T decode(JsonObject payload,int version){
        throw new UnsupportedOperationException("Artifact does not support blueprints");
    }
    default void applyToGraph(T artifact,Program graph){
        throw new UnsupportedOperationException("Artifact cannot be loaded into a graph");
    }
}
