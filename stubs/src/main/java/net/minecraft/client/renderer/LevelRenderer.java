// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer (host type): only what OmniControl calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

/**
 * Each edge's normal is its raw edge vector, so a box wider than one block gets normals longer
 * than 1, unlike the game, which passes unit axis normals.
 */
public class LevelRenderer {
    /** Emits the box's 12 edges as line vertices into the consumer. */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box, float red, float green, float blue, float alpha) {
        double[] xs = {box.minX, box.maxX}, ys = {box.minY, box.maxY}, zs = {box.minZ, box.maxZ};
        for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++) {
            line(pose, consumer, xs[0], ys[a], zs[b], xs[1], ys[a], zs[b], red, green, blue, alpha);
            line(pose, consumer, xs[a], ys[0], zs[b], xs[a], ys[1], zs[b], red, green, blue, alpha);
            line(pose, consumer, xs[a], ys[b], zs[0], xs[a], ys[b], zs[1], red, green, blue, alpha);
        }
    }

    private static void line(PoseStack pose, VertexConsumer consumer, double x0, double y0, double z0, double x1, double y1,
                             double z1, float red, float green, float blue, float alpha) {
        float nx = (float) (x1 - x0), ny = (float) (y1 - y0), nz = (float) (z1 - z0);
        consumer.addVertex(pose.last().pose(), (float) x0, (float) y0, (float) z0).setColor(red, green, blue, alpha).setNormal(pose.last(), nx, ny, nz);
        consumer.addVertex(pose.last().pose(), (float) x1, (float) y1, (float) z1).setColor(red, green, blue, alpha).setNormal(pose.last(), nx, ny, nz);
    }
}
