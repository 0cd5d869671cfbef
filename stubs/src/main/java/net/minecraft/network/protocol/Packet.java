// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (host type): only what OmniControl and the stand-ins call.
package net.minecraft.network.protocol;

/** A message between server and client (the integrated game hands packets over without bytes). */
public interface Packet {
}
