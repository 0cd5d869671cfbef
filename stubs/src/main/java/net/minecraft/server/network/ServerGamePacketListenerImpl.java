// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (host type): only what OmniControl calls.
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server side of a player's connection; here only what acts on the player directly. */
public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    public MinecraftServer server() { return server; }

    /** Moves the player to the position with the given yaw and pitch. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }
}
