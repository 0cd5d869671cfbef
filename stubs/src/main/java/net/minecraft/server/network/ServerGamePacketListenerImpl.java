// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (host type): only what OmniControl calls.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** The server side of a player's connection; here only what acts on the player directly. */
public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Moves the player to the position with the given yaw and pitch. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }
}
