// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode (host type): only what OmniControl calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

/**
 * Applies a container click to the client's menu at once (as the game predicts it) and hands the
 * same click to the server through the host link {@link #server}.
 */
public class MultiPlayerGameMode {
    /** Host link to the integrated server: what the game sends as container click / close packets. */
    public interface ServerLink {
        void handleContainerClick(int containerId, int slotId, int button, ClickType clickType);

        void handleContainerClose(int containerId);
    }

    public ServerLink server;

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || containerId != menu.containerId) return;
        menu.clicked(slotId, mouseButton, clickType, player);
        if (server != null) server.handleContainerClick(containerId, slotId, mouseButton, clickType);
    }
}
