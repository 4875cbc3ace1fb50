// Stand-in for Minecraft's VertexConsumer: only what PrideRix uses; plain bodies.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/** Takes vertices one attribute at a time: addVertex, then setColor, setUv, setOverlay, setLight, setNormal. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    /** Adds a vertex transformed by the pose's position matrix. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f p = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(p.x(), p.y(), p.z());
    }

    /** Sets a normal transformed by the pose's normal matrix. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        // In this stub the normal is passed on exactly as the normal matrix transforms it, without
        // normalizing. Minecraft's pose normalizes it unless its normals are marked trusted, so a
        // scaled pose gives normals of other than unit length here.
        Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
        return setNormal(n.x(), n.y(), n.z());
    }

    /** A whole vertex at once. */
    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                           float normalX, float normalY, float normalZ) {
        addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(overlay).setLight(light)
            .setNormal(normalX, normalY, normalZ);
    }

    /** A consumer that keeps every vertex, for tests and text dumps. */
    final class Recorder implements VertexConsumer {
        /** One recorded vertex. */
        public static final class Vertex {
            public float x, y, z;
            public int color = 0xFFFFFFFF;
            public float u, v;
            public int overlay, light;
            public float normalX, normalY = 1f, normalZ;
        }

        private final List<Vertex> vertices = new ArrayList<>();

        private Vertex current() {
            if (vertices.isEmpty()) {
                throw new IllegalStateException("No vertex started");
            }
            return vertices.getLast();
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            Vertex vertex = new Vertex();
            vertex.x = x;
            vertex.y = y;
            vertex.z = z;
            vertices.add(vertex);
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            current().color = argb;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current().u = u;
            current().v = v;
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            current().overlay = overlay;
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            current().light = light;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            Vertex vertex = current();
            vertex.normalX = x;
            vertex.normalY = y;
            vertex.normalZ = z;
            return this;
        }

        public int count() {
            return vertices.size();
        }
    }
}
