// Stand-in for Minecraft's net.minecraft.core.Vec3i (host type): only what OmniControl calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    protected int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override public int compareTo(Vec3i o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override public int hashCode() { return (y + z * 31) * 31 + x; }

    public String toShortString() { return x + ", " + y + ", " + z; }

    /**
     * Gives [1, 2, 3]; the game's prints BlockPos{x=1, y=2, z=3} for a block position.
     */
    @Override public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }
}
