// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (host type): only what OmniControl calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** The players on the server. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Host (the game's name, without the connection): the player joins the server and its level. */
    public void placeNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        player.serverLevel().addNewPlayer(player);
    }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }
}
