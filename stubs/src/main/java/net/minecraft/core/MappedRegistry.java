// Stand-in for Minecraft's net.minecraft.core.MappedRegistry (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Ids to entries and back, in registration order, plus tags. Every instance is findable by key (BuiltInRegistries.byKey). */
public class MappedRegistry<T> implements Registry<T> {
    /**
     * Every registry adds itself here on construction, and one built later with the same key
     * replaces the earlier entry; the game keeps no such global map.
     */
    static final Map<ResourceKey<?>, MappedRegistry<?>> ALL = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
        ALL.put(key, this);
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Host: adds an entry. */
    public synchronized Holder.Reference<T> register(ResourceLocation id, T value) {
        // Nothing in this stub sets frozen, so this check never fires; the game freezes its
        // built-in registries after startup, and registering into them then throws.
        if (frozen) throw new IllegalStateException("Registry is already frozen (trying to add key " + id + ")");
        if (byLocation.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        byLocation.put(id, value);
        byValue.put(value, id);
        toId.put(value, byId.size());
        byId.add(value);
        return createIntrusiveHolder(value);
    }

    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) { return register(entryKey.location(), value); }

    /** The holder an entry keeps for itself (Item.builtInRegistryHolder() and the like); bound once registered. */
    public synchronized Holder.Reference<T> createIntrusiveHolder(T value) {
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(this, v));
    }

    /** Host: binds the data packs' tags (replacing those bound before), as a server's tag reload does. */
    public synchronized void bindTags(Map<TagKey<T>, List<Holder<T>>> tagMap) {
        tags.clear();
        tagMap.forEach((tag, holders) -> tags.put(tag, holders.stream().map(Holder::value).collect(Collectors.toCollection(LinkedHashSet::new))));
    }

    synchronized boolean isInTag(TagKey<T> tag, T value) {
        Set<T> set = tags.get(tag);
        return set != null && set.contains(value);
    }

    synchronized Stream<TagKey<T>> tagsOf(T value) {
        return tags.entrySet().stream().filter(e -> e.getValue().contains(value)).map(Map.Entry::getKey).toList().stream();
    }

    ResourceLocation getKeyOrNull(T value) { return byValue.get(value); }

    @Override public ResourceLocation getKey(T value) { return byValue.get(value); }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id));
    }

    @Override public T get(ResourceLocation id) { return id == null ? null : byLocation.get(id); }

    @Override public T get(ResourceKey<T> entryKey) { return entryKey == null ? null : get(entryKey.location()); }

    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }

    /**
     * Builds a snapshot that later registrations do not change; the game returns a live
     * unmodifiable view of its entries.
     */
    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byLocation.entrySet().stream()
                .map(e -> (Map.Entry<ResourceKey<T>, T>) new AbstractMap.SimpleImmutableEntry<>(ResourceKey.create(key, e.getKey()), e.getValue()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override public Stream<T> stream() { return List.copyOf(byId).stream(); }

    @Override public Iterator<T> iterator() { return List.copyOf(byId).iterator(); }

    @Override public int getId(T value) { return toId.getOrDefault(value, -1); }

    @Override public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

    @Override public int size() { return byId.size(); }

    @Override public synchronized Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        Set<T> set = tags.get(tag);
        if (set == null) return Optional.empty();
        List<Holder<T>> holdersOf = new ArrayList<>();
        for (T value : set) holdersOf.add(createIntrusiveHolder(value));
        return Optional.of(new HolderSet.Named<>(tag, holdersOf));
    }

    @Override public synchronized Stream<TagKey<T>> getTagNames() { return List.copyOf(tags.keySet()).stream(); }

    @Override public Holder<T> wrapAsHolder(T value) {
        return byValue.containsKey(value) ? createIntrusiveHolder(value) : Holder.direct(value);
    }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        T value = byLocation.get(id);
        return value == null ? Optional.empty() : Optional.of(createIntrusiveHolder(value));
    }

    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k.location()); }
        };
    }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
