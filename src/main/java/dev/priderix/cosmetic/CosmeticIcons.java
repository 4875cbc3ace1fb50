/*
 * Builds square icons in memory on the CPU, so no GPU render pass is needed. The model and rig
 * paths share one pipeline. Vertices go through a fixed rotation, and the projected bounds are
 * fitted into the square inside a margin. Triangles or parallelograms are then rasterized against
 * a per-pixel depth buffer in which larger z wins. The texture is sampled with an alpha cutoff of
 * 26, and the color array is copied into a NativeImage; pixels never written stay 0, which is
 * fully transparent. The particles path only resamples and tints one flipbook frame.
 */
package dev.priderix.cosmetic;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Generates catalog icons in memory from a cosmetic's own model: the mesh is projected at a fixed three-quarter angle, depth-tested, and textured with the cosmetic's texture.
 */
public final class CosmeticIcons
{
    /**
     * Width and height of every icon in pixels; the 7.68 margin used below is 8% of it.
     */
    public static final int SIZE = 96;
    private CosmeticIcons() {}

    /**
     * Renders a model icon: projects the mesh through a fixed view, depth-tests it, and samples the texture (and glow, when present) with a small alpha cutoff.
     */
    static NativeImage model(CosmeticMesh mesh, NativeImage texture, NativeImage glow, boolean fromBehind)
    {
        // Pitch 18° down, then yaw -28° for the front view or 208° (180 + 28) for the matching
        // view from behind.
        final var view = new Matrix4f().rotateX((float) Math.toRadians(18.0D)).rotateY((float) Math.toRadians(fromBehind ? 208.0D : -28.0D));
        final var bones = mesh.restMatrices();

        // Vertex layout is [x y z | u v | nx ny nz] per 8-float stride; the normal of each quad's first vertex gives the face light.
        int faces = mesh.vertexCount() / 4;
        float[] sx = new float[faces * 4], sy = new float[faces * 4], sz = new float[faces * 4], su = new float[faces * 4], sv = new float[faces * 4];
        float[] light = new float[faces];
        var p = new Vector3f();
        var n = new Vector3f();
        var lightDir = new Vector3f(0.35F, 0.85F, 0.6F).normalize();
        int k = 0;
        for (int b = 0; b < mesh.boneCount; b++) {
            // Bone space is taken to view space by applying the bone's rest matrix first, then the
            // view.
            final var m = new Matrix4f(view).mul(bones[b]);
            final float[] v = mesh.vertices[b];
            for (int i = 0; i < v.length; i += CosmeticMesh.STRIDE) {
                m.transformPosition(v[i], v[i + 1], v[i + 2], p);
                sx[k] = p.x;
                // Y is negated so screen y grows downward like image rows.
                sy[k] = -p.y;
                sz[k] = p.z;
                su[k] = v[i + 3];
                sv[k] = v[i + 4];

                // The light value is 0.5 ambient plus up to 0.5 diffuse, plus 0.08 for faces whose
                // normal points to +z. A face aimed straight at the light with n.z > 0 gets 1.08,
                // so lit channels can pass 255 and are capped later.
                if (k % 4 == 0) {
                    m.transformDirection(v[i + 5], v[i + 6], v[i + 7], n).normalize();
                    light[k / 4] = 0.5F + 0.5F * Math.max(0.0F, n.dot(lightDir)) + (n.z > 0.0F ? 0.08F : 0.0F);
                }
                k++;
            }
        }

        final var image = new NativeImage(SIZE, SIZE, true);

        // An empty mesh yields a blank image; this also keeps the bounds below from staying at
        // ±MAX_VALUE.
        if (k == 0) {
            return image;
        }

        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

        for (int i = 0; i < k; i++) {
            minX = Math.min(minX, sx[i]);
            maxX = Math.max(maxX, sx[i]);
            minY = Math.min(minY, sy[i]);
            maxY = Math.max(maxY, sy[i]);
        }

        final float margin = 7.68F;
        // The larger extent is fitted into 96 - 2·7.68 = 80.64 px, and the 0.001 floor avoids
        // dividing by zero when all points coincide. For x from -1 to 1: scale = 40.32 and ox =
        // 7.68 + 40.32 = 48, so -1 maps to 7.68 and 1 maps to 88.32, which centres the model.
        final float scale = (SIZE - 2.0F * margin) / Math.max(0.001F, Math.max(maxX - minX, maxY - minY));
        float ox = (SIZE - (maxX - minX) * scale) / 2.0F - minX * scale;
        float oy = (SIZE - (maxY - minY) * scale) / 2.0F - minY * scale;
        for (int i = 0; i < k; i++) {
            sx[i] = sx[i] * scale + ox;
            sy[i] = sy[i] * scale + oy;
        }

        // Rasterize: each quad is treated as a parallelogram spanned by its first, second and fourth vertex, depth-tested and sampled against the texture (and the glow sheet when present).
        final float[] depth = new float[SIZE * SIZE];
        // Starting at -MAX_VALUE lets the first covering fragment always pass; a larger z is
        // treated as nearer.
        Arrays.fill(depth, -Float.MAX_VALUE);
        final int[] color = new int[SIZE * SIZE];
        final int tw = texture.getWidth();
        final int th = texture.getHeight();

        for (int f = 0; f < faces; f++) {
            final int i0 = f * 4, i1 = i0 + 1, i3 = i0 + 3;
            final float e1x = sx[i1] - sx[i0], e1y = sy[i1] - sy[i0];
            final float e2x = sx[i3] - sx[i0], e2y = sy[i3] - sy[i0];
            // Det is the 2D cross product of the two edges; near zero means the face is seen
            // edge-on and has no area to fill.
            final float det = e1x * e2y - e1y * e2x;

            if (Math.abs(det) < 1e-4F) {
                continue;
            }

            // The pixel box spans all four corners and is clamped to the image.
            final int x0 = Math.max(0, (int) Math.floor(Math.min(Math.min(sx[i0], sx[i1]), Math.min(sx[i0 + 2], sx[i3]))));
            final int x1 = Math.min(SIZE - 1, (int) Math.ceil(Math.max(Math.max(sx[i0], sx[i1]), Math.max(sx[i0 + 2], sx[i3]))));
            final int y0 = Math.max(0, (int) Math.floor(Math.min(Math.min(sy[i0], sy[i1]), Math.min(sy[i0 + 2], sy[i3]))));
            final int y1 = Math.min(SIZE - 1, (int) Math.ceil(Math.max(Math.max(sy[i0], sy[i1]), Math.max(sy[i0 + 2], sy[i3]))));

            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    final float ax = x + 0.5F - sx[i0];
                    final float ay = y + 0.5F - sy[i0];
                    // Solving pixel = v0 + s·e1 + t·e2 by Cramer's rule gives s and t. A pixel
                    // centre on v1 gives s = 1, t = 0. The 0.001 slack on the 0..1 range closes
                    // hairline seams between neighbouring quads.
                    final float s = (ax * e2y - ay * e2x) / det;
                    final float t = (e1x * ay - e1y * ax) / det;

                    if (s < -0.001F || s > 1.001F || t < -0.001F || t > 1.001F) {
                        continue;
                    }

                    // Depth is interpolated on the same s, t plane as the corners.
                    final float z = sz[i0] + s * (sz[i1] - sz[i0]) + t * (sz[i3] - sz[i0]);
                    final int index = y * SIZE + x;

                    // The depth test runs before sampling, but depth is only written after the
                    // alpha test, so cut-out texels never hide what is behind them.
                    if (z <= depth[index]) {
                        continue;
                    }

                    // S and t are pulled just inside the face so fragments in the slack band do
                    // not read the neighbouring texel.
                    final float cs = Math.clamp(s, 0.002F, 0.998F);
                    final float ct = Math.clamp(t, 0.002F, 0.998F);
                    final float u = su[i0] + cs * (su[i1] - su[i0]) + ct * (su[i3] - su[i0]);
                    final float v = sv[i0] + cs * (sv[i1] - sv[i0]) + ct * (sv[i3] - sv[i0]);
                    // UVs are normalized 0..1 and are turned into clamped texel indices.
                    final int px = Math.clamp((int) Math.floor(u * tw), 0, tw - 1);
                    final int py = Math.clamp((int) Math.floor(v * th), 0, th - 1);
                    final int argb = texture.getPixel(px, py);
                    // The glow is read at the texture's texel coordinates, so it is addressed as
                    // if it had the texture's size.
                    final int glowArgb = glow != null ? glow.getPixel(px, py) : 0;

                    // The fragment is dropped only when both sheets are below 26 of 255, so a
                    // glow-only texel still draws.
                    if (argb >>> 24 < 26 && glowArgb >>> 24 < 26) {
                        continue;
                    }

                    depth[index] = z;
                    final float l = light[f];
                    int a = argb >>> 24;
                    // Shading scales each channel and is capped, e.g. 240 × 1.08 = 259.2 becomes
                    // 255.
                    int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * l));
                    int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * l));
                    int bl = Math.min(255, Math.round((argb & 0xFF) * l));

                    if (glowArgb >>> 24 > 0) {
                        // Blend the glow over the lit color by its alpha.
                        final float ga = (glowArgb >>> 24) / 255.0F;
                        r = Math.round(r * (1.0F - ga) + ((glowArgb >> 16) & 0xFF) * ga);
                        g = Math.round(g * (1.0F - ga) + ((glowArgb >> 8) & 0xFF) * ga);
                        bl = Math.round(bl * (1.0F - ga) + (glowArgb & 0xFF) * ga);
                        a = Math.max(a, glowArgb >>> 24);
                    }

                    // Alpha is raised to at least the cutoff, so glow-lit fragments over a faint
                    // texture stay visible.
                    color[index] = (Math.max(a, 26) << 24) | (r << 16) | (g << 8) | bl;
                }
            }
        }

        // Only pixels written by a fragment are non-zero; the rest copy out as transparent.
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                image.setPixel(x, y, color[y * SIZE + x]);
            }
        }
        return image;
    }

    /**
     * Renders a skinned rig icon in its rest pose: projected, depth-tested, shaded by the mesh normals, with the first glow flipbook frame added on top. Back-slot models are viewed from behind.
     */
    static NativeImage rig(CosmeticRig rig, NativeImage texture, NativeImage glow, String slot)
    {
        // Slot names are compared exactly, and slot must not be null.
        final boolean back = slot.equals("back");
        final boolean aura = slot.equals("aura");
        // Back-slot models are mirrored to be seen from behind; others flip Z to face the camera. The aura gets a steeper pitch.
        final var base = back ? new Matrix4f().scaling(-1.0F, -1.0F, 1.0F) : new Matrix4f().scaling(1.0F, -1.0F, -1.0F);
        final var view = new Matrix4f()
                .rotateX((float) Math.toRadians(aura ? 32.0D : 18.0D))
                .rotateY((float) Math.toRadians(back ? 28.0D : -28.0D))
                .mul(base);
        // The rest-pose bone matrices are computed once and used both to skin positions and to
        // turn normals.
        final var bones = rig.restPose(new Quaternionf());
        final int n = rig.vertexCount;
        float[] sx = new float[n], sy = new float[n], sz = new float[n];
        var p = new Vector3f();
        var scratch = new Vector3f();
        var m = new Matrix4f();

        for (int i = 0; i < n; i++) {
            rig.skin(i, bones, p, scratch);
            // The view is applied after skinning, so it acts on posed model-space positions.
            view.transformPosition(p);
            sx[i] = p.x;
            sy[i] = -p.y;
            sz[i] = p.z;
        }

        final var image = new NativeImage(SIZE, SIZE, true);
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;

        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, sx[i]);
            maxX = Math.max(maxX, sx[i]);
            minY = Math.min(minY, sy[i]);
            maxY = Math.max(maxY, sy[i]);
        }

        final float margin = 7.68F;
        final float scale = (SIZE - 2.0F * margin) / Math.max(0.001F, Math.max(maxX - minX, maxY - minY));
        float ox = (SIZE - (maxX - minX) * scale) / 2.0F - minX * scale;
        float oy = (SIZE - (maxY - minY) * scale) / 2.0F - minY * scale;
        for (int i = 0; i < n; i++) {
            sx[i] = sx[i] * scale + ox;
            sy[i] = sy[i] * scale + oy;
        }

        final float[] depth = new float[SIZE * SIZE];
        Arrays.fill(depth, -Float.MAX_VALUE);
        final int[] color = new int[SIZE * SIZE];
        final int tw = texture.getWidth(), th = texture.getHeight();
        // The glow sheet is treated as a vertical stack of rig.glowFrames frames, and only the top
        // one is sampled. For example, a 64-pixel sheet with 4 frames gives 16.
        final int glowFrameH = glow == null ? 1 : Math.max(1, glow.getHeight() / rig.glowFrames);
        final var lightDir = new Vector3f(0.35F, 0.85F, 0.6F).normalize();
        var normal = new Vector3f();
        final int[] quads = rig.quads;

        for (int q = 0; q < rig.quadCount; q++) {
            for (int half = 0; half < 2; half++) {
                // Each quad is split into triangles (0,1,2) and (2,3,0); a quad with a repeated
                // index collapses to one triangle, and the degenerate half is skipped.
                final int a = quads[q * 4 + (half == 0 ? 0 : 2)], b = quads[q * 4 + (half == 0 ? 1 : 3)], c = quads[q * 4 + (half == 0 ? 2 : 0)];

                if (a == b || b == c || a == c) {
                    continue;
                }

                // Det is twice the signed screen area of the triangle.
                final float det = (sx[b] - sx[a]) * (sy[c] - sy[a]) - (sx[c] - sx[a]) * (sy[b] - sy[a]);

                if (Math.abs(det) < 1e-5F) {
                    continue;
                }

                // The flat normal comes from vertex a through a's bone only. It is flipped toward
                // +z so both sides light the same, and the constant +0.08 puts light in the range
                // 0.58 to 1.08.
                m.set(view).mul(bones[rig.vertexBone[a]]).transformDirection(rig.nrm[a * 3], rig.nrm[a * 3 + 1], rig.nrm[a * 3 + 2], normal).normalize();

                if (normal.z < 0.0F) {
                    normal.negate();
                }

                final float light = 0.5F + 0.5F * Math.max(0.0F, normal.dot(lightDir)) + 0.08F;
                final int x0 = Math.max(0, (int) Math.floor(Math.min(sx[a], Math.min(sx[b], sx[c]))));
                final int x1 = Math.min(SIZE - 1, (int) Math.ceil(Math.max(sx[a], Math.max(sx[b], sx[c]))));
                final int y0 = Math.max(0, (int) Math.floor(Math.min(sy[a], Math.min(sy[b], sy[c]))));
                final int y1 = Math.min(SIZE - 1, (int) Math.ceil(Math.max(sy[a], Math.max(sy[b], sy[c]))));

                for (int y = y0; y <= y1; y++) {
                    for (int x = x0; x <= x1; x++) {
                        final float px = x + 0.5F, py = y + 0.5F;
                        // Barycentric weights of the pixel centre; -0.01 slack widens each edge
                        // slightly to close seams.
                        final float wb = ((px - sx[a]) * (sy[c] - sy[a]) - (sx[c] - sx[a]) * (py - sy[a])) / det;
                        final float wc = ((sx[b] - sx[a]) * (py - sy[a]) - (px - sx[a]) * (sy[b] - sy[a])) / det;
                        final float wa = 1.0F - wb - wc;

                        if (wa < -0.01F || wb < -0.01F || wc < -0.01F) {
                            continue;
                        }

                        final float z = wa * sz[a] + wb * sz[b] + wc * sz[c];
                        final int index = y * SIZE + x;

                        if (z <= depth[index]) {
                            continue;
                        }

                        // Weights are clamped and renormalized so slack-band pixels sample inside
                        // the triangle: wa = -0.005, wb = 0.5, wc = 0.505 gives ca = 0 and sum =
                        // 1.005.
                        final float ca = Math.clamp(wa, 0.0F, 1.0F), cb = Math.clamp(wb, 0.0F, 1.0F), cc = Math.clamp(wc, 0.0F, 1.0F);
                        final float sum = Math.max(1e-6F, ca + cb + cc);
                        final float u = (ca * rig.uv[a * 2] + cb * rig.uv[b * 2] + cc * rig.uv[c * 2]) / sum;
                        final float v = (ca * rig.uv[a * 2 + 1] + cb * rig.uv[b * 2 + 1] + cc * rig.uv[c * 2 + 1]) / sum;
                        final int tx = Math.clamp((int) Math.floor(u * tw), 0, tw - 1);
                        final int ty = Math.clamp((int) Math.floor(v * th), 0, th - 1);
                        final int argb = texture.getPixel(tx, ty);
                        int glowArgb = 0;

                        if (glow != null) {
                            final int gx = Math.clamp((int) Math.floor(u * glow.getWidth()), 0, glow.getWidth() - 1);
                            // V is scaled by one frame's height, so the full 0..1 range lands in
                            // the first frame while u spans the whole width.
                            final int gy = Math.clamp((int) Math.floor(v * glowFrameH), 0, glowFrameH - 1);
                            glowArgb = glow.getPixel(gx, gy);
                        }

                        // Here only the texture alpha decides coverage, so a glow cannot reveal a
                        // transparent texel.
                        if (argb >>> 24 < 26) {
                            continue;
                        }

                        depth[index] = z;
                        int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * light));
                        int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * light));
                        int bl = Math.min(255, Math.round((argb & 0xFF) * light));

                        if (glowArgb >>> 24 > 0) {
                            // The glow is added on top of the lit color.
                            final float ga = (glowArgb >>> 24) / 255.0F;
                            // The glow is added by its alpha and capped, and the output alpha is
                            // always opaque.
                            r = Math.min(255, Math.round(r + ((glowArgb >> 16) & 0xFF) * ga));
                            g = Math.min(255, Math.round(g + ((glowArgb >> 8) & 0xFF) * ga));
                            bl = Math.min(255, Math.round(bl + (glowArgb & 0xFF) * ga));
                        }

                        color[index] = 0xFF000000 | (r << 16) | (g << 8) | bl;
                    }
                }
            }
        }

        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                image.setPixel(x, y, color[y * SIZE + x]);
            }
        }
        return image;
    }

    /// Particle icons: the first square frame of the flipbook strip, scaled into the cell inside a margin and tinted with the particle color.
    static NativeImage particles(NativeImage strip, CosmeticFormat.Particles particles)
    {
        // A 16-pixel margin leaves a 64-pixel inner square.
        final var image = new NativeImage(SIZE, SIZE, true);
        final int height = strip.getHeight();
        final int tint = particles.color();

        final int margin = 16;
        final int inner = SIZE - 2 * margin;

        for (int y = 0; y < inner; y++) {
            for (int x = 0; x < inner; x++) {
                // Nearest-neighbour sampling reads the leftmost height × height square of the
                // strip. With height 16, x values 0 to 3 all read column 0. The min guards the
                // last row and column.
                final int argb = strip.getPixel(Math.min(height - 1, x * height / inner), Math.min(height - 1, y * height / inner));

                // Each channel is multiplied by the tint channel and divided by 255, e.g. 200 ×
                // 128 / 255 = 100. Alpha is kept from the strip, and the tint's alpha is ignored.
                int r = ((argb >> 16) & 255) * ((tint >> 16) & 255) / 255;
                int g = ((argb >> 8) & 255) * ((tint >> 8) & 255) / 255;
                int bl = (argb & 255) * (tint & 255) / 255;
                image.setPixel(margin + x, margin + y, (argb & 0xFF000000) | (r << 16) | (g << 8) | bl);
            }
        }
        return image;
    }
}
