/*
 * Builds cable render meshes and collision shapes from 6-bit face masks indexed by
 * Direction.ordinal(). build turns a ConduitSegment into coloured boxes and channel bands: a hub
 * cube unless the run is straight, an arm per connected face, sockets on device faces, a seam
 * collar on straight runs, then jacket tinting. shape builds a coarser collision shape for each
 * physical/device mask pair and caches it. Coordinates are block fractions from 0 to 1, scaled by
 * 16 only when handed to Block.box.
 */
package com.pelredex.omnicontrol;

import com.pelredex.omnicontrol.network.CableColor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Geometry of rubber-jacketed cables: render mesh boxes, channel bands and
 * cached collision shapes.
 */
public final class RubberCableGeometry {
    /**
     * In the collision shape for straight runs, HALF is the hub half-size: 0.5 − 0.16875 = 0.33125
     * = 5.3/16, matching the arm cross-section, so the hub adds no bulge.
     */
    public static final float HALF = 0.16875F;
    /**
     * Rail thickness, 1.25/16 of a block.
     */
    public static final float EDGE = 0.078125F;
    public static final float BAND_MIN = 0.409375F;
    public static final float BAND_MAX = 0.590625F;
    /**
     * These four exact ARGB values act as markers for build's tint pass; boxes in any other colour
     * (face plate, channel pips) keep their colour. They must stay distinct from each other.
     */
    public static final int BODY = 0xFF151719;
    public static final int RAIL = 0xFF111315;
    public static final int CORE = 0xFF101214;
    public static final int TRIM = 0xFF1B1E21;

    private RubberCableGeometry() {}

    /** An axis-aligned element of the cable volume with its ARGB color. */
    public record Box(float x0, float y0, float z0, float x1, float y1, float z1, int color) {}

    /** A channel band along one exterior side of a cable run. */
    public record Band(int runAxis, int normalAxis, int sign, float start, float end, int channels) {}

    public record Mesh(List<Box> boxes, List<Band> bands) {}

    /**
     * 64 × 64 = 4096 slots, indexed by physical | devices << 6; entries are written only inside
     * the synchronized shape method.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[64 * 64];

    /**
     * Maps a direction's axis to the x/y/z index (0, 1, 2) used by box's coordinate arrays.
     */
    public static int axis(Direction d) {
        return d.getAxis() == Direction.Axis.X ? 0 : d.getAxis() == Direction.Axis.Y ? 1 : 2;
    }

    private static int sign(Direction d) { return d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1; }

    /**
     * True only when exactly two arms are set and they are opposite. For example, DOWN|UP (bits 0
     * and 1) gives true, while DOWN|NORTH gives false: the loop stops at DOWN and finds UP unset.
     */
    public static boolean straight(int arms) {
        if (Integer.bitCount(arms & 63) != 2) return false;
        for (var d : Direction.values()) if ((arms & 1 << d.ordinal()) != 0) return (arms & 1 << d.getOpposite().ordinal()) != 0;
        return false;
    }

