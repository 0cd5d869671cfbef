// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (host type): only what OmniControl calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** The integrated server: its world folder, levels and players. */
public class MinecraftServer {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    /** Host: a server whose world is saved under worldPath. */
    public MinecraftServer(Path worldPath) { this.worldPath = worldPath; }

    /** Host: called by the ServerLevel constructor. */
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public PlayerList getPlayerList() { return playerList; }

    /** One server tick: every level ticks (the host posts the tick events around it). */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
    }
}
