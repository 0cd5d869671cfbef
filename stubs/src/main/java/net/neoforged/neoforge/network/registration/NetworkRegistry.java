// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry (host type): only what OmniControl calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Host table of the payload types the mod registered (codec, version, server and client handler) and the
 * integrated game's one connection: every payload sent is encoded with its codec, decoded again and handed to
 * the other side's handler.
 */
public final class NetworkRegistry {
    /** Host: the player whose client is connected (set by the launcher); payloads to other players are dropped after encoding. */
    public static volatile ServerPlayer serverPlayer;
    /** Host: the client's own player (Minecraft.getInstance().player), set by the launcher. */
    public static volatile Supplier<? extends Player> clientPlayer = () -> null;

    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {}

    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, String version,
            IPayloadHandler<T> serverHandler, IPayloadHandler<T> clientHandler) {}

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, String version,
            IPayloadHandler<T> serverHandler, IPayloadHandler<T> clientHandler) {
        if (PAYLOADS.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is already registered");
        PAYLOADS.put(type.id(), new Entry<>(type, codec, version, serverHandler, clientHandler));
    }

    /** Host: the registered payload types, in registration order. */
    public static synchronized Map<ResourceLocation, Entry<?>> payloads() { return Map.copyOf(PAYLOADS); }

    /** Client to server: handled with the connected server player as context. */
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer player = serverPlayer;
        if (player == null) throw new IllegalStateException("No server connection");
        deliver(payload, player, true, player);
    }

    /** Server to the client of that player. */
    public static void sendToPlayer(ServerPlayer target, CustomPacketPayload payload) {
        boolean connected = target != null && target == serverPlayer;
        deliver(payload, target, false, connected ? clientPlayer.get() : null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, ServerPlayer encoder, boolean toServer, Player receiver) {
        Entry<T> entry;
        synchronized (NetworkRegistry.class) { entry = (Entry<T>) PAYLOADS.get(payload.type().id()); }
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        IPayloadHandler<T> handler = toServer ? entry.serverHandler() : entry.clientHandler();
        if (handler == null)
            throw new IllegalStateException("Payload " + payload.type().id() + " cannot be sent to the " + (toServer ? "server" : "client"));
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec();
        ByteBuf raw = Unpooled.buffer();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(raw, encoder.level().registryAccess());
        try {
            codec.encode(buf, (T) payload);
            T decoded = codec.decode(buf);
            if (raw.readableBytes() > 0)
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + raw.readableBytes() + " bytes unread");
            if (receiver == null) return;
            handler.handle(decoded, new Context(receiver, toServer ? SERVER_WORK : CLIENT_WORK));
        } finally {
            raw.release();
        }
    }

    /** Work the handlers hand to the server's and the client's main thread: each side runs it at the start of its next tick. */
    private static final Queue<Runnable> SERVER_WORK = new ConcurrentLinkedQueue<>(), CLIENT_WORK = new ConcurrentLinkedQueue<>();

    /** Host: runs the queued work of one side, including work queued while it runs. */
    public static void runQueuedWork(boolean server) {
        Queue<Runnable> queue = server ? SERVER_WORK : CLIENT_WORK;
        for (Runnable task; (task = queue.poll()) != null; ) task.run();
    }

    private record Context(Player player, Queue<Runnable> work) implements IPayloadContext {
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
            return CompletableFuture.runAsync(task, work::add);
        }
    }
}
