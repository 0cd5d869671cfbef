/*
 * World saved data that maps block positions to ordered label sets, at most 16 each. It also keeps
 * a label library, an optional display face per label, and per-controller records of deletions and
 * re-adds. A controller's view hides labels it deleted unless that same controller re-added the
 * label at that position: deleteFromNetwork records deletions, addForNetwork records re-adds, and
 * atForNetwork applies both. Label changes bump revision and call setDirty, while face-only
 * changes call only setDirty. load accepts an older single-label entry and drops face and re-add
 * entries whose label is no longer at the position. normalized is the shared label check that
 * GunState also uses.
 */
package com.pelredex.omnicontrol.network;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Server-authoritative label ownership. Multiple devices may share the same label. */
public final class Labels extends SavedData {
    /**
     * Insertion-ordered label sets per position; a position whose last label is removed loses its
     * entry.
     */
    public final Map<BlockPos, LinkedHashSet<String>> names = new HashMap<>();
    /**
     * Grows on every add or put and shrinks only in deleteFromNetwork, once no position holds the
     * label.
     */
    private final LinkedHashSet<String> storedLibrary = new LinkedHashSet<>();
    /** Labels deleted from a controller's network, keyed by controller id. */
    private final Map<UUID, LinkedHashSet<String>> deletedNetworkLabels = new HashMap<>();
    /** Labels added again on a network after its deletion there, keyed by position and label. */
    private final Map<BlockPos, Map<String, UUID>> networkReadds = new HashMap<>();
    /**
     * Counts label changes so callers can notice them. It is not written by save, so it starts at
     * 0 after each load.
     */
    private long revision;
    /**
     * Faces are kept per position and label, and only for labels present at that position.
     */
    private final Map<BlockPos, Map<String, Direction>> displayFaces = new HashMap<>();

