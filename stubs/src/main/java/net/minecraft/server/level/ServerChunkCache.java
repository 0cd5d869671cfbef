// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache (host type): only what OmniControl calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** The chunk if it is loaded, else null (never loads it). */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return level.getChunkNow(chunkX, chunkZ); }
}
