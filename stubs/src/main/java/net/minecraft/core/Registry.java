// Stand-in for Minecraft's net.minecraft.core.Registry (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends IdMap<T> {
    ResourceKey<? extends Registry<T>> key();

    /** The entry's id, or null when it is not registered (defaulted registries give their default id). */
    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    /** The entry, or null when missing (defaulted registries give their default entry). */
    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    default Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(containsKey(id) ? get(id) : null); }

    boolean containsKey(ResourceLocation id);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Stream<T> stream();

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    Stream<TagKey<T>> getTagNames();

    Holder<T> wrapAsHolder(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    HolderLookup.RegistryLookup<T> asLookup();

    /** Registers into a MappedRegistry; throws when the registry is frozen or the id is taken. */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.location(), value);
    }
}
