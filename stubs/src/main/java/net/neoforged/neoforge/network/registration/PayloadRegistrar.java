// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar (host type): only what OmniControl calls.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records payload types, their codecs and handlers in NetworkRegistry. */
public class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) { this.version = version; }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Handlers are later called on the sending thread, whereas NeoForge by default runs play
        // handlers on the receiving side's main thread.
        NetworkRegistry.register(type, codec, version, handler, null);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, version, null, handler);
        return this;
    }
}
