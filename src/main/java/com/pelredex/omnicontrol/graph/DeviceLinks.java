/*
 * Keeps per-level saved data with two maps keyed by device key: the owning controller position,
 * and a stored suppression intent tag. Keys are stored only when non-blank and at most 128
 * characters, on load as well as through the setters. Setters mark the data dirty only on a real
 * change, and intent tags are copied on the way in and out. owner() checks a stored link against
 * the live world before returning it.
 */
package com.pelredex.omnicontrol.graph;

import com.pelredex.omnicontrol.ControllerEntity;
import com.pelredex.omnicontrol.api.nodeworks.LocalNodeContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Controller-owned, persistent device identity. */
public final class DeviceLinks extends SavedData {
    /**
     * Maps each device key to its controller position, and positions are stored as immutable
     * copies.
     */
    private final Map<String, BlockPos> owners = new HashMap<>();
    private final Map<String, CompoundTag> suppressed = new HashMap<>();

    public static DeviceLinks get(ServerLevel level) {
        // Returns the level's shared instance saved under this name, creating an empty one if none
        // exists.
        return level.getDataStorage().computeIfAbsent(new Factory<>(DeviceLinks::new, DeviceLinks::load, null),
                "omnicontrol_device_links");
    }

    private static DeviceLinks load(CompoundTag tag, HolderLookup.Provider registries) {
        DeviceLinks data = new DeviceLinks();
        for (Tag raw : tag.getList("links", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) raw;
            String key = row.getString("key");
            // Rows with blank or over-long keys are dropped, which are the same limits the setters
            // apply, and a later duplicate key replaces an earlier one.
            if (!key.isBlank() && key.length() <= 128) data.owners.put(key, BlockPos.of(row.getLong("controller")));
        }
        for (Tag raw : tag.getList("suppressed", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) raw;
            String key = row.getString("key");
            // Empty intents are not loaded, which matches the setter, where an empty intent means
            // removal.
            if (!key.isBlank() && key.length() <= 128 && !row.getCompound("intent").isEmpty())
                data.suppressed.put(key, row.getCompound("intent").copy());
        }
        return data;
    }

    /** A copy of the stored suppression intent for the key, or an empty tag. */
    public CompoundTag suppression(String key) {
        CompoundTag intent = suppressed.get(key);
        return intent == null ? new CompoundTag() : intent.copy();
    }

    public void suppression(String key, CompoundTag intent) {
        if (key == null || key.isBlank() || key.length() > 128) return;
        // A null or empty intent clears the key, setting dirty only if something was removed, and
        // an equal intent is not rewritten.
        if (intent == null || intent.isEmpty()) {
            if (suppressed.remove(key) != null) setDirty();
        } else if (!intent.equals(suppressed.get(key))) {
            suppressed.put(key, intent.copy());
            setDirty();
        }
    }

    public void associate(String key, BlockPos controller) {
        if (key == null || key.isBlank() || key.length() > 128) return;
        // put returns the previous position, so associating the same controller again leaves the
        // data clean.
        BlockPos previous = owners.put(key, controller.immutable());
        if (!controller.equals(previous)) setDirty();
    }

    public void forget(String key) {
        if (owners.remove(key) != null) setDirty();
    }

    /** The stored controller position for the key, without checking that it is live. */
    public Optional<BlockPos> ownerKey(String key) { return Optional.ofNullable(owners.get(key)); }

    /**
     * The controller owning the endpoint's device, only if that controller is loaded and
     * still has a system device group for the device key.
     */
    public Optional<BlockPos> owner(ServerLevel level, BlockPos endpoint) {
        if (!(level.getBlockEntity(endpoint) instanceof LocalNodeContext context))
            return Optional.empty();
        LocalNodeContext.View view = context.localNodeView();
        if (view == null) return Optional.empty();
        BlockPos owner = owners.get(view.key());
        // The stored owner is rejected if its chunk is not loaded or the block entity there is no
        // longer a ControllerEntity.
        if (owner == null || !level.hasChunkAt(owner)
                || !(level.getBlockEntity(owner) instanceof ControllerEntity controller)) return Optional.empty();
        // The controller must still hold a system-device group whose deviceKey equals this key; if
        // it does not, no owner is reported, though the stale link stays in the map.
        if (controller.program.groups.stream().noneMatch(group -> group.systemDevice && view.key().equals(group.deviceKey)))
            return Optional.empty();
        return Optional.of(owner);
    }

    /** Whether the endpoint's live owner is the given controller position. */
    public boolean matches(ServerLevel level, BlockPos controller, BlockPos endpoint) {
        // With no live owner the Optional is empty, so this returns false.
        return owner(level, endpoint).filter(controller::equals).isPresent();
    }

    /**
     * Writes each map as a list of rows holding a key, which is the layout load reads back.
     */
    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag links = new ListTag();
        owners.forEach((key, controller) -> {
            CompoundTag row = new CompoundTag();
            row.putString("key", key);
            row.putLong("controller", controller.asLong());
            links.add(row);
        });
        tag.put("links", links);
        ListTag intents = new ListTag();
        suppressed.forEach((key, intent) -> {
            CompoundTag row = new CompoundTag();
            row.putString("key", key);
            row.put("intent", intent.copy());
            intents.add(row);
        });
        tag.put("suppressed", intents);
        return tag;
    }
}
