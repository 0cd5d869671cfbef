// Stand-in for NeoForge's net.neoforged.neoforge.network.IContainerFactory (host type): only what OmniControl calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** A menu constructor that also gets the extra data the server wrote when it opened the menu. */
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int windowId, Inventory inv, RegistryFriendlyByteBuf data);

    @Override default T create(int windowId, Inventory inv) { return create(windowId, inv, null); }
}
