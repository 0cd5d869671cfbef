// Stand-in for Minecraft's net.minecraft.core.DefaultedMappedRegistry (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry whose missing ids give the default entry (minecraft:air for blocks and items). */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override public ResourceLocation getDefaultKey() { return defaultKey; }

    @Override public T get(ResourceLocation id) {
        T value = super.get(id);
        return value != null ? value : super.get(defaultKey);
    }

    @Override public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }

    @Override public T byId(int id) {
        T value = super.byId(id);
        return value != null ? value : super.get(defaultKey);
    }
}
