// Stand-in for Minecraft's net.minecraft.world.level.LevelReader (host type): only what OmniControl calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean hasChunk(int chunkX, int chunkZ);

    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
}
