package com.pelredex.omnicontrol.client;

import com.pelredex.omnicontrol.CableCovers;
import com.pelredex.omnicontrol.ConduitSegment;
import com.pelredex.omnicontrol.RubberCableGeometry;
import com.pelredex.omnicontrol.network.CableColor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Draws a jacketed cable or connector: the mesh RubberCableGeometry builds for the segment, with
 * each channel band split into one stripe per channel colour, then its covers.
 */
public final class CableSegmentRenderer<T extends BlockEntity & ConduitSegment & CableCovers.Owner> implements BlockEntityRenderer<T> {
    @Override
    public void render(T entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        VertexConsumer vertex = buffers.getBuffer(RenderType.textBackground());
        var mesh = RubberCableGeometry.build(entity);
        for (var box : mesh.boxes()) cuboid(vertex, pose, new float[]{box.x0(), box.y0(), box.z0()}, new float[]{box.x1(), box.y1(), box.z1()}, box.color(), light);
        for (var band : mesh.bands()) {
            int count = Integer.bitCount(band.channels()), n = 0;
            // The stripes share the band's width equally, lowest channel first.
            for (int c = 0; c < CableColor.values().length && count > 0; c++) if ((band.channels() & 1 << c) != 0) {
                float[] lo = new float[3], hi = new float[3];
                lo[band.runAxis()] = band.start(); hi[band.runAxis()] = band.end();
                float face = band.sign() < 0 ? 5.3F / 16.0F : 10.7F / 16.0F;
                lo[band.normalAxis()] = face - 0.001F; hi[band.normalAxis()] = face + 0.001F;
                int across = 3 - band.runAxis() - band.normalAxis();
                float width = (RubberCableGeometry.BAND_MAX - RubberCableGeometry.BAND_MIN) / count;
                lo[across] = RubberCableGeometry.BAND_MIN + n * width; hi[across] = lo[across] + width; n++;
                cuboid(vertex, pose, lo, hi, CableColor.values()[c].rgb, light);
            }
        }
        CableCoverRenderer.render(entity, entity.covers(), pose, buffers, light, overlay);
    }

    /** The six faces of one box, each a quad in the box's ARGB colour. */
    private static void cuboid(VertexConsumer v, PoseStack pose, float[] lo, float[] hi, int argb, int light) {
        int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255, a = argb >>> 24;
        var matrix = pose.last().pose();
        for (int axis = 0; axis < 3; axis++) for (float[] plane : new float[][]{lo, hi}) {
            int u = (axis + 1) % 3, w = (axis + 2) % 3;
            // Counter-clockwise seen from outside: the low face runs the corners the other way round.
            float[][] corners = plane == hi ? new float[][]{{lo[u], lo[w]}, {hi[u], lo[w]}, {hi[u], hi[w]}, {lo[u], hi[w]}}
                    : new float[][]{{lo[u], lo[w]}, {lo[u], hi[w]}, {hi[u], hi[w]}, {hi[u], lo[w]}};
            for (float[] corner : corners) {
                float[] p = new float[3];
                p[axis] = plane[axis]; p[u] = corner[0]; p[w] = corner[1];
                v.addVertex(matrix, p[0], p[1], p[2]).setColor(r, g, b, a).setLight(light);
            }
        }
    }
}
