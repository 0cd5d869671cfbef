/*
 * Converts a Program to and from a gzip-compressed UTF-8 JSON byte array stored in a CompoundTag.
 * When no compressed entry exists, it reads a plain JSON string under the "program" key instead.
 * write encodes, checks the size, compresses, and replaces any plain entry. read bounds both the
 * compressed and the decompressed size before decoding.
 */
package com.pelredex.omnicontrol.graph;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;

/** Compressed graph codec for Controller storage. */
public final class ProgramStorage {
    private static final String COMPRESSED = "programCompressed";

    private ProgramStorage() {}

    public static void write(CompoundTag tag, Program program) {
        String json = program.encode();
        // The limit is compared with the string's char count, not its UTF-8 byte count.
        if (json.length() > Program.MAX_GRAPH_JSON) {
            throw new IllegalArgumentException("Graph exceeds 100 KB");
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Closing the gzip stream in try-with-resources writes the gzip trailer before
            // toByteArray runs; reading the buffer earlier would yield a truncated stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
                gzip.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Dropping the plain key leaves the tag with a single copy of the graph.
            tag.remove("program");
            tag.putByteArray(COMPRESSED, output.toByteArray());
        } catch (IOException error) {
            throw new IllegalStateException("Cannot compress Controller graph", error);
        }
    }

    public static boolean present(CompoundTag tag) {
        return tag.contains(COMPRESSED) || tag.contains("program");
    }

    public static Program read(CompoundTag tag) {
        if (!tag.contains(COMPRESSED)) return Program.decode(tag.getString("program"));
        byte[] compressed = tag.getByteArray(COMPRESSED);
        // Empty or oversized compressed input is rejected before any inflation is attempted.
        if (compressed.length == 0 || compressed.length > 400000) {
            throw new IllegalArgumentException("Invalid compressed Controller graph");
        }
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            // Read one byte past the limit to detect oversized payloads.
            byte[] decoded = gzip.readNBytes(400001);
            // A result of exactly 400001 bytes means more data remained; a payload inflating to 1
            // MB stops after 400001 bytes and fails here.
            if (decoded.length > 400000) {
                throw new IllegalArgumentException("Controller graph decompressed beyond limit");
            }
            return Program.decode(new String(decoded, StandardCharsets.UTF_8));
        } catch (IOException error) {
            throw new IllegalArgumentException("Cannot decompress Controller graph", error);
        }
    }
}
