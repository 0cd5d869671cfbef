// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (host type): only what OmniControl calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** The server's level of one dimension: runs block ticks and block-entity tickers, holds the saved data. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;

    /** Host: creates the level and adds it to the server. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(registryAccess());
        server.addLevel(this);
    }

    @Override public MinecraftServer getServer() { return server; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof ServerPlayer player) players.add(player);
        return players;
    }

    /** Host (the game's name): a joining player enters this level. */
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    /** One game tick: time advances, due scheduled block ticks run, then block entities tick. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        runScheduledTicks((pos, state) -> state.tick(this, pos, random));
        tickBlockEntities();
    }

    /** Particles are not drawn; returns how many players within 32 blocks would have been sent them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                        double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer player : players()) if (sendParticles(player, type, false, x, y, z, count, xDist, yDist, zDist, speed)) sent++;
        return sent;
    }

    /** Particles are not drawn; true when the player is in range (32 blocks, 512 with longDistance) and would get them. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance, double x, double y, double z,
                                                            int count, double xDist, double yDist, double zDist, double speed) {
        if (player.level() != this) return false;
        double range = longDistance ? 512.0 : 32.0;
        return player.distanceToSqr(x, y, z) < range * range;
    }

    @Override public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}
