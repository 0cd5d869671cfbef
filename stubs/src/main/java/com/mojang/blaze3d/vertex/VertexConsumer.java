// Stand-in for Mojang's com.mojang.blaze3d.vertex.VertexConsumer (host type): only what OmniControl calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector4f p = pose.transform(new Vector4f(x, y, z, 1f));
        return addVertex(p.x(), p.y(), p.z());
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255f), (int) (green * 255f), (int) (blue * 255f), (int) (alpha * 255f));
    }

    default VertexConsumer setOverlay(int packedOverlay) {
        return setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int packedLight) {
        return setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.normal().transform(new Vector3f(x, y, z));
        return setNormal(n.x(), n.y(), n.z());
    }

    /** Emits the quad's four vertices: position ints 0-2, colour int 3, UV ints 4-5 of each vertex. */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int packedLight, int packedOverlay, boolean readExistingColor) {
        int[] data = quad.getVertices();
        int stride = data.length / 4;
        // A quad with no direction gets an upward normal here. Minecraft reads the quad's
        // direction with no such fallback.
        Vector3f normal = quad.getDirection() == null ? new Vector3f(0, 1, 0)
                : new Vector3f(quad.getDirection().getStepX(), quad.getDirection().getStepY(), quad.getDirection().getStepZ());
        for (int i = 0; i < 4; i++) {
            int base = i * stride;
            float r = red, g = green, b = blue;
            if (readExistingColor) {
                int c = data[base + 3];
                r *= (c & 0xFF) / 255f;
                g *= (c >> 8 & 0xFF) / 255f;
                b *= (c >> 16 & 0xFF) / 255f;
            }
            addVertex(pose.pose(), Float.intBitsToFloat(data[base]), Float.intBitsToFloat(data[base + 1]), Float.intBitsToFloat(data[base + 2]))
                    .setColor(r, g, b, alpha)
                    .setUv(Float.intBitsToFloat(data[base + 4]), Float.intBitsToFloat(data[base + 5]))
                    .setOverlay(packedOverlay)
                    .setLight(packedLight)
                    .setNormal(pose, normal.x(), normal.y(), normal.z());
        }
    }
}
