// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape (host type): only what OmniControl calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape as the boxes it is made of (block-local coordinates, 0..1). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    /** The box around all parts; throws on an empty shape, like the game. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB all = boxes.getFirst();
        for (AABB b : boxes) all = all.minmax(b);
        return all;
    }

    /** The same space; boxes wholly inside another box are dropped. */
    public VoxelShape optimize() {
        List<AABB> kept = new java.util.ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            AABB b = boxes.get(i);
            boolean covered = false;
            for (int j = 0; j < boxes.size() && !covered; j++) {
                AABB o = boxes.get(j);
                if (i != j && o.minX <= b.minX && o.minY <= b.minY && o.minZ <= b.minZ && o.maxX >= b.maxX && o.maxY >= b.maxY && o.maxZ >= b.maxZ
                        && (!o.equals(b) || j < i)) covered = true;
            }
            if (!covered) kept.add(b);
        }
        return new VoxelShape(kept);
    }

    @Override public String toString() { return "VoxelShape" + boxes; }
}
