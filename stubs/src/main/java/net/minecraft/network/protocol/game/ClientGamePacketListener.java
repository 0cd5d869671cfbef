// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener (host type): only what the stand-ins call.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
