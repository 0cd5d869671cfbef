// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once per registry; DeferredRegisters for that registry add their entries. */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    /** Host: the event for a registry found by its key (BuiltInRegistries.byKey). */
    public static RegisterEvent forKey(ResourceKey<? extends Registry<?>> registryKey) {
        Registry<?> registry = BuiltInRegistries.byKey(registryKey);
        if (registry == null) throw new IllegalArgumentException("No registry " + registryKey.location());
        return new RegisterEvent(registryKey, registry);
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    public Registry<?> getRegistry() { return registry; }
}
