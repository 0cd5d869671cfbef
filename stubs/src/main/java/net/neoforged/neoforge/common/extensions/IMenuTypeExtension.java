// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IMenuTypeExtension (host type): only what OmniControl calls.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

public interface IMenuTypeExtension<T> {
    /** A menu type whose client side menu is built from the extra data the server sent (MenuType.create(id, inv, buf)). */
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory, FeatureFlags.DEFAULT_FLAGS);
    }
}
