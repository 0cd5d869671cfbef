// Stand-in for Minecraft's net.minecraft.core.Direction (host type): only what OmniControl calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
    UP(0, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
    NORTH(3, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
    SOUTH(2, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
    WEST(5, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
    EAST(4, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

    private final int oppositeIndex;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int oppositeIndex, String name, AxisDirection axisDirection, Axis axis, int sx, int sy, int sz) {
        this.oppositeIndex = oppositeIndex; this.name = name;
        this.axisDirection = axisDirection; this.axis = axis; this.normal = new Vec3i(sx, sy, sz);
    }

    public Direction getOpposite() { return values()[oppositeIndex]; }
    public Axis getAxis() { return axis; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }
    @Override public String toString() { return name; }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    /** Null when no direction has that name, like the game. */
    public static Direction byName(String name) {
        if (name == null) return null;
        // The argument is lowercased before it is compared, so "UP" finds UP in this stub, while
        // the game's byName matches the serialized name exactly and gives null for "UP".
        for (Direction d : values()) if (d.name.equals(name.toLowerCase(Locale.ROOT))) return d;
        return null;
    }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        private final String name;
        Axis(String name) { this.name = name; }

        public String getName() { return name; }
        @Override public String getSerializedName() { return name; }
        @Override public boolean test(Direction d) { return d != null && d.getAxis() == this; }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }
        @Override public String toString() { return name; }
    }

    public enum AxisDirection {
        POSITIVE, NEGATIVE
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST), VERTICAL(UP, DOWN);

        private final List<Direction> faces;
        Plane(Direction... faces) { this.faces = List.of(faces); }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
        @Override public boolean test(Direction d) { return d != null && faces.contains(d); }
        public java.util.stream.Stream<Direction> stream() { return faces.stream(); }
    }
}