    public static Mesh build(ConduitSegment segment) {
        var boxes = new ArrayList<Box>();
        var bands = new ArrayList<Band>();
        // Device faces count as arms even if they have no physical link.
        int arms = (segment.physicalMask() | segment.deviceMask()) & 63;
        boolean straight = straight(arms);
        // A straight run has no hub, so both arms meet exactly at 0.5; otherwise a 0.2 half-size
        // cube joins them.
        float hub = straight ? 0.0F : 0.2F;
        if (!straight) {
            boxes.add(new Box(0.5F - hub, 0.5F - hub, 0.5F - hub, 0.5F + hub, 0.5F + hub, 0.5F + hub, BODY));
        }

        for (var face : Direction.values()) {
            if ((arms & 1 << face.ordinal()) == 0) continue;
            int a = axis(face), s = sign(face);
            boolean device = (segment.deviceMask() & 1 << face.ordinal()) != 0;
            // Arms run from the block edge to the hub face. A device face stops 0.1125 (1.8/16)
            // short of the edge to leave room for the socket; for example, a device on EAST with
            // hub 0.2 spans 0.7 to 0.8875.
            float start = s < 0 ? (device ? 0.1125F : 0.0F) : 0.5F + hub;
            float end = s < 0 ? 0.5F - hub : (device ? 0.8875F : 1.0F);
            // Only the low 8 bits are kept as channel flags.
            run(boxes, bands, a, start, end, (segment.routeMask(face) | segment.attachmentMask(face)) & 255);
            if (device) socket(boxes, bands, face, segment.attachmentMask(face) & 255);
        }

        if (straight) {
            // The collar is added once, on the axis of the first set arm; in a straight run both
            // arms share that axis.
            for (var d : Direction.values()) if ((arms & 1 << d.ordinal()) != 0) {
                // Seam collar around the middle of a straight run.
                ring(boxes, axis(d), 7.7F / 16.0F, 8.3F / 16.0F, 0.17625F, 0.0175F, BODY);
                break;
            }
        }

        // A BLACK jacket keeps the original colours. Otherwise each marker colour becomes the
        // jacket RGB scaled per channel, clamped to 255, with full alpha. For example, jacket
        // 0x808080 on a RAIL box gives 128 × 0.82 → 104 per channel, and a TRIM factor of 1.05 on
        // 250 clamps to 255.
        if (segment.jacket() != CableJacket.BLACK) {
            int rgb = segment.jacket().rgb;
            for (int i = 0; i < boxes.size(); i++) {
                var b = boxes.get(i);
                int old = b.color;
                float factor = old == RAIL ? 0.82F : old == CORE ? 0.62F : old == TRIM ? 1.05F : 1.0F;
                int color = old == BODY || old == RAIL || old == CORE || old == TRIM ? 0xFF000000
                    | Math.min(255, (int)(((rgb >> 16) & 255) * factor)) << 16
                    | Math.min(255, (int)(((rgb >> 8) & 255) * factor)) << 8
                    | Math.min(255, (int)((rgb & 255) * factor)) : old;
                boxes.set(i, new Box(b.x0, b.y0, b.z0, b.x1, b.y1, b.z1, color));
            }
        }
        return new Mesh(List.copyOf(boxes), List.copyOf(bands));
    }

