// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess (host type): only what OmniControl calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) { this.chunkPos = chunkPos; }

    public ChunkPos getPos() { return chunkPos; }
}
