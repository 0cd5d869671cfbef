/*
 * Server-wide saved table of blueprint envelopes keyed by envelope id, each tagged with an owning
 * player UUID and a shared flag. A record is visible to its owner, or to everyone when shared;
 * only the owner may replace or remove it. Mutating methods call setDirty so the game writes the
 * table through save, and load rebuilds it while dropping entries it cannot read. All instance
 * methods that touch the records are synchronized on the library.
 */
package com.pelredex.omnicontrol.api.blueprint;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class BlueprintLibrary extends SavedData {
    /**
     * Upper bound on records, enforced by both put and load.
     */
    public static final int MAX_RECORDS = 512;
    public record Record(UUID owner, boolean shared, BlueprintEnvelope envelope) {}
    /**
     * The linked map keeps insertion order, which decides which entries load keeps once the cap is
     * reached.
     */
    private final Map<UUID, Record> records = new LinkedHashMap<>();

    public static BlueprintLibrary get(ServerLevel level) {
        // Always resolves through the overworld's storage, so every dimension shares one library
        // under the key omnicontrol_blueprints.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(BlueprintLibrary::new, BlueprintLibrary::load, null), "omnicontrol_blueprints");
    }

    public synchronized void put(UUID owner, boolean shared, BlueprintEnvelope envelope) {
        if (owner == null || envelope == null) throw new IllegalArgumentException("Missing blueprint owner or payload");
        // Encoding here rejects envelopes whose full JSON form exceeds the size limit before
        // anything is stored.
        envelope.encode();
        // Replacing an existing id is allowed even when the library is full; only a new id needs a
        // free slot.
        if (!records.containsKey(envelope.id()) && records.size() >= MAX_RECORDS) {
            throw new IllegalArgumentException("Blueprint library is full");
        }
        var previous = records.get(envelope.id());
        // Re-saving an id keeps its owner; only that owner can overwrite it, for example to change
        // the shared flag.
        if (previous != null && !previous.owner().equals(owner)) {
            throw new IllegalArgumentException("Blueprint belongs to another owner");
        }
        records.put(envelope.id(), new Record(owner, shared, envelope));
        setDirty();
    }

    public synchronized BlueprintEnvelope read(UUID viewer, UUID id) {
        var record = records.get(id);
        // Returns null both for a missing id and for another player's private record, so callers
        // cannot tell the two apart.
        return record != null && (record.shared() || record.owner().equals(viewer)) ? record.envelope() : null;
    }

    public synchronized List<Record> visible(UUID viewer) {
        // Sorting is case-insensitive and the stream sort is stable, so names like Alpha and alpha
        // keep their map order.
        return records.values().stream()
                .filter(record -> record.shared() || record.owner().equals(viewer))
                .sorted(Comparator.comparing(record -> record.envelope().name(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public synchronized boolean remove(UUID owner, UUID id) {
        var record = records.get(id);
        if (record == null || !record.owner().equals(owner)) return false;
        records.remove(id);
        setDirty();
        return true;
    }

    @Override
    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        var list = new ListTag();
        records.values().forEach(record -> {
            var entry = new CompoundTag();
            entry.putUUID("owner", record.owner());
            entry.putBoolean("shared", record.shared());
            // Envelopes are stored in encoded JSON form and read back through decode, which reruns
            // the checksum and size checks.
            entry.putString("envelope", record.envelope().encode());
            list.add(entry);
        });
        tag.put("records", list);
        return tag;
    }

    public static BlueprintLibrary load(CompoundTag tag, HolderLookup.Provider lookup) {
        var library = new BlueprintLibrary();
        for (var value : tag.getList("records", Tag.TAG_COMPOUND)) {
            var entry = (CompoundTag) value;
            // Entries without an owner UUID are skipped instead of failing the whole load.
            if (!entry.hasUUID("owner")) continue;
            try {
                var envelope = BlueprintEnvelope.decode(entry.getString("envelope"));
                if (library.records.size() < MAX_RECORDS) {
                    // putIfAbsent keeps the first entry when an id appears twice.
                    library.records.putIfAbsent(envelope.id(), new Record(
                            entry.getUUID("owner"), entry.getBoolean("shared"), envelope));
                }
            } catch (IllegalArgumentException ignored) {}
            // Stops scanning once 512 records are held, and later entries are dropped.
            if (library.records.size() >= MAX_RECORDS) break;
        }
        return library;
    }
}
