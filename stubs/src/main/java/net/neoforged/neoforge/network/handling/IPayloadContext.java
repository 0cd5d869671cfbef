// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext (host type): only what OmniControl calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The server player for payloads sent to the server; the client's player for payloads sent to the client. */
    Player player();

    /** Runs the task on the receiving side's main thread (at once here) and returns the completed future. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
