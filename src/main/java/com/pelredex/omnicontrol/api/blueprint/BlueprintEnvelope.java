/*
 * Wraps a blueprint's JSON payload with an id, name, type, schema version and required provider
 * ids, and checks every rule in the constructor, so no invalid instance can be built. create
 * computes the checksum for new envelopes. encode writes the version-1 JSON form, and decode reads
 * it back through the same constructor, so a decoded envelope passes the same checks. The checksum
 * is a SHA-256 hex digest over type, schema version and payload only, so the id, name and
 * providers can differ without changing it.
 */
package com.pelredex.omnicontrol.api.blueprint;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record BlueprintEnvelope(UUID id, String name, ResourceLocation type, int schemaVersion, String payload, List<String> requiredProviders, String checksum) {
    /**
     * Limit on the whole encoded envelope in UTF-8 bytes; the payload limit below is smaller to
     * leave room for the other fields.
     */
    public static final int MAX_JSON_BYTES = 64 * 1024;
    public static final int MAX_PAYLOAD_BYTES = 48 * 1024;

    public BlueprintEnvelope {
        if (id == null || type == null || name == null || payload == null || requiredProviders == null || checksum == null) {
            throw new IllegalArgumentException("Incomplete blueprint");
        }
        // The name must be non-blank and at most 80 chars, schemaVersion must be in 1..10000, the
        // payload at most 49152 UTF-8 bytes, and there may be at most 32 provider ids.
        if (name.isBlank() || name.length() > 80 || schemaVersion < 1 || schemaVersion > 10_000
                || payload.getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD_BYTES
                || requiredProviders.size() > 32) {
            throw new IllegalArgumentException("Invalid blueprint metadata or payload size");
        }
        for (var provider : requiredProviders) {
            if (ResourceLocation.tryParse(provider) == null) throw new IllegalArgumentException("Invalid blueprint provider: " + provider);
        }
        // The stored checksum must equal the one recomputed here, so any change to the payload
        // text without a new checksum fails.
        if (!checksum.equals(digest(type, schemaVersion, payload))) throw new IllegalArgumentException("Blueprint checksum mismatch");
        // Reassigning the parameter in a compact constructor sets the field, so the record holds
        // an unmodifiable copy rather than the caller's list.
        requiredProviders = List.copyOf(requiredProviders);
        // Parsed only to reject payloads that are not a JSON object; the result is discarded.
        JsonParser.parseString(payload).getAsJsonObject();
    }

    public static BlueprintEnvelope create(String name, ResourceLocation type, int schemaVersion, JsonObject payload, List<ResourceLocation> requiredProviders) {
        var text = payload.toString();
        var envelope = new BlueprintEnvelope(
                UUID.randomUUID(), name, type, schemaVersion, text,
                requiredProviders.stream().map(ResourceLocation::toString).toList(),
                digest(type, schemaVersion, text));
        // Encoding once makes create fail early when the full envelope exceeds 64 KiB even though
        // the payload fits its own limit.
        envelope.encode();
        return envelope;
    }

    public JsonObject payloadObject() { return JsonParser.parseString(payload).getAsJsonObject(); }

    public String encode() {
        var root = new JsonObject();
        // This versions the envelope format and is separate from schemaVersion, which versions the
        // payload; decode accepts only 1.
        root.addProperty("version", 1);
        root.addProperty("id", id.toString());
        root.addProperty("name", name);
        root.addProperty("type", type.toString());
        root.addProperty("schemaVersion", schemaVersion);
        root.addProperty("payload", payload);
        var providers = new JsonArray();
        requiredProviders.forEach(providers::add);
        root.add("requiredProviders", providers);
        root.addProperty("checksum", checksum);
        var encoded = root.toString();
        if (encoded.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) throw new IllegalArgumentException("Blueprint envelope too large");
        return encoded;
    }

    public static BlueprintEnvelope decode(String encoded) {
        // Checked before parsing, so oversized input never reaches the JSON parser; null input is
        // rejected here as well.
        if (encoded == null || encoded.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("Blueprint envelope too large");
        }
        try {
            var root = JsonParser.parseString(encoded).getAsJsonObject();
            if (root.get("version").getAsInt() != 1) throw new IllegalArgumentException("Unsupported blueprint version");
            var providers = new ArrayList<String>();
            for (var provider : root.getAsJsonArray("requiredProviders")) providers.add(provider.getAsString());
            return new BlueprintEnvelope(
                    UUID.fromString(root.get("id").getAsString()),
                    root.get("name").getAsString(),
                    ResourceLocation.parse(root.get("type").getAsString()),
                    root.get("schemaVersion").getAsInt(),
                    root.get("payload").getAsString(),
                    providers,
                    root.get("checksum").getAsString());
        } catch (RuntimeException error) {
            // Missing fields, wrong JSON types, bad UUIDs and constructor failures all surface as
            // one IllegalArgumentException that keeps the cause.
            throw new IllegalArgumentException("Invalid blueprint envelope: " + error.getMessage(), error);
        }
    }

    private static String digest(ResourceLocation type, int schemaVersion, String payload) {
        try {
            // For example, type a:b, version 2 and payload {} hash the three texts joined by
            // newline characters.
            var bytes = (type + "\n" + schemaVersion + "\n" + payload).getBytes(StandardCharsets.UTF_8);
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException("SHA-256 unavailable", error); }
    }
}
