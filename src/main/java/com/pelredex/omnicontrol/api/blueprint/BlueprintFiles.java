/*
 * Stores envelopes as one file per id, named <uuid>.nwbp, in a given directory. exportTo writes a
 * new file and refuses to overwrite. importFrom reads it back after checking that it is a regular,
 * non-symlink file within the size limit and that the id inside matches the name. Both build paths
 * through file, which keeps the result directly inside the directory.
 */
package com.pelredex.omnicontrol.api.blueprint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

public final class BlueprintFiles {
    private BlueprintFiles() {}

    public static Path exportTo(Path directory, BlueprintEnvelope envelope) throws IOException {
        if (directory == null || envelope == null) throw new IllegalArgumentException("Missing blueprint export target");
        Files.createDirectories(directory);
        var target = file(directory, envelope.id());
        // CREATE_NEW makes the write throw if a file for this id already exists, so an export
        // never replaces an earlier one.
        Files.writeString(target, envelope.encode(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        return target;
    }

    public static BlueprintEnvelope importFrom(Path directory, UUID id) throws IOException {
        var source = file(directory, id);
        if (!Files.isRegularFile(source) || Files.isSymbolicLink(source)) {
            throw new IllegalArgumentException("Blueprint file unavailable");
        }
        // Size is checked before reading, so an oversized file is not loaded into a string.
        if (Files.size(source) > BlueprintEnvelope.MAX_JSON_BYTES) {
            throw new IllegalArgumentException("Blueprint file too large");
        }
        var envelope = BlueprintEnvelope.decode(Files.readString(source, StandardCharsets.UTF_8));
        // Rejects a file whose content belongs to a different id than its name.
        if (!id.equals(envelope.id())) throw new IllegalArgumentException("Blueprint file identity mismatch");
        return envelope;
    }

    private static Path file(Path directory, UUID id) {
        if (directory == null || id == null) throw new IllegalArgumentException("Missing blueprint path or identity");
        var base = directory.toAbsolutePath().normalize();
        var path = base.resolve(id + ".nwbp").normalize();
        // The resolved path must sit directly in the normalized base directory, or the call
        // throws.
        if (!path.getParent().equals(base)) throw new IllegalArgumentException("Unsafe blueprint path");
        return path;
    }
}
