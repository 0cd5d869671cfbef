// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos (host type): only what OmniControl calls.
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(long packed) { this((int) packed, (int) (packed >>> 32)); }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public long toLong() { return asLong(x, z); }

    @Override public boolean equals(Object o) { return this == o || o instanceof ChunkPos c && c.x == x && c.z == z; }
    /**
     * Hash values differ from Minecraft's ChunkPos, which mixes x and z differently.
     */
    @Override public int hashCode() { return Long.hashCode(toLong()); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
