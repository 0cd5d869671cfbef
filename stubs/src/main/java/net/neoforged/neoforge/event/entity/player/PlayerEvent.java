// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/** Events about a player, posted on NeoForge.EVENT_BUS. */
public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(Player player) { this.player = player; }

    public Player getEntity() { return player; }

    /** Posted when a player leaves the server. */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }
}
