// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens (host type): only what OmniControl calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The screen constructor registered for each menu type (RegisterMenuScreensEvent fills it). */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null)
            throw new IllegalStateException("Duplicate attempt to register a screen for the menu type " + type);
    }

    /**
     * Host link for a menu the server opened: builds the client's copy of the menu from the same
     * extra data, makes it the client player's container menu, opens the registered screen on it and
     * returns the client menu; null when there is no client player.
     */
    public static AbstractContainerMenu open(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extra) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) return null;
        Inventory inventory = minecraft.player.getInventory();
        AbstractContainerMenu menu = type.create(containerId, inventory, extra);
        minecraft.player.containerMenu = menu;
        create(type, menu, minecraft, inventory, title);
        return menu;
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractContainerMenu> void create(MenuType<?> type, T menu, Minecraft minecraft,
                                                                 Inventory inventory, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor != null) minecraft.setScreen(constructor.create(menu, inventory, title));
    }

    /** U's bound here is Screen alone (register keeps Screen & MenuAccess), so javac can infer U from a plain lambda. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
