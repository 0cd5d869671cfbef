// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted after the server stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
