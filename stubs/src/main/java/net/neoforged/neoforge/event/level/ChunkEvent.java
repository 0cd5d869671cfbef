// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ChunkEvent (host type): only what OmniControl calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.Event;

public abstract class ChunkEvent extends Event {
    private final LevelChunk chunk;
    private final Level level;

    protected ChunkEvent(LevelChunk chunk, Level level) {
        this.chunk = chunk;
        this.level = level;
    }

    public LevelChunk getChunk() { return chunk; }

    public Level getLevel() { return level; }

    /** Posted when a chunk is loaded into a level. */
    public static class Load extends ChunkEvent {
        public Load(LevelChunk chunk, Level level) {
            super(chunk, level);
        }
    }
}
