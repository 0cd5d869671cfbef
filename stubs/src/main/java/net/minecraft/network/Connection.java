// Stand-in for Minecraft's net.minecraft.network.Connection (host type): only what OmniControl calls.
package net.minecraft.network;

/** The integrated game has no socket: a connection is only passed along to BlockEntity.onDataPacket. */
public class Connection {
    public Connection() {}
}
