// Stand-in for Minecraft's net.minecraft.network.PacketListener (host type): only what the stand-ins call.
package net.minecraft.network;

public interface PacketListener {
}
