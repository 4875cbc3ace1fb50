/*
 * Turns a decoded rig manifest into flat arrays once, at construction. These hold scaled rest
 * positions, unit normals, UVs, per-vertex bone or blend weights, triangles paired into quads, the
 * bone hierarchy, per-bone keyframe clips, state-to-clip slots, particle clip masks and emissive
 * settings. Posing runs sample to interpolate every bone at a frame, then matrices to chain
 * parent-first world matrices, then skin to move each vertex with them. The constructor's order
 * matters: glow quads need uv, quads and glowFrames assigned first, and computeBounds needs bones,
 * clips, stateClip and skin data, so it runs last.
 */
package dev.priderix.cosmetic;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Read-only runtime view over a {@link CosmeticFormat.Manifest}'s decoded {@link CosmeticFormat.Rig}:
 * rest mesh, bones, clips, particle emitters and emissive settings.
 *
 * <p>State -> clip resolution is flattened here: every {@link CosmeticFormat#STATE_KEYS} slot holds a
 * clip index or -1, so a state change is a plain index compare.
 */
public final class CosmeticRig {
    final int vertexCount;
    final int boneCount;

    /** Rest-pose positions: rig units / 32. */
    final float[] pos;
    /** Vertex indices packed 4 per quad. */
    final int[] quads;
    /**
     * Counts every quad pairTriangles produced, including degenerate ones made from a single
     * unpaired triangle.
     */
    final int quadCount;
    /** The subset of {@link #quads} lit in any frame of the emissive mask - precomputed once, since rest UVs never change. */
    final int[] glowQuads;
    final int glowCount;

    /**
     * Number of frames stacked vertically in the glow image; 1 when the rig has no emissive
     * section.
     */
    final int glowFrames;
    /**
     * Like the pulse fields below, this defaults to 1 when there is no emissive section.
     */
    final int frametimeTicks;
    final float pulsePeriod;
    final float pulseMin;
    final float pulseMax;
    /**
     * Null when the rig has no attach section.
     */
    final float[] origin;
    /** Whether the rig attaches on the right side ({@code attach.right}). */
    public boolean mirrored() { return mirrored; }

    /**
     * False when the rig has no attach section.
     */
    final boolean mirrored;
    /** AABB in the rest pose: minX,minY,minZ,maxX,maxY,maxZ. */
    final float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

    /** One particle emitter. {@code clips} is a bitmask over this rig's clip index, so a particle active in
     *  several states simply has all of their bits set. */
    static final class Particle {
        /**
         * Index into the rig's bone arrays.
         */
        final int bone;
        final boolean tail;
        final String particle;
        final float perSecond;
        final int color;
        /**
         * Bit c is set when the emitter runs in clip c; the constructor stores -1L (all bits) when
         * the emitter lists no states.
         */
        final long clips;
        /** Resolved particle options, cached lazily by whatever consumes this emitter. */
        Object options;

        Particle(final int bone, final boolean tail, final String particle, final float perSecond, final int color, final long clips) {
            this.bone = bone;
            this.tail = tail;
            this.particle = particle;
            this.perSecond = perSecond;
            this.color = color;
            this.clips = clips;
        }
    }
    final Particle[] particles;

    /** Shortest-path quaternion slerp, falling back to a normalized lerp when the two are nearly equal. */
    static void slerp(final float[] a, final int ia, final float[] b, final int ib, final float t, final float[] out, final int io) {
        // Every input is read before out is written, so out may be the same array as a or b.
        float ax = a[ia], ay = a[ia + 1], az = a[ia + 2], aw = a[ia + 3];
        float bx = b[ib], by = b[ib + 1], bz = b[ib + 2], bw = b[ib + 3];
        float dot = ax * bx + ay * by + az * bz + aw * bw;
        // q and -q are the same rotation, so flipping b when the dot is negative makes the blend
        // take the shorter arc.
        if (dot < 0.0F) {
            bx = -bx; by = -by; bz = -bz; bw = -bw;
            dot = -dot;
        }
        final float s0;
        final float s1;
        // Near 0.9995 the angle is tiny and dividing by sin(theta) becomes unstable, so plain
        // linear weights are used and the normalization below restores unit length.
        if (dot > 0.9995F) {
            s0 = 1.0F - t;
            s1 = t;
        } else {
            // Example: dot 0 (a 90 degree gap) at t 0.5 gives theta pi/2, sin 1, and s0 = s1 =
            // sin(pi/4), about 0.707.
            final float theta = (float) Math.acos(dot);
            final float sin = (float) Math.sin(theta);
            s0 = (float) Math.sin((1.0F - t) * theta) / sin;
            s1 = (float) Math.sin(t * theta) / sin;
        }
        float x = s0 * ax + s1 * bx, y = s0 * ay + s1 * by, z = s0 * az + s1 * bz, w = s0 * aw + s1 * bw;
        final float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        // A near-zero result falls back to the identity quaternion rather than dividing by almost
        // nothing.
        if (len < 1.0e-6F) {
            x = y = z = 0.0F;
            w = 1.0F;
        } else {
            x /= len;
            y /= len;
            z /= len;
            w /= len;
        }
        out[io] = x;
        out[io + 1] = y;
        out[io + 2] = z;
        out[io + 3] = w;
    }

    /** Pair consecutive triangles that share an edge into quads; an unpaired triangle becomes a degenerate quad. */
    static int[] pairTriangles(final char[] triangles, final int count) {
        // Each triangle yields at most one quad of 4 ints, so count*4 always fits; a pair of
        // triangles uses only 4, and the copy at the end trims the rest.
        final int[] out = new int[count * 4];
        int n = 0;
        int i = 0;
        while (i < count) {
            final int a = triangles[i * 3], b = triangles[i * 3 + 1], c = triangles[i * 3 + 2];
            // Only the immediately following triangle is tried; on failure i advances by one, so
            // that triangle can still pair with the one after it.
            if (i + 1 < count) {
                final int d = triangles[i * 3 + 3], e = triangles[i * 3 + 4], f = triangles[i * 3 + 5];
                final int[] quad = pair(a, b, c, d, e, f);
                if (quad != null) {
                    System.arraycopy(quad, 0, out, n, 4);
                    n += 4;
                    i += 2;
                    continue;
                }
            }
            out[n++] = a;
            out[n++] = b;
            out[n++] = c;
            out[n++] = c; // unpaired triangle: repeat the last vertex
            i++;
        }
        return Arrays.copyOf(out, n);
    }

    private static int[] pair(final int a, final int b, final int c, final int d, final int e, final int f) {
        // Triangles with a repeated index are never paired.
        if (a == b || b == c || a == c || d == e || e == f || d == f) return null;
        final int[] first = {a, b, c};
        final int[] second = {d, e, f};
        int shared = 0;
        int opposite1 = -1;
        for (final int v : first) {
            if (v == d || v == e || v == f) shared++;
            else opposite1 = v;
        }
        // Exactly two shared vertices means a shared edge; three would be a duplicate triangle and
        // is rejected too.
        if (shared != 2) return null;
        int opposite2 = -1;
        // With two shared vertices, exactly one vertex of the second triangle is left over.
        for (final int v : second) if (v != a && v != b && v != c) opposite2 = v;
        // Walk the first triangle starting from opposite1 so the quad keeps its winding
        final int o = opposite1 == a ? 0 : opposite1 == b ? 1 : 2;
        final int x = first[(o + 1) % 3];
        final int y = first[(o + 2) % 3];
        // Example: (0,1,2) and (2,1,3) share 1 and 2; opposite1 is 0, so x is 1 and y is 2, giving
        // {2,0,1,3}, whose first three vertices are a rotation of 0,1,2.
        return new int[] {y, opposite1, x, opposite2};
    }

    /**
     * Collects the quads whose UV box covers any visible pixel in any glow frame, so rendering can
     * skip the rest.
     */
    private int[] glowQuads(final NativeImage glow) {
        final int w = glow.getWidth();
        // The image holds glowFrames frames stacked vertically, and V coordinates are scaled to a
        // single frame's height.
        final int frameH = Math.max(1, glow.getHeight() / glowFrames);
        final int[] out = new int[quadCount];
        int n = 0;
        for (int q = 0; q < quadCount; q++) {
            float u0 = Float.MAX_VALUE, v0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
            for (int k = 0; k < 4; k++) {
                final int v = quads[q * 4 + k];
                u0 = Math.min(u0, uv[v * 2]);
                u1 = Math.max(u1, uv[v * 2]);
                v0 = Math.min(v0, uv[v * 2 + 1]);
                v1 = Math.max(v1, uv[v * 2 + 1]);
            }
            // Floor of the minimum and ceil of the maximum minus one give an inclusive pixel
            // range. Example: w 16, u from 0.25 to 0.5 covers columns 4 to 7. The clamps keep the
            // range inside the image and never let x1 fall below x0.
            final int x0 = Math.clamp((int) Math.floor(u0 * w), 0, w - 1);
            final int x1 = Math.clamp((int) Math.ceil(u1 * w) - 1, x0, w - 1);
            final int y0 = Math.clamp((int) Math.floor(v0 * frameH), 0, frameH - 1);
            final int y1 = Math.clamp((int) Math.ceil(v1 * frameH) - 1, y0, frameH - 1);
            if (lit(glow, x0, x1, y0, y1, frameH)) out[n++] = q;
        }
        return Arrays.copyOf(out, n);
    }

    private boolean lit(final NativeImage glow, final int x0, final int x1, final int y0, final int y1, final int frameH) {
        // The same rectangle is checked in each frame by offsetting y by f * frameH.
        for (int f = 0; f < glowFrames; f++) {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    final int argb = glow.getPixel(x, y + f * frameH);
                    // A pixel counts as lit when its alpha is above 8 and its three colour
                    // channels sum above 12.
                    if ((argb >>> 24) > 8 && ((argb >> 16) & 255) + ((argb >> 8) & 255) + (argb & 255) > 12) return true;
                }
            }
        }
        return false;
    }

    /**
     * True only when the joints section left at least one vertex needing a blend.
     */
    public boolean soft() { return softIndex != null; }

    /** Transforms vertex {@code v} by its bone, or by the weighted blend of its joints if it is a soft vertex. */
    void skin(final int v, final Matrix4f[] world, final Vector3f out, final Vector3f scratch) {
        final float x = pos[v * 3];
        final float y = pos[v * 3 + 1];
        final float z = pos[v * 3 + 2];
        // A negative slot, or no soft data at all, means the vertex follows its single bone
        // rigidly.
        final int s = softIndex == null ? -1 : softIndex[v];
        if (s < 0) {
            world[vertexBone[v]].transformPosition(x, y, z, out);
            return;
        }
        // The result is the weighted sum of the vertex transformed by each joint; zero-weight
        // influences are skipped.
        out.zero();
        final int k = CosmeticFormat.RIG_INFLUENCES;
        for (int j = 0; j < k; j++) {
            final float w = softWeight[s * k + j];
            if (w <= 0.0F) continue;
            world[softJoint[s * k + j]].transformPosition(x, y, z, scratch);
            out.fma(w, scratch);
        }
    }

    private void computeBounds() {
        // Posed with restPose, which needs the first state slot to map to a clip, since it indexes
        // clips[stateClip[0]].
        final Matrix4f[] world = restPose(new Quaternionf());
        final Vector3f p = new Vector3f();
        final Vector3f scratch = new Vector3f();
        for (int i = 0; i < vertexCount; i++) {
            skin(i, world, p, scratch); // skinned like the mesh, so soft vertices are measured where they are drawn
            bounds[0] = Math.min(bounds[0], p.x); bounds[1] = Math.min(bounds[1], p.y); bounds[2] = Math.min(bounds[2], p.z);
            bounds[3] = Math.max(bounds[3], p.x); bounds[4] = Math.max(bounds[4], p.y); bounds[5] = Math.max(bounds[5], p.z);
        }
        // With no vertices the bounds keep their sentinel values with min above max, so they are
        // reset to zeros.
        if (bounds[0] > bounds[3]) Arrays.fill(bounds, 0.0F);
    }

    /** World matrices of the first state's clip at frame 0. */
    Matrix4f[] restPose(final Quaternionf scratch) {
        // Scratch buffers: 4 rotation floats, 3 move floats and 1 scale per bone.
        final float[] q = new float[boneCount * 4];
        final float[] m = new float[boneCount * 3];
        final float[] s = new float[boneCount];
        sample(clips[stateClip[0]], 0.0F, q, m, s);
        final Matrix4f[] world = new Matrix4f[boneCount];
        for (int b = 0; b < boneCount; b++) world[b] = new Matrix4f();
        matrices(q, m, s, world, scratch);
        return world;
    }

    /**
     * At the last key a looping clip wraps to key 0; a non-looping clip returns the same index,
     * which makes weight return 0 and holds the last value.
     */
    private static int next(final int[] keys, final int i, final boolean loop) {
        if (i + 1 < keys.length) return i + 1;
        return loop ? 0 : i;
    }

    /**
     * Gives the fraction of the way from key i toward key j at frame f, clamped to 1. When j
     * wrapped to 0, the segment runs to the clip's frame count. Example: keys {0,10}, 20 frames,
     * looping, f 15 gives i 1, j 0, end 20 and weight 0.5.
     */
    private static float weight(final int[] keys, final int i, final int j, final float f, final int frames) {
        // Before the first key, segment returns 0 and f <= keys[0], so the first value is held.
        if (j == i || f <= keys[i]) return 0.0F;
        final float end = j > i ? keys[j] : frames;
        if (end <= keys[i]) return 0.0F;
        return Math.min(1.0F, (f - keys[i]) / (end - keys[i]));
    }

    /** Samples every bone's rotation, translation and scale of {@code clip} at frame {@code f}. */
    void sample(final Clip clip, final float f, final float[] q, final float[] m, final float[] s) {
        for (int b = 0; b < boneCount; b++) {
            int[] keys = clip.rotKeys[b];
            // A bone without a rotation track gets the identity quaternion; missing move and scale
            // tracks below give zero offset and scale 1.
            if (keys == null) {
                q[b * 4] = 0.0F; q[b * 4 + 1] = 0.0F; q[b * 4 + 2] = 0.0F; q[b * 4 + 3] = 1.0F;
            } else {
                final float[] values = clip.rotValues[b];
                final int i = segment(keys, f);
                final int j = next(keys, i, clip.loop);
                final float a = weight(keys, i, j, f, clip.frames);
                // A zero weight copies the key value exactly and skips the slerp.
                if (a <= 0.0F) System.arraycopy(values, i * 4, q, b * 4, 4);
                else slerp(values, i * 4, values, j * 4, a, q, b * 4);
            }
            keys = clip.moveKeys[b];
            if (keys == null) {
                m[b * 3] = m[b * 3 + 1] = m[b * 3 + 2] = 0.0F;
            } else {
                final float[] values = clip.moveValues[b];
                final int i = segment(keys, f);
                final int j = next(keys, i, clip.loop);
                final float a = weight(keys, i, j, f, clip.frames);
                for (int k = 0; k < 3; k++) m[b * 3 + k] = values[i * 3 + k] + (values[j * 3 + k] - values[i * 3 + k]) * a;
            }
            keys = clip.scaleKeys[b];
            if (keys == null) {
                s[b] = 1.0F;
            } else {
                final float[] values = clip.scaleValues[b];
                final int i = segment(keys, f);
                final int j = next(keys, i, clip.loop);
                s[b] = values[i] + (values[j] - values[i]) * weight(keys, i, j, f, clip.frames);
            }
        }
    }

    /** Builds each bone's world matrix from its parent's: translate, rotate and scale about the bone's pivot. */
    void matrices(final float[] q, final float[] m, final float[] s, final Matrix4f[] out, final Quaternionf scratch) {
        // Each out[parent[b]] must already be built in this pass, so parents must come before
        // their children in bone order.
        for (int b = 0; b < boneCount; b++) {
            final Matrix4f w = out[b];
            if (parent[b] >= 0) w.set(out[parent[b]]);
            else w.identity();
            final float px = pivot[b * 3];
            final float py = pivot[b * 3 + 1];
            final float pz = pivot[b * 3 + 2];
            // Together with the back-translation below, this maps a point v to pivot + move +
            // R*S*(v - pivot), relative to the parent matrix.
            w.translate(m[b * 3] + px, m[b * 3 + 1] + py, m[b * 3 + 2] + pz);
            w.rotate(scratch.set(q[b * 4], q[b * 4 + 1], q[b * 4 + 2], q[b * 4 + 3]));
            final float scale = s[b];
            if (scale != 1.0F) w.scale(scale);
            w.translate(-px, -py, -pz);
        }
    }

    /**
     * Per-bone keyframe channels of one animation, indexed by bone; a null entry means that
     * channel has no track.
     */
    static final class Clip {
        final String name;
        final float fps;
        final int frames;
        final boolean loop;
        final int[][] rotKeys;
        final float[][] rotValues;
        final int[][] moveKeys;
        final float[][] moveValues;
        final int[][] scaleKeys;
        final float[][] scaleValues;

        Clip(final CosmeticFormat.Clip clip, final int bones) {
            this.name = clip.name();
            this.fps = clip.fps();
            this.frames = clip.frames();
            this.loop = clip.loop();
            rotKeys = new int[bones][];
            rotValues = new float[bones][];
            moveKeys = new int[bones][];
            moveValues = new float[bones][];
            scaleKeys = new int[bones][];
            scaleValues = new float[bones][];
            // If two tracks name the same bone, the later one overwrites any channel both provide.
            for (final CosmeticFormat.Track track : clip.tracks()) {
                final int b = track.bone();
                if (track.rot() != null) {
                    rotKeys[b] = track.rot().keys();
                    rotValues[b] = track.rot().values();
                }
                if (track.move() != null) {
                    moveKeys[b] = track.move().keys();
                    moveValues[b] = track.move().values();
                }
                if (track.scale() != null) {
                    scaleKeys[b] = track.scale().keys();
                    scaleValues[b] = track.scale().values();
                }
            }
        }

        double seconds() { return frames / (double) fps; }

        /** The frame shown at {@code seconds} - looping wraps, holding waits on the last frame. */
        float frameAt(final double seconds) {
            // Negative times clamp to 0. Example: fps 20, 40 frames, 2.5 s is frame 50, which
            // wraps to 10 when looping and stops at 39 otherwise.
            double t = Math.max(0.0, seconds) * fps;
            if (loop) t %= frames;
            else t = Math.min(t, frames - 1);
            return (float) t;
        }

        /** Whether {@code seconds} has reached the clip's end (its full length when looping, its last frame otherwise). */
        boolean finished(final double seconds) {
            // The non-looping threshold of frames - 1 matches the frame at which frameAt starts
            // holding.
            return seconds * fps >= (loop ? frames : frames - 1);
        }
    }

    /** The last key index whose frame is <= f, or 0 if there is none. */
    private static int segment(final int[] keys, final float f) {
        // Binary search with the upper middle, so lo = mid always makes progress. Example: keys
        // {0,5,12} at f 7 gives mid 1 (lo becomes 1), then mid 2 (hi becomes 1), so it returns 1.
        int lo = 0;
        int hi = keys.length - 1;
        while (lo < hi) {
            final int mid = (lo + hi + 1) >>> 1;
            if (keys[mid] <= f) lo = mid;
            else hi = mid - 1;
        }
        return lo;
    }

    CosmeticRig(final CosmeticFormat.Manifest manifest, final NativeImage glowImage) {
        final CosmeticFormat.Rig rig = manifest.rig();
        this.vertexCount = rig.vertexCount();
        final List<CosmeticFormat.RigBone> bones = rig.bones();
        this.boneCount = bones.size();

        pos = new float[vertexCount * 3];
        nrm = new float[vertexCount * 3];
        uv = new float[vertexCount * 2];
        vertexBone = new int[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            // Positions are stored as integers in 1/32 units.
            for (int k = 0; k < 3; k++) pos[i * 3 + k] = rig.positions()[i * 3 + k] / 32.0F;
            // Normals are decoded from a -127..127 range and renormalized; a near-zero one is
            // replaced by (0,-1,0).
            float nx = rig.normals()[i * 3] / 127.0F;
            float ny = rig.normals()[i * 3 + 1] / 127.0F;
            float nz = rig.normals()[i * 3 + 2] / 127.0F;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len < 1.0e-4F) {
                nx = 0.0F;
                ny = -1.0F;
                nz = 0.0F;
                len = 1.0F;
            }
            nrm[i * 3] = nx / len;
            nrm[i * 3 + 1] = ny / len;
            nrm[i * 3 + 2] = nz / len;
            // UVs are decoded from 0..65535 to 0..1.
            uv[i * 2] = rig.uvs()[i * 2] / 65535.0F;
            uv[i * 2 + 1] = rig.uvs()[i * 2 + 1] / 65535.0F;
            // The mask reads the byte as unsigned, giving bone indices 0 to 255.
            vertexBone[i] = rig.vertexBones()[i] & 255;
        }

        // Joints section present => soft vertices; a vertex with exactly one full 255 weight keeps its
        // single bone, every other vertex needs the 4-influence blend
        final int k = CosmeticFormat.RIG_INFLUENCES;
        int[] softIndex = null;
        int soft = 0;
        if (rig.joints() != null) {
            softIndex = new int[vertexCount];
            for (int i = 0; i < vertexCount; i++) {
                int full = 0;
                for (int j = 0; j < k; j++) if ((rig.weights()[i * k + j] & 255) == 255) full++;
                // Soft slots are numbered densely in vertex order, so the joint and weight arrays
                // hold only the vertices that blend.
                softIndex[i] = full == 1 ? -1 : soft++;
            }
        }
        // If joints exist but every vertex has exactly one full weight, no soft data is kept and
        // soft() returns false.
        if (soft > 0) {
            this.softIndex = softIndex;
            softJoint = new int[soft * k];
            softWeight = new float[soft * k];
            for (int i = 0; i < vertexCount; i++) {
                final int s = softIndex[i];
                if (s < 0) continue;
                for (int j = 0; j < k; j++) {
                    softJoint[s * k + j] = rig.joints()[i * k + j] & 255;
                    softWeight[s * k + j] = (rig.weights()[i * k + j] & 255) / 255.0F;
                }
            }
        } else {
            this.softIndex = null;
            softJoint = null;
            softWeight = null;
        }

        this.quads = pairTriangles(rig.triangles(), rig.triangleCount());
        this.quadCount = quads.length / 4;

        parent = new int[boneCount];
        pivot = new float[boneCount * 3];
        this.tail = new float[boneCount * 3];
        boneNames = new String[boneCount];
        for (int b = 0; b < boneCount; b++) {
            final CosmeticFormat.RigBone bone = bones.get(b);
            parent[b] = bone.parent();
            boneNames[b] = bone.name();
            System.arraycopy(bone.pivot(), 0, pivot, b * 3, 3);
            System.arraycopy(bone.tail(), 0, tail, b * 3, 3);
        }

        // Clip indices follow the map's iteration order, and index maps each clip name back to
        // that position.
        final Map<String, CosmeticFormat.Clip> animations = rig.animations();
        clips = new Clip[animations.size()];
        final Map<String, Integer> index = new HashMap<>();
        int c = 0;
        for (final CosmeticFormat.Clip clip : animations.values()) {
            index.put(clip.name(), c);
            clips[c++] = new Clip(clip, boneCount);
        }
        stateClip = new int[CosmeticFormat.STATE_KEYS.size()];
        for (int s = 0; s < stateClip.length; s++) {
            final String clip = rig.states().get(CosmeticFormat.STATE_KEYS.get(s));
            // A state with no clip gets -1.
            stateClip[s] = clip == null ? -1 : index.get(clip);
        }
        blendSeconds = (float) rig.blendSeconds();

        particles = new Particle[rig.particles().size()];
        for (int i = 0; i < particles.length; i++) {
            final CosmeticFormat.RigParticle p = rig.particles().get(i);
            long mask = p.states().isEmpty() ? -1L : 0L; // empty = every clip
            // Bits are set by clip index, matching the test in particlesIn.
            for (final String clip : p.states()) mask |= 1L << index.get(clip);
            particles[i] = new Particle(p.bone(), p.tail(), p.particle(), (float) p.perSecond(), p.color(), mask);
        }

        final CosmeticFormat.Emissive emissive = rig.emissive();
        glowFrames = emissive == null ? 1 : emissive.frames();
        frametimeTicks = emissive == null ? 1 : emissive.frametimeTicks();
        pulsePeriod = emissive == null ? 1.0F : (float) emissive.period();
        pulseMin = emissive == null ? 1.0F : (float) emissive.min();
        pulseMax = emissive == null ? 1.0F : (float) emissive.max();

        // Must run after uv, quads, quadCount and glowFrames are assigned, since glowQuads reads
        // all four.
        glowQuads = glowImage != null ? glowQuads(glowImage) : new int[0];
        glowCount = glowQuads.length;

        final CosmeticFormat.Attach attach = rig.attach();
        origin = attach == null ? null : new float[] {(float) attach.origin()[0], (float) attach.origin()[1], (float) attach.origin()[2]};
        mirrored = attach != null && attach.right();

        // Runs last because skin and restPose read the soft arrays, bones, clips and stateClip set
        // above.
        computeBounds();
    }

    public int vertexCount() { return vertexCount; }

    public int boneCount() { return boneCount; }

    public int quadCount() { return quadCount; }

    public int glowQuadCount() { return glowCount; }

    public List<String> clipNames() {
        final String[] names = new String[clips.length];
        for (int i = 0; i < clips.length; i++) names[i] = clips[i].name;
        // Names follow clip index order; the list cannot be modified.
        return List.of(names);
    }

    /** The clip played in {@code state}, falling back to the first state's clip. */
    public String clipFor(final String state) {
        // An unknown state name or an unmapped slot falls back to the first state's clip.
        final int s = CosmeticFormat.STATE_KEYS.indexOf(state);
        final int c = s < 0 ? -1 : stateClip[s];
        return clips[c >= 0 ? c : stateClip[0]].name;
    }

    /**
     * Returns the raw slot, which may be -1.
     */
    int stateClip(final int state) { return stateClip[state]; }

    public boolean has(final String state) {
        final int s = CosmeticFormat.STATE_KEYS.indexOf(state);
        return s >= 0 && stateClip[s] >= 0;
    }

    /**
     * Linear search by clip name; an unknown name yields 0.
     */
    public double clipSeconds(final String name) {
        for (final Clip clip : clips) {
            if (clip.name.equals(name)) return clip.seconds();
        }
        return 0.0;
    }

    public float[] pivot(final int bone) {
        // Returns a new array, so callers cannot change the stored pivots.
        return new float[] {pivot[bone * 3], pivot[bone * 3 + 1], pivot[bone * 3 + 2]};
    }

    /**
     * Returns a copy, or null when the rig has no attach section.
     */
    public float[] origin() { return origin == null ? null : origin.clone(); }

    /** Number of emitters active in {@code state}'s clip (the first state's clip if it has none). */
    public int particlesIn(final String state) {
        final int s = CosmeticFormat.STATE_KEYS.indexOf(state);
        final int c = s >= 0 && stateClip[s] >= 0 ? stateClip[s] : stateClip[0];
        int count = 0;
        for (final Particle p : particles) {
            // The shift binds tighter than &, so this tests bit c of the emitter's mask.
            if ((p.clips & 1L << c) != 0L) count++;
        }
        return count;
    }

    /**
     * Returns a copy, so callers cannot change the stored bounds.
     */
    public float[] bounds() { return bounds.clone(); }

    public int glowFrames() { return glowFrames; }

    /**
     * Each bone's parent index; a negative value marks a root, which starts from the identity
     * matrix.
     */
    final int[] parent;
    /** Flat boneCount x 3: each bone's rotation pivot. */
    final float[] pivot;
    /** Flat boneCount x 3: each bone's tail. */
    final float[] tail;
    /** Bone index -> authored name. */
    final String[] boneNames;
    final Clip[] clips;
    /** CosmeticFormat.STATE_KEYS slot -> clip index or -1. */
    final int[] stateClip;
    /** Transition blend window, seconds. */
    final float blendSeconds;
    /**
     * Unit normal per vertex, 3 floats each.
     */
    final float[] nrm;
    /**
     * Texture coordinates per vertex in 0..1, 2 floats each.
     */
    final float[] uv;
    /**
     * The single bone used for vertices without a soft slot.
     */
    final int[] vertexBone;
    /**
     * Per-vertex soft slot or -1; null when no vertex needs blending.
     */
    final int[] softIndex;
    /**
     * RIG_INFLUENCES joint indices per soft slot, read alongside softWeight.
     */
    final int[] softJoint;
    /**
     * RIG_INFLUENCES weights per soft slot, each a byte divided by 255.
     */
    final float[] softWeight;
}
