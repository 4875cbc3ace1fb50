// Stand-in for Minecraft's PoseStack: only what PrideRix uses; plain bodies.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of model transforms (position matrix plus normal matrix). */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose pose = stack.getLast();
        pose.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) {
                pose.normal.scale(-1f);
            }
            return;
        }
        float ix = 1f / x;
        float iy = 1f / y;
        float iz = 1f / z;
        float cube = (float) Math.cbrt(ix * iy * iz);
        pose.normal.scale(cube * ix, cube * iy, cube * iz);
    }

    public void rotate(Quaternionf rotation) {
        Pose pose = stack.getLast();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    /** Rotates about the axis by an angle in radians. */
    public void rotate(Axis axis, float radians) {
        rotate(axis.rotation(radians));
    }

    /** Rotates about the axis by an angle in degrees. */
    public void rotateDegrees(Axis axis, float degrees) {
        rotate(axis.rotationDegrees(degrees));
    }

    public void pushPose() {
        stack.addLast(stack.getLast().copy());
    }

    public void popPose() {
        if (stack.size() <= 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        stack.removeLast();
    }

    public Pose last() {
        return stack.getLast();
    }

    /** One entry: the position matrix and the matching normal matrix. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        public Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }
}