    // A perpendicular box's local y/z axes are the two world axes not run by the box.
    private static void box(List<Box> out, int axis, float start, float end, float a0, float a1, float b0, float b1, int color) {
        // Empty or inverted ranges are silently dropped rather than producing degenerate boxes.
        if (start >= end || a0 >= a1 || b0 >= b1) return;
        float[] lo = new float[3], hi = new float[3];
        lo[axis] = start; hi[axis] = end;
        // The a and b ranges fill the remaining axes in ascending order: for a Y run, a sets x and
        // b sets z; for an X run, a sets y and b sets z.
        int n = 0; for (int k = 0; k < 3; k++) if (k != axis) { lo[k] = n == 0 ? a0 : b0; hi[k] = n++ == 0 ? a1 : b1; }
        out.add(new Box(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2], color));
    }

    private static void run(List<Box> out, List<Band> bands, int axis, float start, float end, int channels) {
        // The arm cross-section spans 5.3/16 to 10.7/16. The core is inset 0.01625 inside it, and
        // the rails are four EDGE-wide squares in its corners.
        float l = 5.3F / 16.0F, r = 10.7F / 16.0F;
        // Inner core inside the four corner rails.
        box(out, axis, start, end, l + 0.01625F, r - 0.01625F, l + 0.01625F, r - 0.01625F, CORE);
        for (float a : new float[]{l, r - EDGE}) for (float b : new float[]{l, r - EDGE})
            box(out, axis, start, end, a, a + EDGE, b, b + EDGE, RAIL);

        // Each run emits four bands, one on each face of its square cross-section, all carrying
        // the same channel bits.
        for (int normal = 0; normal < 3; normal++) if (normal != axis) {
            // One band on each side of every axis perpendicular to the run.
            for (int sign : new int[]{-1, 1}) bands.add(new Band(axis, normal, sign, start, end, channels));
        }
    }

    /**
     * Builds a square frame of outer half-width half with walls of the given thickness. The last
     * two boxes are shortened by thickness on the first cross axis so the corners are not covered
     * twice.
     */
    private static void ring(List<Box> out, int axis, float start, float end, float half, float thickness, int color) {
        float l = 0.5F - half, r = 0.5F + half;
        box(out, axis, start, end, l, l + thickness, l, r, color);
        box(out, axis, start, end, r - thickness, r, l, r, color);
        box(out, axis, start, end, l + thickness, r - thickness, l, l + thickness, color);
        box(out, axis, start, end, l + thickness, r - thickness, r - thickness, r, color);
    }

    private static void socket(List<Box> out, List<Band> bands, Direction face, int channels) {
        int a = axis(face), s = sign(face);
        float h = 0.215625F;
        // The socket is an outer RAIL ring, a TRIM ring flush with the block face, a near-black
        // face plate, then one pip per set channel.
        ring(out, a, s < 0 ? 0.65F / 16.0F : 14.2F / 16.0F,
            s < 0 ? 1.8F / 16.0F : 15.35F / 16.0F, h, 0.55F / 16.0F, RAIL);
        ring(out, a, s < 0 ? 0.0F : 15.35F / 16.0F, s < 0 ? 0.65F / 16.0F : 1.0F,
            h - 0.15F / 16.0F, 0.32F / 16.0F, TRIM);
        box(out, a, s < 0 ? 0.12F / 16.0F : 15.5F / 16.0F, s < 0 ? 0.5F / 16.0F : 15.88F / 16.0F,
            0.5F - h + 0.55F / 16.0F, 0.5F + h - 0.55F / 16.0F,
            0.5F - h + 0.55F / 16.0F, 0.5F + h - 0.55F / 16.0F, 0xFF050608);
        // CableColor must have at least eight values, since bit c indexes values()[c].
        for (int c = 0; c < 8; c++) if ((channels & 1 << c) != 0) {
            // With h = 0.215625, the step is (0.43125 − 0.10625) / 8 = 0.040625, so pip 0 starts
            // at 0.3375 (5.4/16) and pip 7 at 0.621875. Each pip is 0.28/16 wide.
            float x = 0.5F - h + 0.85F / 16.0F + c * ((h * 2.0F - 1.7F / 16.0F) / 8.0F);
            box(out, a, s < 0 ? 0.03F / 16.0F : 15.89F / 16.0F, s < 0 ? 0.11F / 16.0F : 15.97F / 16.0F,
                x, x + 0.28F / 16.0F, 7.05F / 16.0F, 8.95F / 16.0F, CableColor.values()[c].rgb);
        }
    }

    /**
     * Returns an orange frame slightly wider than the socket, lying just inside the given face.
     */
    public static List<Box> highlight(Direction face) {
        var out = new ArrayList<Box>();
        int s = sign(face);
        // Thin ring lying almost flush with the socket face.
        ring(out, axis(face), s < 0 ? 0.16F / 16.0F : 15.52F / 16.0F,
            s < 0 ? 0.48F / 16.0F : 15.84F / 16.0F, 0.2175F, 0.08F / 16.0F, 0xFFF29B38);
        return List.copyOf(out);
    }

    /** Approximate final model collision shape for every 6-bit physical/device mask pair. */
    public static synchronized VoxelShape shape(int physical, int devices) {
        // Masking keeps the key within 0 to 4095, so the cache index cannot overflow.
        physical &= 63; devices &= 63;
        int key = physical | devices << 6;
        if (SHAPES[key] != null) return SHAPES[key];
        int arms = physical | devices;
        boolean straight = straight(arms);
        // Unlike build, collision always includes a hub box, which straight runs shrink to the arm
        // size.
        float hub = straight ? HALF : 0.2F;
        var boxes = new ArrayList<Box>();
        boxes.add(new Box(0.5F - hub, 0.5F - hub, 0.5F - hub, 0.5F + hub, 0.5F + hub, 0.5F + hub, BODY));
        for (var face : Direction.values()) {
            if ((arms & 1 << face.ordinal()) == 0) continue;
            int a = axis(face), s = sign(face);
            // Every arm is a solid 5.3 to 10.7 square reaching the block edge; device faces add a
            // wider 4.55 to 11.45 collar, 1.8/16 deep at the face.
            box(boxes, a, s < 0 ? 0 : 0.5F, s < 0 ? 0.5F : 1, 5.3F / 16.0F, 10.7F / 16.0F, 5.3F / 16.0F, 10.7F / 16.0F, BODY);
            if ((devices & 1 << face.ordinal()) != 0)
                box(boxes, a, s < 0 ? 0 : 14.2F / 16.0F, s < 0 ? 1.8F / 16.0F : 1, 4.55F / 16.0F, 11.45F / 16.0F, 4.55F / 16.0F, 11.45F / 16.0F, BODY);
        }
        if (straight) for (var face : Direction.values()) if ((arms & 1 << face.ordinal()) != 0) {
            float h = 0.17625F;
            box(boxes, axis(face), 7.7F / 16.0F, 8.3F / 16.0F, 0.5F - h, 0.5F + h, 0.5F - h, 0.5F + h, BODY);
            break;
        }
        VoxelShape result = Shapes.empty();
        // Block fractions are scaled to the 0 to 16 pixel units Block.box expects; optimize merges
        // the union before it is cached.
        for (var b : boxes) result = Shapes.or(result,
            Block.box(b.x0 * 16.0F, b.y0 * 16.0F, b.z0 * 16.0F,
                b.x1 * 16.0F, b.y1 * 16.0F, b.z1 * 16.0F));
        return SHAPES[key] = result.optimize();
    }
}
