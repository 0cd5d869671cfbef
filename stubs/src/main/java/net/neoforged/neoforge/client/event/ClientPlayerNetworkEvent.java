// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus when the client's player joins or leaves a server. */
public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    /** The client's player leaves the world (GameLauncher.stop). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {
        }
    }
}
