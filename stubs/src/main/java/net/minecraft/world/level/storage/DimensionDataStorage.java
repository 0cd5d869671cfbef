// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage (host type): only what OmniControl calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data by name. save() writes every dirty entry's tag to the store (an in-memory "data folder");
 * computeIfAbsent reads an entry from the store when it is not loaded yet.
 */
public class DimensionDataStorage {
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> stored;

    public DimensionDataStorage(HolderLookup.Provider registries) { this(registries, new HashMap<>()); }

    /** Host: a storage reading and writing the given tags (the same map can back a reloaded world). */
    public DimensionDataStorage(HolderLookup.Provider registries, Map<String, CompoundTag> stored) {
        this.registries = registries;
        this.stored = stored;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data != null) return data;
        data = factory.constructor().get();
        set(name, data);
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && stored.containsKey(name)) {
            data = factory.deserializer().apply(stored.get(name).getCompound("data").copy(), registries);
            if (data != null) cache.put(name, data);
        }
        return (T) data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry as {"data": ...} and clears its dirty flag. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) continue;
            CompoundTag file = new CompoundTag();
            file.put("data", data.save(new CompoundTag(), registries));
            stored.put(entry.getKey(), file);
            data.setDirty(false);
        }
    }
}
