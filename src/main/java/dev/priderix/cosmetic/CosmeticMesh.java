/*
 * Builds per-bone quad arrays from a checked model's cubes once, at construction, and later
 * computes one matrix per bone that places those vertices in their pose. restMatrices allocates
 * fresh matrices for the rest pose. pose writes animation offsets into caller-owned scratch and
 * fills caller-owned matrices, so it can be reused every frame. Both end in build, which walks
 * bones in index order so that each child copies its parent's already finished matrix. cube, face
 * and vertex pass one running write index n through the bone's float array.
 */
package dev.priderix.cosmetic;

import java.util.List;

import org.joml.Matrix4f;

/**
 * Renderable geometry of a format-1 cosmetic model: the cubes of every bone turned into textured
 * quads, plus the bone hierarchy and the simple animations (flap, sway, spin, bob).
 *
 * <p>Coordinates are the author's pixels with +y up and the front facing +z. Each bone keeps its
 * vertices in model space (not relative to the bone), stride 8: x, y, z, u, v, nx, ny, nz, whole
 * quads of four vertices wound counter-clockwise seen from outside. u and v are 0..1 over the
 * texture. A bone's matrix turns its vertices into their posed position.
 *
 * <p>Both the fields and the accessor methods are public because callers use both forms.
 */
public final class CosmeticMesh {
    /** Floats per vertex. */
    public static final int STRIDE = 8;
    /** Floats of scratch space per bone that {@link #pose} needs: rotation x/y/z, offset x/y/z. */
    public static final int SCRATCH = 6;

    public final int boneCount;
    public final int vertexCount;
    /** Per bone: its quads, {@link #STRIDE} floats per vertex. */
    public final float[][] vertices;

    /** Parent bone index or -1; parents always come before their children. */
    private final int[] parent;
    /** boneCount × 3: the pivot the bone turns about. */
    private final float[] pivot;
    /** boneCount × 3: the bone's rest rotation in degrees. */
    private final float[] rest;
    /**
     * Applied only at root bones in build; children inherit it by copying their parent's matrix.
     */
    private final float scale;
    /**
     * Copied into an array once; when it is empty, animated() is false and pose applies only rest
     * rotations.
     */
    private final CosmeticFormat.Animation[] animations;

    public int boneCount() {
        return boneCount;
    }

    public int vertexCount() {
        return vertexCount;
    }

    /** Whether any bone moves over time. */
    public boolean animated() {
        return animations.length > 0;
    }

    /** Builds the mesh of a checked model with its animations (which may be empty). */
    public static CosmeticMesh of(CosmeticFormat.Model model, List<CosmeticFormat.Animation> animations) {
        // A null list counts as no animations.
        return new CosmeticMesh(model, animations == null ? List.of() : animations);
    }

    private CosmeticMesh(CosmeticFormat.Model model, List<CosmeticFormat.Animation> animations) {
        List<CosmeticFormat.Bone> bones = model.bones();
        boneCount = bones.size();
        vertices = new float[boneCount][];
        parent = new int[boneCount];
        pivot = new float[boneCount * 3];
        rest = new float[boneCount * 3];
        scale = (float) model.scale();
        this.animations = animations.toArray(new CosmeticFormat.Animation[0]);
        int total = 0;
        for (int b = 0; b < boneCount; b++) {
            CosmeticFormat.Bone bone = bones.get(b);
            parent[b] = bone.parent();
            for (int k = 0; k < 3; k++) {
                pivot[b * 3 + k] = (float) bone.pivot()[k];
                rest[b * 3 + k] = (float) bone.rotation()[k];
            }
            // Upper bound of six faces × four vertices × STRIDE per cube. Faces without area are
            // skipped, so n can end lower: one cube with d = 0 writes only front and back, 2·4·8 =
            // 64 of 192 floats.
            float[] out = new float[bone.cubes().size() * 6 * 4 * STRIDE];
            int n = 0;
            for (CosmeticFormat.Cube cube : bone.cubes()) {
                n = cube(cube, model.textureWidth(), model.textureHeight(), out, n);
            }
            // The array is trimmed only when a face was skipped, so no bone array carries unused
            // floats.
            vertices[b] = n == out.length ? out : java.util.Arrays.copyOf(out, n);
            // n counts floats, so dividing by STRIDE gives this bone's vertex count.
            total += n / STRIDE;
        }
        vertexCount = total;
    }

