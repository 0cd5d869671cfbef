// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartingEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server's levels exist, before the first tick. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) { super(server); }
}
