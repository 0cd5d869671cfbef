// Stand-in for Minecraft's net.minecraft.network.protocol.Packet (host type): only what OmniControl and the stand-ins call.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message for a listener of type T (the integrated game hands packets over without bytes). */
public interface Packet<T extends PacketListener> {
}
