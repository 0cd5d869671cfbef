/*
 * Connects graph programs, the artifact providers looked up by type in NodeWorksRegistry, and the
 * server-wide BlueprintLibrary. Saving compiles a Program through the provider into an envelope
 * and stores it. Loading first checks that the viewer may read the id, then decodes the payload
 * with the provider for the envelope's type, either as a raw artifact or applied to a copy of a
 * graph. Export and import move envelopes between the library and a folder in the world directory.
 */
package com.pelredex.omnicontrol.api.blueprint;

import com.pelredex.omnicontrol.api.nodeworks.CompiledArtifactProvider;
import com.pelredex.omnicontrol.api.nodeworks.NodeWorksRegistry;
import com.pelredex.omnicontrol.graph.Program;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public final class BlueprintService {
    private BlueprintService() {}

    public static BlueprintEnvelope save(ServerLevel level, UUID owner, boolean shared, String name,
            ResourceLocation type, Program graph) {
        var provider = NodeWorksRegistry.artifact(type);
        if (provider == null) throw new IllegalArgumentException("Blueprint provider unavailable: " + type);
        // The envelope's type comes from provider.artifactType(), not from the type argument.
        var envelope = compile(name, graph, provider);
        BlueprintLibrary.get(level).put(owner, shared, envelope);
        return envelope;
    }

    /**
     * The type parameter ties the artifact returned by compile to the one passed to encode.
     */
    private static <T> BlueprintEnvelope compile(String name, Program graph, CompiledArtifactProvider<T> provider) {
        var artifact = provider.compile(graph);
        return BlueprintEnvelope.create(name, provider.artifactType(), provider.schemaVersion(),
                provider.encode(artifact), provider.requiredProviders());
    }

    public static Object load(ServerLevel level, UUID viewer, UUID blueprintId) {
        var envelope = BlueprintLibrary.get(level).read(viewer, blueprintId);
        if (envelope == null) throw new IllegalArgumentException("Blueprint missing or not visible");
        var provider = NodeWorksRegistry.artifact(envelope.type());
        if (provider == null) throw new IllegalArgumentException("Blueprint provider unavailable: " + envelope.type());
        // The decoded artifact is returned as Object, so the caller must know its type.
        return provider.decode(envelope.payloadObject(), envelope.schemaVersion());
    }

    public static Program loadIntoGraph(ServerLevel level, UUID viewer, UUID blueprintId, Program original) {
        var envelope = BlueprintLibrary.get(level).read(viewer, blueprintId);
        if (envelope == null) throw new IllegalArgumentException("Blueprint missing or not visible");
        var provider = NodeWorksRegistry.artifact(envelope.type());
        if (provider == null) throw new IllegalArgumentException("Blueprint provider unavailable: " + envelope.type());

        // The provider and validate work on a copy, so the caller's Program is never passed to
        // them, and any throw leaves the caller without a candidate.
        var candidate = original.copy();
        apply(provider, envelope, candidate);
        candidate.validate();
        return candidate;
    }

    private static <T> void apply(CompiledArtifactProvider<T> provider, BlueprintEnvelope envelope, Program graph) {
        provider.applyToGraph(provider.decode(envelope.payloadObject(), envelope.schemaVersion()), graph);
    }

    /**
     * Only blueprints the viewer can read are exported; an existing file for the same id makes the
     * export throw.
     */
    public static Path exportToWorld(ServerLevel level, UUID viewer, UUID blueprintId) throws IOException {
        var envelope = BlueprintLibrary.get(level).read(viewer, blueprintId);
        if (envelope == null) throw new IllegalArgumentException("Blueprint missing or not visible");
        return BlueprintFiles.exportTo(directory(level), envelope);
    }

    public static BlueprintEnvelope importFromWorld(ServerLevel level, UUID owner, boolean shared, UUID blueprintId)
            throws IOException {
        // The imported envelope is stored with the caller as owner, and put throws if another
        // owner already holds that id.
        var envelope = BlueprintFiles.importFrom(directory(level), blueprintId);
        BlueprintLibrary.get(level).put(owner, shared, envelope);
        return envelope;
    }

    private static Path directory(ServerLevel level) {
        // Folder omnicontrol-blueprints under the world root, so exports stay with this world
        // save.
        return level.getServer().getWorldPath(LevelResource.ROOT).resolve("omnicontrol-blueprints");
    }
}
