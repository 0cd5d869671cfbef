// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterMenuScreensEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;

/** Mod bus: ties each menu type to the screen that opens for it (MenuScreens). */
public class RegisterMenuScreensEvent extends Event {
    public RegisterMenuScreensEvent() {
    }

    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> menuType, MenuScreens.ScreenConstructor<M, U> screenConstructor) {
        MenuScreens.register(menuType, screenConstructor);
    }
}
