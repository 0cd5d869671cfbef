// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType (host type): only what OmniControl calls.
package net.minecraft.world.inventory;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    /**
     * requiredFeatures is dropped in this stub; the game keeps it for the menu type's feature
     * check.
     */
    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) { this.constructor = constructor; }

    /** NeoForge's IMenuTypeExtension.create: a menu with extra open data goes through its IContainerFactory. */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        if (constructor instanceof IContainerFactory<T> factory) return factory.create(containerId, inventory, extraData);
        return constructor.create(containerId, inventory);
    }

    @Override public String toString() {
        var id = BuiltInRegistries.MENU.getKey(this);
        return "MenuType{" + id + "}";
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