    public static Labels get(ServerLevel level) {
        // Loads the data stored under "omnicontrol_labels" or creates an empty instance.
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(Labels::new, Labels::load, null),
            "omnicontrol_labels"
        );
    }

    private static Labels load(CompoundTag tag, HolderLookup.Provider lookup) {
        var data = new Labels();
        for (Tag value : tag.getList("devices", Tag.TAG_COMPOUND)) {
            var c = (CompoundTag) value;
            var values = new LinkedHashSet<String>();
            // The newer labels list takes precedence; a lone "label" string is read only when no
            // list exists.
            if (c.contains("labels", Tag.TAG_LIST)) {
                for (Tag entry : c.getList("labels", Tag.TAG_STRING)) values.add(entry.getAsString());
            } else if (c.contains("label", Tag.TAG_STRING)) {
                values.add(c.getString("label"));
            }
            // Position entries without any label are dropped together with their faces.
            if (!values.isEmpty()) {
                BlockPos pos = BlockPos.of(c.getLong("pos"));
                data.names.put(pos, values);
                if (c.contains("display_faces", Tag.TAG_COMPOUND)) {
                    var faces = c.getCompound("display_faces");
                    for (var label : values) {
                        if (faces.contains(label, Tag.TAG_STRING)) {
                            // An unknown face name makes Direction.valueOf throw, and that face is
                            // skipped without failing the load.
                            try {
                                data.displayFaces.computeIfAbsent(pos, k -> new HashMap<>())
                                    .put(label, Direction.valueOf(faces.getString(label).toUpperCase(Locale.ROOT)));
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                }
            }
        }
        for (Tag value : tag.getList("library", Tag.TAG_STRING)) data.storedLibrary.add(value.getAsString());
        for (Tag value : tag.getList("deleted_network_labels", Tag.TAG_COMPOUND)) {
            var record = (CompoundTag) value;
            // Records without a controller UUID are skipped.
            if (!record.hasUUID("controller")) continue;
            var names = new LinkedHashSet<String>();
            for (Tag name : record.getList("labels", Tag.TAG_STRING)) names.add(name.getAsString());
            if (!names.isEmpty()) data.deletedNetworkLabels.put(record.getUUID("controller"), names);
        }
        for (Tag value : tag.getList("network_readds", Tag.TAG_COMPOUND)) {
            var record = (CompoundTag) value;
            if (!record.hasUUID("controller")) continue;
            BlockPos pos = BlockPos.of(record.getLong("pos"));
            String name = record.getString("label");
            // A re-add record is kept only if its label is still at that position.
            if (data.at(pos).contains(name)) {
                data.networkReadds.computeIfAbsent(pos, k -> new HashMap<>())
                    .put(name, record.getUUID("controller"));
            }
        }
        // Every currently assigned label is also part of the library.
        data.names.values().forEach(data.storedLibrary::addAll);
        return data;
    }

    public Set<String> at(BlockPos pos) {
        // Returns a read-only view; an unknown position yields an empty set.
        return Collections.unmodifiableSet(names.getOrDefault(pos, new LinkedHashSet<>()));
    }

    /** Network view: labels deleted on this controller are hidden unless added again on it. */
    public Set<String> atForNetwork(BlockPos pos, UUID controller) {
        // Without a controller, or when it has deleted nothing, the full stored set is returned.
        if (controller == null) return at(pos);
        var deleted = deletedNetworkLabels.get(controller);
        if (deleted == null || deleted.isEmpty()) return at(pos);
        var result = new LinkedHashSet<String>();
        for (var label : at(pos)) {
            // A re-add counts only at the position where this controller made it. If controller A
            // deleted "Ore" and later re-added it at p1, A sees it at p1 but not at p2.
            boolean readded = controller.equals(networkReadds.getOrDefault(pos, Map.of()).get(label));
            if (!deleted.contains(label) || readded) result.add(label);
        }
        return Collections.unmodifiableSet(result);
    }

    /** Adding on a network overrides that network's earlier deletion of the label. */
    public boolean addForNetwork(BlockPos pos, String label, Direction face, UUID controller) {
        // Without a controller this is a plain add.
        if (controller == null) return add(pos, label, face);
        String name = normalized(label);
        // Visibility is taken before adding, so a label that was stored but hidden for this
        // controller also yields true.
        boolean wasVisible = atForNetwork(pos, controller).contains(name);
        boolean added = add(pos, name, face);
        if (deletedNetworkLabels.getOrDefault(controller, new LinkedHashSet<>()).contains(name)) {
            // Record the re-add so this controller sees the label again.
            var old = networkReadds.computeIfAbsent(pos.immutable(), k -> new HashMap<>())
                .put(name, controller);
            // revision and setDirty change only when the re-add record actually changed.
            if (!controller.equals(old)) {
                revision++;
                setDirty();
            }
        }
        // Returns true when the stored set changed or the label has just become visible to this
        // controller.
        return added || !wasVisible;
    }

    /** Removes the label from the given positions visible to this controller and records the deletion for it. */
    public int deleteFromNetwork(UUID controller, Collection<BlockPos> positions, String label) {
        if (controller == null) throw new IllegalArgumentException("Bound Controller is missing");
        int removed = 0;
        for (BlockPos pos : positions) {
            // Only positions where this controller currently sees the label are touched; remove
            // there also drops its face and re-add records.
            if (atForNetwork(pos, controller).contains(label) && remove(pos, label)) removed++;
        }
        // When nothing was removed, no deletion is recorded.
        if (removed == 0) return 0;
        deletedNetworkLabels.computeIfAbsent(controller, k -> new LinkedHashSet<>()).add(label);
        for (var entry : networkReadds.entrySet()) {
            // remove(key, value) drops a re-add of this label only when it belongs to this
            // controller, so the label is hidden again for it at every position.
            entry.getValue().remove(label, controller);
        }
        networkReadds.values().removeIf(Map::isEmpty);
        // The library loses the label only once no position holds it.
        if (names.values().stream().noneMatch(set -> set.contains(label))) storedLibrary.remove(label);
        revision++;
        setDirty();
        return removed;
    }

    public Direction face(BlockPos pos, String label) {
        // Returns null when no face is stored for this label at this position.
        return displayFaces.getOrDefault(pos, Map.of()).get(label);
    }

    public boolean add(BlockPos pos, String label) {
        String value = normalized(label);
        // Input that is blank after trimming is refused here, although normalized lets it pass.
        if (value.isEmpty()) throw new IllegalArgumentException("Enter a label");
        LinkedHashSet<String> set = names.computeIfAbsent(pos.immutable(), p -> new LinkedHashSet<>());
        // At 16 labels a new label throws, but adding one already present is allowed.
        if (set.size() >= 16 && !set.contains(value)) throw new IllegalArgumentException("Maximum 16 labels per device");
        boolean changed = set.add(value);
        boolean newLibrary = storedLibrary.add(value);
        // revision is bumped when either the position set or the library gained the label. The
        // return value reflects only the position set.
        if (changed || newLibrary) {
            revision++;
            setDirty();
        }
        return changed;
    }

    public boolean add(BlockPos pos, String label, Direction displayFace) {
        boolean changed = add(pos, label);
        // The face is stored under the normalized label that add just placed.
        setFace(pos, normalized(label), displayFace);
        return changed;
    }

    public void setFace(BlockPos pos, String label, Direction displayFace) {
        // A null face, or a label not at the position, leaves the faces unchanged.
        if (displayFace == null || !at(pos).contains(label)) return;
        var old = displayFaces.computeIfAbsent(pos.immutable(), p -> new HashMap<>()).put(label, displayFace);
        // Face changes mark the data dirty but do not bump revision.
        if (old != displayFace) setDirty();
    }

    public boolean remove(BlockPos pos, String label) {
        // The label is matched as given, without normalizing.
        LinkedHashSet<String> set = names.get(pos);
        if (set == null) return false;
        boolean changed = set.remove(label);
        if (set.isEmpty()) names.remove(pos);
        // Face and re-add entries for the label are removed even when the label was not present.
        var faces = displayFaces.get(pos);
        if (faces != null) {
            faces.remove(label);
            if (faces.isEmpty()) displayFaces.remove(pos);
        }
        var readds = networkReadds.get(pos);
        if (readds != null) {
            readds.remove(label);
            if (readds.isEmpty()) networkReadds.remove(pos);
        }
        if (changed) {
            revision++;
            setDirty();
        }
        return changed;
    }

    public int clear(BlockPos pos) {
        // Faces and re-add records go even when no labels were stored. The return value is the
        // number of labels removed.
        LinkedHashSet<String> removed = names.remove(pos);
        displayFaces.remove(pos);
        networkReadds.remove(pos);
        if (removed == null) return 0;
        revision++;
        setDirty();
        return removed.size();
    }

    public void put(BlockPos pos, String label) {
        // Replaces every label at the position with one label, or clears the position when the
        // input is blank. It always bumps revision, and deletion records are left unchanged.
        String value = normalized(label);
        displayFaces.remove(pos);
        networkReadds.remove(pos);
        if (value.isEmpty()) {
            names.remove(pos);
        } else {
            var set = new LinkedHashSet<String>();
            set.add(value);
            storedLibrary.add(value);
            names.put(pos.immutable(), set);
        }
        revision++;
        setDirty();
    }

    public List<String> library() {
        // Returns a case-insensitively sorted copy; the stored set keeps insertion order.
        return storedLibrary.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
    }
    public long revision() { return revision; }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        var list = new ListTag();
        names.forEach((pos, values) -> {
            var c = new CompoundTag();
            c.putLong("pos", pos.asLong());
            var labels = new ListTag();
            values.forEach(value -> labels.add(StringTag.valueOf(value)));
            c.put("labels", labels);
            var faces = displayFaces.get(pos);
            if (faces != null && !faces.isEmpty()) {
                var faceTag = new CompoundTag();
                faces.forEach((label, face) -> {
                    // Faces of labels no longer at the position are not written.
                    if (values.contains(label)) faceTag.putString(label, face.getName());
                });
                c.put("display_faces", faceTag);
            }
            list.add(c);
        });
        tag.put("devices", list);
        var library = new ListTag();
        storedLibrary.forEach(name -> library.add(StringTag.valueOf(name)));
        tag.put("library", library);
        var deleted = new ListTag();
        deletedNetworkLabels.forEach((controller, names) -> {
            // Controllers with no deletions left are skipped.
            if (names.isEmpty()) return;
            var record = new CompoundTag();
            record.putUUID("controller", controller);
            var labels = new ListTag();
            names.forEach(name -> labels.add(StringTag.valueOf(name)));
            record.put("labels", labels);
            deleted.add(record);
        });
        tag.put("deleted_network_labels", deleted);
        var readds = new ListTag();
        networkReadds.forEach((pos, names) -> names.forEach((name, controller) -> {
            // Re-add records are written only while the label is still at that position.
            if (!at(pos).contains(name)) return;
            var record = new CompoundTag();
            record.putLong("pos", pos.asLong());
            record.putString("label", name);
            record.putUUID("controller", controller);
            readds.add(record);
        }));
        tag.put("network_readds", readds);
        return tag;
    }

    /**
     * Trims the input and returns it, with empty input passing through for callers to handle.
     * Non-empty input must be at most 32 letters or digits from any script, spaces, underscores,
     * dots or hyphens. For example, "  Iron Ore " becomes "Iron Ore", while "a/b" throws.
     */
    public static String normalized(String label) {
        String value = label.trim();
        if (!value.isEmpty() && (value.length() > 32 || !value.matches("[\\p{L}\\p{N}_ .-]+"))) {
            throw new IllegalArgumentException("Use 1-32 letters, digits, spaces, _, . or -");
        }
        return value;
    }
}