    /**
     * Writes the six faces of a cube with the usual box UV layout (2·d + 2·w wide, d + h high):
     * top row top and bottom, second row the -x side, front (+z), the +x side and back (-z).
     * Faces without area (a flat cube seen edge-on) are left out.
     */
    private static int cube(CosmeticFormat.Cube cube, int texW, int texH, float[] out, int n) {
        float w = (float) cube.size()[0], h = (float) cube.size()[1], d = (float) cube.size()[2];
        float grow = (float) cube.inflate();
        // Inflate grows the box by grow on every side, e.g. origin 0, size 4 and inflate 0.5 span
        // -0.5..4.5, while the UV rectangles below still use the unscaled w, h and d.
        float x0 = (float) cube.origin()[0] - grow, y0 = (float) cube.origin()[1] - grow, z0 = (float) cube.origin()[2] - grow;
        float x1 = (float) cube.origin()[0] + w + grow, y1 = (float) cube.origin()[1] + h + grow, z1 = (float) cube.origin()[2] + d + grow;
        float u = cube.uv()[0], v = cube.uv()[1];
        boolean mirror = cube.mirror();
        // A mirrored cube swaps its two side faces and flips every face horizontally.
        float[] left = {u, v + d, u + d, v + d + h};
        float[] right = {u + d + w, v + d, u + 2 * d + w, v + d + h};
        float[] minusX = mirror ? right : left;
        float[] plusX = mirror ? left : right;
        // Each face: normal, then the four corners bottom-left, bottom-right, top-right, top-left as
        // seen from outside, then the UV rectangle (u0, v0 at the top left).
        if (w > 0 && h > 0) {
            // Front face at z1. For u = v = 0, w = 8, h = 12, d = 4 its pixels are u 4..12, v
            // 4..16.
            n = face(out, n, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1,
                u + d, v + d, u + d + w, v + d + h, mirror, texW, texH);
            // Back corners run from x1 to x0 so that the quad stays counter-clockwise when seen
            // from -z.
            n = face(out, n, 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0,
                u + 2 * d + w, v + d, u + 2 * d + 2 * w, v + d + h, mirror, texW, texH);
        }
        if (d > 0 && h > 0) {
            n = face(out, n, 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1,
                plusX[0], plusX[1], plusX[2], plusX[3], mirror, texW, texH);
            n = face(out, n, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0,
                minusX[0], minusX[1], minusX[2], minusX[3], mirror, texW, texH);
        }
        if (w > 0 && d > 0) {
            // Top seen from above with the back at the far edge; bottom seen from below with the
            // front at the far edge.
            n = face(out, n, 0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0,
                u + d, v, u + d + w, v + d, mirror, texW, texH);
            // The bottom sits on the top row next to the top face, u + d + w to u + d + 2w.
            n = face(out, n, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1,
                u + d + w, v, u + d + 2 * w, v + d, mirror, texW, texH);
        }
        return n;
    }

    private static int face(float[] out, int n, float nx, float ny, float nz,
                            float ax, float ay, float az, float bx, float by, float bz,
                            float cx, float cy, float cz, float dx, float dy, float dz,
                            float u0, float v0, float u1, float v1, boolean mirror, int texW, int texH) {
        // Swapping u0 and u1 keeps the same rectangle but flips the image horizontally on the
        // face.
        if (mirror) {
            float t = u0;
            u0 = u1;
            u1 = t;
        }
        // Pixel UVs become 0..1 fractions of the texture size.
        u0 /= texW;
        u1 /= texW;
        v0 /= texH;
        v1 /= texH;
        // Bottom corners take v1 and top corners v0, because texture v grows downward while y
        // grows upward.
        n = vertex(out, n, ax, ay, az, u0, v1, nx, ny, nz);
        n = vertex(out, n, bx, by, bz, u1, v1, nx, ny, nz);
        n = vertex(out, n, cx, cy, cz, u1, v0, nx, ny, nz);
        return vertex(out, n, dx, dy, dz, u0, v0, nx, ny, nz);
    }

