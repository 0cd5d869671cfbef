// Stand-in for Minecraft's net.minecraft.network.protocol.common.custom.CustomPacketPayload (host type): only what OmniControl calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** A mod's own network message; its type names the channel. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
