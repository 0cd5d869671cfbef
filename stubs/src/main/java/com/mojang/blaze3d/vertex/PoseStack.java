// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack (host type): only what OmniControl calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poseStack = new ArrayDeque<>();

    public PoseStack() {
        poseStack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poseStack.getLast().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose pose = poseStack.getLast();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) pose.normal.scale(-1f);
            return;
        }
        float ix = 1f / x, iy = 1f / y, iz = 1f / z;
        float cube = (float) Math.cbrt(ix * iy * iz);
        pose.normal.scale(cube * ix, cube * iy, cube * iz);
    }

    public void mulPose(Quaternionf rotation) {
        Pose pose = poseStack.getLast();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void pushPose() {
        Pose last = poseStack.getLast();
        poseStack.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    public void popPose() {
        // Popping the base pose throws here. Minecraft's PoseStack removes the last pose without
        // this check.
        if (poseStack.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        poseStack.removeLast();
    }

    public Pose last() {
        return poseStack.getLast();
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }
    }
}
