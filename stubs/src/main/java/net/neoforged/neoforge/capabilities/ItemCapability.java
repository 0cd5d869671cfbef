// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.ItemCapability (host type): only what OmniControl calls.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A capability of item stacks; its lookup table maps items to the provider RegisterCapabilitiesEvent gave. */
public final class ItemCapability<T, C> {
    private final ResourceLocation name;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new ConcurrentHashMap<>();

    private ItemCapability(ResourceLocation name) {
        this.name = name;
    }

    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return new ItemCapability<>(name);
    }

    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        if (providers.putIfAbsent(item, provider) != null)
            throw new IllegalArgumentException("Duplicate " + name + " provider for " + item);
    }

    @Override public String toString() { return "ItemCapability[" + name + "]"; }
}
