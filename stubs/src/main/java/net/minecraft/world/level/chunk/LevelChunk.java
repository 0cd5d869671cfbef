// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk (host type): only what OmniControl calls.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A 16-wide column of a level: a view on the level's blocks and block entities inside it. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    private boolean inside(BlockPos pos) { return pos.getX() >> 4 == chunkPos.x && pos.getZ() >> 4 == chunkPos.z; }

    @Override public BlockState getBlockState(BlockPos pos) {
        if (!inside(pos)) throw new IllegalArgumentException(pos + " is not in chunk " + chunkPos);
        return level.getBlockState(pos);
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return inside(pos) ? level.getBlockEntity(pos) : null; }

    /** The block entities in this chunk, by position (a snapshot). */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(level.blockEntitiesIn(chunkPos));
    }
}
