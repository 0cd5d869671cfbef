// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (host type): only what OmniControl calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/** The client's own player in the client level. */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    protected final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile gameProfile) {
        super(level, BlockPos.ZERO, 0f, gameProfile);
        this.minecraft = minecraft;
    }

    /** Tells the server the open container closed, then closes it on the client. */
    @Override
    public void closeContainer() {
        if (minecraft.gameMode.server != null) minecraft.gameMode.server.handleContainerClose(containerMenu.containerId);
        clientSideCloseContainer();
    }

    /** The client menu goes back to the inventory; closing the screen lets it run the menu's removed(). */
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        minecraft.setScreen(null);
    }
}