    private static int vertex(float[] out, int n, float x, float y, float z, float u, float v,
                              float nx, float ny, float nz) {
        out[n] = x;
        out[n + 1] = y;
        out[n + 2] = z;
        out[n + 3] = u;
        out[n + 4] = v;
        out[n + 5] = nx;
        out[n + 6] = ny;
        out[n + 7] = nz;
        return n + STRIDE;
    }

    /** The bone matrices of the rest pose (rest rotations, no animation), new on every call. */
    public Matrix4f[] restMatrices() {
        Matrix4f[] out = new Matrix4f[boneCount];
        // Initial values do not matter: build overwrites every matrix with set or scaling.
        for (int b = 0; b < boneCount; b++) out[b] = new Matrix4f();
        // An all-zero scratch adds no animation, so only the rest rotations apply.
        float[] scratch = new float[boneCount * SCRATCH];
        build(scratch, out);
        return out;
    }

    /**
     * Poses every bone at time {@code t} (seconds). Flap animations run on {@code flapTime}
     * instead, a clock the renderer speeds up while the wearer flies or falls. {@code scratch} needs
     * at least {@link #SCRATCH}·boneCount floats and {@code out} at least boneCount matrices.
     */
    public void pose(double t, double flapTime, float[] scratch, Matrix4f[] out) {
        // Only the first boneCount × SCRATCH floats are cleared, and only they are read by build.
        java.util.Arrays.fill(scratch, 0, boneCount * SCRATCH, 0F);
        for (CosmeticFormat.Animation a : animations) {
            int o = a.bone() * SCRATCH;
            // cycle is measured in turns. With speed 2, t 0.125 and phase 0, cycle is 0.25, so
            // wave is sin(π/2) = 1 and the bone reaches full amplitude.
            double cycle = a.speed() * (a.type().equals("flap") ? flapTime : t) + a.phase();
            double wave = Math.sin(cycle * Math.PI * 2);
            // Rotation deltas in degrees go to slots 0..2 of the bone, bob offsets to slots 3..5;
            // several animations on one bone add up. For spin, a cycle of 1.75 keeps the fraction
            // 0.75 and gives 270 degrees.
            switch (a.type()) {
                case "flap", "sway" -> scratch[o + a.axis()] += (float) (a.amplitude() * wave);
                // One full turn per cycle; amplitude does not apply.
                case "spin" -> scratch[o + a.axis()] += (float) (360.0 * (cycle - Math.floor(cycle)));
                // Moves the bone by up to amplitude pixels.
                case "bob" -> scratch[o + 3 + a.axis()] += (float) (a.amplitude() * wave);
                // An unknown type leaves the bone unchanged.
                default -> {
                }
            }
        }
        build(scratch, out);
    }

    /** World matrix per bone from its parent: offset, then rotation about the pivot. */
    private void build(float[] scratch, Matrix4f[] out) {
        // Parents precede children, so out[parent[b]] is already final when it is copied.
        for (int b = 0; b < boneCount; b++) {
            Matrix4f m = out[b];
            // Each chain starts from the model scale at its root and copies the parent, so the
            // parent's motion carries down to every descendant.
            if (parent[b] >= 0) m.set(out[parent[b]]);
            else m.scaling(scale);
            int o = b * SCRATCH;
            float px = pivot[b * 3], py = pivot[b * 3 + 1], pz = pivot[b * 3 + 2];
            // Moves to the pivot plus the bob offset, rotates, then moves back by the pivot alone,
            // so the rotation turns about the pivot and the bob offset remains as a shift.
            m.translate(scratch[o + 3] + px, scratch[o + 4] + py, scratch[o + 5] + pz);
            float rx = rest[b * 3] + scratch[o], ry = rest[b * 3 + 1] + scratch[o + 1], rz = rest[b * 3 + 2] + scratch[o + 2];
            // JOML multiplies each rotation on the right, so vertices turn about X first, then Y,
            // then Z. Zero angles are skipped.
            if (rz != 0) m.rotateZ((float) Math.toRadians(rz));
            if (ry != 0) m.rotateY((float) Math.toRadians(ry));
            if (rx != 0) m.rotateX((float) Math.toRadians(rx));
            m.translate(-px, -py, -pz);
        }
    }
}
