// Stand-in for Minecraft's net.minecraft.core.RegistryAccess (host type): only what OmniControl and the stand-ins call.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** level.registryAccess(): the game's registries, for saving and loading. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** Every registry made in this game (the built-in ones and any MappedRegistry created since). */
    RegistryAccess BUILTIN = new RegistryAccess() {
        @SuppressWarnings("unchecked")
        @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registryByKey(key));
        }
    };

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    static Registry<?> registryByKey(ResourceKey<?> key) {
        BuiltInRegistries.BLOCK.key(); // makes sure the built-in registries exist
        return MappedRegistry.ALL.get(key);
    }
}
