/*
 * Renders a cape as a bent, waving strip of cloth, and also offers a colour-bleed helper for
 * textures. submit poses the humanoid model and advances a per-entity Motion record kept in a
 * static map. It then raises the cloth in up to three passes: each pass builds a Shape grid from
 * the motion and a trial lift, and legLift casts rays through the leg boxes to find how many more
 * degrees are needed. The smoothed lift gives the final Shape, which emit and emitGlow turn into
 * quads in the cape's pixel space.
 */
package dev.priderix.cosmetic;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the cape as a bending cloth grid. The cape is lifted as far as needed to clear both legs,
 * including their back swing, and its motion is smoothed per entity id.
 */
public final class CapeCloth {
	/**
	 * Grid resolution: 16 segments down the cape and 6 across, so every Shape array has 17 by 7
	 * vertices.
	 */
	private static final int ROWS = 16;
	private static final int COLS = 6;
	/**
	 * Cape size in model pixels; capeSpace scales by 1/16 so these values are used directly as
	 * coordinates.
	 */
	private static final float WIDTH = 10f;
	private static final float LENGTH = 16f;
	private static final float THICKNESS = 1f;
	private static final float CLEARANCE = 0.6f;
	/**
	 * Exponential smoothing time constants in ticks; a larger value follows the target more
	 * slowly.
	 */
	private static final float TAU_LEAN = 3f;
	private static final float TAU_LEAN2 = 4f;
	private static final float TAU_FLAP = 5f;
	/**
	 * Lift rises with a short constant and falls with a long one, so the cape jumps clear of a leg
	 * quickly and settles back slowly.
	 */
	private static final float TAU_RISE = 0.75f;
	private static final float TAU_FALL = 15f;

	/**
	 * Upper bound in degrees for the leg-clearance lift; lean is also divided by it to get a 0..1
	 * motion factor.
	 */
	private static final float MAX_LIFT = 70f;
	/**
	 * Smoothed motion keyed by render-state id; entries live across frames and are pruned in
	 * motion().
	 */
	private static final Map<Integer, Motion> MOTION = new HashMap<>();
	private static int calls;

	private CapeCloth() {}

	/**
	 * submit casts to HumanoidModel and fetches the "cape" child without checking, so callers must
	 * pass only models accepted here.
	 */
	public static boolean supports(Model<?> model) {
		return model instanceof HumanoidModel<?> body && body.body.hasChild("cape");
	}

	public static void submit(SubmitNodeCollector nodes, Model model, AvatarRenderState state, PoseStack pose, Identifier texture, Identifier glow, int light, int overlay) {
		HumanoidModel<?> body = (HumanoidModel<?>) model;
		// Poses the leg and body parts from this state before their rotations are read for the
		// cape and for the leg tests.
		model.setupAnim(state);
		ModelPart capePart = body.body.getChild("cape");
		Motion motion = motion(state);
		float lean2 = motion.lean2 / 2f;

		// Built on a fresh stack, without the caller's world transform, so its inverse maps
		// model-root space into cape pixel space; toPart builds leg matrices the same way so the
		// two combine.
		PoseStack space = new PoseStack();
		capeSpace(space, body, capePart, lean2);
		Matrix4f capeInverse = new Matrix4f(space.last().pose()).invert();
		// Taking the larger of smoothed and current walk speed lets the back-swing test react as
		// soon as walking starts.
		float walk = Math.clamp(Math.max(motion.walk, state.walkAnimationSpeed), 0f, 1f);

		// Per-call blend factors for follow. With dt = 1 tick, rise = 1 - e^(-1/0.75) ≈ 0.74 and
		// keep = e^(-1/15) ≈ 0.94; with dt = 0 (same tick again), rise is 0 and keep is 1, so lift
		// stays put.
		float rise = 1f - (float) Math.exp(-motion.dt / TAU_RISE);
		float keep = (float) Math.exp(-motion.dt / TAU_FALL);

		// Raise the cape in a few passes until the legs no longer poke through it.
		float lift = 0f;
		// Each pass adds 110% of the reported shortfall, because raising the cloth also moves it
		// along the leg and can expose new overlap. Example: a shortfall of 10 degrees gives lift
		// 11; a pass reporting at most 0.05 stops early.
		for (int pass = 0; pass < 3; pass++) {
			float more = legLift(shape(motion, lift), body, capeInverse, walk);
			if (more <= 0.05f) break;
			lift = Math.min(MAX_LIFT, lift + more * 1.10f);
		}
		// The smoothed lift, not the raw target, shapes what is drawn; a new or reset entity
		// starts from 0.
		motion.lift = follow(motion.lift, lift, rise, keep);
		Shape shape = shape(motion, motion.lift);

		pose.pushPose();
		capeSpace(pose, body, capePart, lean2);
		// Both geometry callbacks capture the same Shape, so the glow layer lines up with the
		// cloth.
		nodes.submitCustomGeometry(pose, RenderTypes.entityCutout(texture), (p, vertices) -> emit(p, vertices, shape, light, overlay));
		if (glow != null) {
			nodes.submitCustomGeometry(pose, RenderTypes.eyes(glow), (p, vertices) -> emitGlow(p, vertices, shape, overlay));
		}
		pose.popPose();
	}

	/**
	 * Moves up by a fraction rise of the gap, but decays down by the factor keep and never below
	 * target. Example: now 20, target 0, keep 0.94 gives 18.8; now 0, target 20, rise 0.74 gives
	 * 14.8.
	 */
	private static float follow(float now, float target, float rise, float keep) {
		return target > now ? now + (target - now) * rise : Math.max(target, now * keep);
	}

	/**
	 * Chains root, body and the cape pivot (converted from pixels to blocks), tilts about Z by the
	 * given degrees, then scales by 1/16 so cape geometry is written in pixels.
	 */
	private static void capeSpace(PoseStack pose, HumanoidModel<?> body, ModelPart capePart, float lean2) {
		body.root().translateAndRotate(pose);
		body.body.translateAndRotate(pose);
		pose.translate(capePart.x / 16f, capePart.y / 16f, capePart.z / 16f);
		pose.rotateDegrees(Axis.ZP, lean2);
		pose.scale(0.0625f, 0.0625f, 0.0625f);
	}

	/**
	 * Per-entity state: smoothed lean, lean2, flap and walk, wave phase in radians, smoothed lift
	 * in degrees, last ageInTicks seen, ticks elapsed since the previous call, and the nanoTime of
	 * last use for pruning.
	 */
	private static final class Motion {
		float lean;
		float lean2;
		float flap;
		float walk;
		float phase;
		float lift;
		float age;
		float dt;
		long used;
	}

	private static Motion motion(AvatarRenderState state) {
		long now = System.nanoTime();
		// Every 512th call drops entries unused for more than 10 seconds of nanoTime.
		if (++calls % 512 == 0) MOTION.values().removeIf(v -> now - v.used > 10_000_000_000L);

		Motion m = MOTION.get(state.id);
		float dt = m == null ? -1f : state.ageInTicks - m.age;
		// A new entry, a non-finite gap, a backwards age or a jump over 40 ticks snaps all
		// smoothed values to the current state and zeroes lift and dt. The phase is seeded from
		// the id so different entities wave out of step.
		if (m == null || !Float.isFinite(dt) || dt < 0f || dt > 40f) {
			if (m == null) {
				m = new Motion();
				MOTION.put(state.id, m);
			}
			m.lean = state.capeLean;
			m.lean2 = state.capeLean2;
			m.flap = state.capeFlap;
			m.walk = state.walkAnimationSpeed;
			m.phase = (state.id % 97) * 0.37f;
			m.lift = 0f;
			dt = 0f;
		}
		m.age = state.ageInTicks;
		m.used = now;
		m.dt = dt;

		// Each value moves toward its target by 1 - e^(-dt/tau). Example: dt 1 with tau 3 closes
		// about 28% of the gap.
		if (dt > 0f) {
			m.lean += (state.capeLean - m.lean) * (1f - (float) Math.exp(-dt / TAU_LEAN));
			m.lean2 += (state.capeLean2 - m.lean2) * (1f - (float) Math.exp(-dt / TAU_LEAN2));
			m.flap += (state.capeFlap - m.flap) * (1f - (float) Math.exp(-dt / TAU_FLAP));
			m.walk += (state.walkAnimationSpeed - m.walk) * (1f - (float) Math.exp(-dt / TAU_LEAN));
			float motion = Math.clamp(m.lean / MAX_LIFT, 0f, 1f);
			// Phase advances by (2.6 + 5.5 * motion) radians per 20 ticks. The wrap value is 200π;
			// since 1.3 and 1.7 times it are also whole turns, all three sine terms in shape stay
			// continuous across the wrap.
			m.phase = (m.phase + (dt / 20f) * (2.6f + motion * 5.5f)) % 628.31854f;
		}
		return m;
	}

	/**
	 * y and z hold the cloth surface per grid vertex (row, column), ny and nz its unit normal in
	 * the Y-Z plane, angle the tilt in degrees per row segment, and halfLeft and halfRight the
	 * half-widths per row.
	 */
	private record Shape(float[][] y, float[][] z, float[][] ny, float[][] nz, float[] angle, float[] halfLeft, float[] halfRight) {}

	private static Shape shape(Motion m, float lift) {
		// Base tilt in degrees is the larger of a walk term and a lean/flap term. Example:
		// standing still with no lean or flap gives max(3, 6) = 6; full walk gives 23.
		float base = Math.max(3f + 20f * Math.clamp(m.walk, 0f, 1f), 6f + m.lean / 2f + m.flap);
		float motion = Math.clamp(m.lean / MAX_LIFT, 0f, 1f);
		float amplitude = 2.2f + motion * 7f;

		float phase = m.phase;
		float[] angle = new float[ROWS];
		for (int i = 0; i < ROWS; i++) {
			float s = (i + 0.5f) / ROWS;
			// Tilt grows from 0.45x base at the top to about 1.55x at the bottom, and lift is
			// weighted 0.8 to 1.2 along the length, so the lower cloth swings further.
			float bend = base * (0.45f + 1.10f * s) + lift * (0.80f + 0.40f * s);
			// Two waves travel down the cape, each scaled by s so the attached top stays still;
			// the sum is clamped to 0..110 degrees.
			float wave = amplitude * s * (float) Math.sin(phase - s * 6.5f)
				+ amplitude * 0.35f * s * (float) Math.sin(phase * 1.7f - s * 11f + 1.3f);
			angle[i] = Math.clamp(bend + wave, 0f, 110f);
		}
		float segment = LENGTH / ROWS;
		float[] cy = new float[ROWS + 1];
		float[] cz = new float[ROWS + 1];
		float[] na = new float[ROWS + 1];
		// Integrates the centreline: each segment is LENGTH/ROWS = 1 pixel long, with angle 0
		// hanging straight along +y and 90 pointing along +z.
		for (int i = 0; i < ROWS; i++) {
			double a = Math.toRadians(angle[i]);
			cy[i + 1] = cy[i] + (float) Math.cos(a) * segment;
			cz[i + 1] = cz[i] + (float) Math.sin(a) * segment;
		}
		for (int j = 0; j <= ROWS; j++) {
			// Vertex normals use the mean of the two adjacent segment angles; the top and bottom
			// ends use their single segment.
			float a = j == 0 ? angle[0] : j == ROWS ? angle[ROWS - 1] : (angle[j - 1] + angle[j]) / 2f;
			na[j] = (float) Math.toRadians(a);
		}

		float[][] y = new float[ROWS + 1][COLS + 1];
		float[][] z = new float[ROWS + 1][COLS + 1];
		float[][] ny = new float[ROWS + 1][COLS + 1];
		float[][] nz = new float[ROWS + 1][COLS + 1];
		float[] halfLeft = new float[ROWS + 1];
		float[] halfRight = new float[ROWS + 1];
		for (int j = 0; j <= ROWS; j++) {
			float s = (float) j / ROWS;
			// (-sin a, cos a) is perpendicular to the segment direction (cos a, sin a).
			float nY = -(float) Math.sin(na[j]);
			float nZ = (float) Math.cos(na[j]);
			halfLeft[j] = WIDTH / 2f;
			halfRight[j] = WIDTH / 2f;
			for (int c = 0; c <= COLS; c++) {
				float u = (float) c / COLS * 2f - 1f;
				// Bulge is parabolic across the width, zero at both side edges and largest in the
				// middle, and grows toward the bottom; flutter adds a ripple across the width.
				// Both offset the vertex along its normal.
				float bulge = (0.25f + motion * 0.60f) * s * (1f - u * u);
				float flutter = (0.12f + motion * 0.35f) * s * (float) Math.sin(phase * 1.3f + u * 2.4f - s * 4f);
				float offset = bulge + flutter;
				y[j][c] = cy[j] + nY * offset;
				z[j][c] = cz[j] + nZ * offset;
				ny[j][c] = nY;
				nz[j][c] = nZ;
			}
		}
		return new Shape(y, z, ny, nz, angle, halfLeft, halfRight);
	}

	private static float legLift(Shape shape, HumanoidModel<?> body, Matrix4f capeInverse, float walk) {
		// Holds, per vertex, how far along +z it must move to clear the legs; both legs and their
		// back swing all write into it by maximum.
		float[][] push = new float[ROWS + 1][COLS + 1];
		// The box (-2,0,-2)..(2,12,2) is the leg volume in leg-local pixels; walk * 1.4 is the
		// extra xRot tested.
		swing(shape, push, body, body.rightLeg, -2f, 0f, -2f, 2f, 12f, 2f, walk * 1.4f, capeInverse);
		swing(shape, push, body, body.leftLeg, -2f, 0f, -2f, 2f, 12f, 2f, walk * 1.4f, capeInverse);

		float segment = LENGTH / ROWS;
		float lever = 0f;
		float most = 0f;
		for (int j = 1; j <= ROWS; j++) {
			// lever is the vertical distance of row j below the pivot, summed along the
			// centreline.
			lever += (float) Math.cos(Math.toRadians(shape.angle()[j - 1])) * segment;
			float need = 0f;
			for (int c = 0; c <= COLS; c++) need = Math.max(need, push[j][c]);
			// Converts the needed z push into a rotation with angle ≈ arc / radius. Example: push
			// 1 at lever 10 gives 0.1 rad ≈ 5.7 degrees. Rows within 2 pixels of the pivot are
			// skipped, since tiny levers would give huge angles.
			if (need > 0f && lever > 2f) most = Math.max(most, (float) Math.toDegrees(need / lever));
		}
		return most;
	}

	/**
	 * Copies the image into a flat array, bleeds it, and writes pixels back only when a colour
	 * changed.
	 */
	public static void bleed(NativeImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) argb[y * w + x] = image.getPixel(x, y);
		}
		if (!bleed(argb, w, h)) return;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) image.setPixel(x, y, argb[y * w + x]);
		}
	}

	/**
	 * Spreads the colour of opaque pixels outward into transparent ones, layer by layer, keeping alpha.
	 * Returns whether any pixel changed.
	 */
	public static boolean bleed(int[] argb, int w, int h) {
		// Pixels with non-zero alpha seed the fill; the array must hold exactly w * h entries.
		boolean[] done = new boolean[w * h];
		int[] layer = new int[w * h];
		int count = 0;
		for (int i = 0; i < argb.length; i++) {
			if (argb[i] >>> 24 != 0) {
				done[i] = true;
				count++;
			}
		}
		// With no coloured pixel there is nothing to spread, and with no transparent pixel there
		// is nothing to fill.
		if (count == 0 || count == argb.length) return false;

		int size = 0;
		boolean[] queued = new boolean[w * h];
		for (int i = 0; i < argb.length; i++) {
			if (!done[i] && touches(done, i, w, h)) {
				layer[size++] = i;
				queued[i] = true;
			}
		}
		boolean changed = false;
		int[] colors = new int[w * h];
		int[] next = new int[w * h];
		// Each layer averages the colour of already-done 8-neighbours. All averages are computed
		// before any are written, so pixels in the same layer do not feed each other. Example: one
		// red and one blue neighbour give (127, 0, 127), using integer division.
		while (size > 0) {
			for (int k = 0; k < size; k++) {
				int i = layer[k];
				int x = i % w;
				int y = i / w;
				int r = 0, g = 0, b = 0, n = 0;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int nx = x + dx;
						int ny = y + dy;
						if ((dx == 0 && dy == 0) || nx < 0 || ny < 0 || nx >= w || ny >= h || !done[ny * w + nx]) continue;
						int p = argb[ny * w + nx];
						r += p >> 16 & 0xFF;
						g += p >> 8 & 0xFF;
						b += p & 0xFF;
						n++;
					}
				}
				colors[k] = n == 0 ? 0 : (r / n) << 16 | (g / n) << 8 | (b / n);
			}
			int nextSize = 0;
			for (int k = 0; k < size; k++) {
				int i = layer[k];
				if ((argb[i] & 0xFFFFFF) != colors[k]) changed = true;
				// Only the RGB bits are replaced; alpha is kept, so transparent pixels stay
				// transparent.
				argb[i] = argb[i] & 0xFF000000 | colors[k];
				done[i] = true;
			}
			// The next layer is every not-yet-done, not-yet-queued neighbour of this layer. queued
			// ensures each index is added at most once, so layer and next never exceed w * h.
			for (int k = 0; k < size; k++) {
				int i = layer[k];
				int x = i % w;
				int y = i / w;
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						int nx = x + dx;
						int ny = y + dy;
						if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
						int n = ny * w + nx;
						if (done[n] || queued[n]) continue;
						queued[n] = true;
						next[nextSize++] = n;
					}
				}
			}
			int[] t = layer;
			layer = next;
			next = t;
			size = nextSize;
		}
		return changed;
	}

	/**
	 * True when any in-bounds pixel in the 3x3 block around i is done.
	 */
	private static boolean touches(boolean[] done, int i, int w, int h) {
		int x = i % w;
		int y = i / w;
		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				int nx = x + dx;
				int ny = y + dy;
				if (nx >= 0 && ny >= 0 && nx < w && ny < h && done[ny * w + nx]) return true;
			}
		}
		return false;
	}

	/**
	 * Tests the leg as posed, then, if the back-swing angle exceeds the current xRot by more than
	 * 0.05, tests again at that angle. The finally block restores xRot so the model is left as
	 * setupAnim posed it.
	 */
	private static void swing(Shape shape, float[][] push, HumanoidModel<?> body, ModelPart part, float x0, float y0, float z0, float x1, float y1, float z1, float backSwing, Matrix4f capeInverse) {
		limb(shape, push, body, part, x0, y0, z0, x1, y1, z1, capeInverse);
		if (backSwing > part.xRot + 0.05f) {
			float now = part.xRot;
			part.xRot = backSwing;
			try {
				limb(shape, push, body, part, x0, y0, z0, x1, y1, z1, capeInverse);
			} finally {
				part.xRot = now;
			}
		}
	}

	/**
	 * Returns a matrix from cape pixel space into the part's local pixel space, the inverse of
	 * cape-inverse times part-to-root.
	 */
	private static Matrix4f toPart(HumanoidModel<?> body, ModelPart part, Matrix4f capeInverse) {
		PoseStack ps = new PoseStack();
		body.root().translateAndRotate(ps);
		part.translateAndRotate(ps);
		ps.scale(0.0625f, 0.0625f, 0.0625f);
		return new Matrix4f(capeInverse).mul(ps.last().pose()).invert();
	}

	private static void limb(Shape shape, float[][] push, HumanoidModel<?> body, ModelPart part, float x0, float y0, float z0, float x1, float y1, float z1, Matrix4f capeInverse) {
		Matrix4f toPart = toPart(body, part, capeInverse);
		// The cape's +z axis in leg space; rays along it measure how far back the cloth must go.
		Vector3f dir = toPart.transformDirection(0, 0, 1, new Vector3f());
		Vector3f o = new Vector3f();
		float[] mins = {x0, y0, z0}, maxs = {x1, y1, z1};
		for (int j = 0; j <= ROWS; j++) {
			for (int c = 0; c <= COLS; c++) {
				// Vertices less than 6 pixels below the pivot are not tested.
				if (shape.y[j][c] < 6f) continue;
				float best = -1e6f;
				float halfCol = (shape.halfLeft()[j] + shape.halfRight()[j]) / COLS / 2f;
				float gx = x(shape, j, c);
				float gy = shape.y[j][c];
				// Samples the vertex and four points half a column to each side and half a pixel
				// up and down, clamped to the cape width, all on the z = 0 plane, and keeps the
				// deepest exit.
				for (int k = 0; k < 5; k++) {
					float dx = k == 1 ? -halfCol : k == 2 ? halfCol : 0f;
					float dy = k == 3 ? -0.5f : k == 4 ? 0.5f : 0f;
					toPart.transformPosition(Math.clamp(gx + dx, -shape.halfRight()[j], shape.halfLeft()[j]), gy + dy, 0f, o);
					best = Math.max(best, exitDepth(o, dir, mins, maxs));
				}
				// All five rays missed the box.
				if (best < -100_000f) continue;
				// Required z is the exit depth plus a clearance that ramps in over the first half
				// pixel of depth. Example: exit 2 and vertex z 1 give 2 + 0.6 - 1 = 1.6; exit 0.25
				// adds only 0.3.
				float need = best + CLEARANCE * Math.clamp(best / 0.5f, 0f, 1f) - shape.z[j][c];
				if (need > push[j][c]) push[j][c] = need;
			}
		}
	}

	/**
	 * Slab ray-box test: intersects the ray's entry and exit parameters over the three axes and
	 * returns the exit parameter. A ray parallel to an axis and outside that slab, or an empty
	 * interval, returns -1e7, below the -1e6 start used by limb.
	 */
	private static float exitDepth(Vector3f o, Vector3f dir, float[] mins, float[] maxs) {
		float lo = -1e6f, hi = 1e6f;
		for (int a = 0; a < 3; a++) {
			float oa = a == 0 ? o.x : a == 1 ? o.y : o.z;
			float da = a == 0 ? dir.x : a == 1 ? dir.y : dir.z;
			if (Math.abs(da) < 1e-6f) {
				if (oa < mins[a] || oa > maxs[a]) return -1e7f;
			} else {
				float t0 = (mins[a] - oa) / da;
				float t1 = (maxs[a] - oa) / da;
				lo = Math.max(lo, Math.min(t0, t1));
				hi = Math.min(hi, Math.max(t0, t1));
				if (lo > hi) return -1e7f;
			}
		}
		return hi;
	}

	/**
	 * Column x runs from +halfLeft at c = 0 to -halfRight at c = COLS. Example: with both halves
	 * 5, column 3 is at x = 0.
	 */
	private static float x(Shape shape, int j, int c) {
		return shape.halfLeft()[j] - (float) c / COLS * (shape.halfLeft()[j] + shape.halfRight()[j]);
	}

	private static void vertex(PoseStack.Pose pose, VertexConsumer vertices, float x, float y, float z, float u, float v, int light, int overlay, float nx, float ny, float nz) {
		// Colour -1 is opaque white; the normal is transformed by the pose.
		vertices.addVertex(pose, x, y, z).setColor(-1).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
	}

	private static void emit(PoseStack.Pose pose, VertexConsumer vertices, Shape shape, int light, int overlay) {
		float t = THICKNESS;
		for (int j = 0; j < ROWS; j++) {
			// UVs are in a texture 64 wide and 32 tall. The offset face maps to pixels x 1..11, y
			// 1..17.
			float v0 = (1f + 16f * j / ROWS) / 32f;
			float v1 = (1f + 16f * (j + 1) / ROWS) / 32f;
			for (int c = 0; c < COLS; c++) {
				float xa0 = x(shape, j, c), xb0 = x(shape, j, c + 1), xa1 = x(shape, j + 1, c), xb1 = x(shape, j + 1, c + 1);
				float ua = (1f + 10f * c / COLS) / 64f;
				float ub = (1f + 10f * (c + 1) / COLS) / 64f;
				quad(pose, vertices, light, overlay, xa0, outerY(shape, j, c, t), outerZ(shape, j, c, t), ua, v0, 0f, shape.ny[j][c], shape.nz[j][c],
					xb0, outerY(shape, j, c + 1, t), outerZ(shape, j, c + 1, t), ub, v0, 0f, shape.ny[j][c + 1], shape.nz[j][c + 1],
					xb1, outerY(shape, j + 1, c + 1, t), outerZ(shape, j + 1, c + 1, t), ub, v1, 0f, shape.ny[j + 1][c + 1], shape.nz[j + 1][c + 1],
					xa1, outerY(shape, j + 1, c, t), outerZ(shape, j + 1, c, t), ua, v1, 0f, shape.ny[j + 1][c], shape.nz[j + 1][c]);
				// The centreline face maps to x 22..12 (mirrored), lists its corners in reverse
				// order to flip the winding, and uses negated normals.
				float ia = (22f - 10f * c / COLS) / 64f;
				float ib = (22f - 10f * (c + 1) / COLS) / 64f;
				quad(pose, vertices, light, overlay, xa0, shape.y[j][c], shape.z[j][c], ia, v0, 0f, -shape.ny[j][c], -shape.nz[j][c],
					xa1, shape.y[j + 1][c], shape.z[j + 1][c], ia, v1, 0f, -shape.ny[j + 1][c], -shape.nz[j + 1][c],
					xb1, shape.y[j + 1][c + 1], shape.z[j + 1][c + 1], ib, v1, 0f, -shape.ny[j + 1][c + 1], -shape.nz[j + 1][c + 1],
					xb0, shape.y[j][c + 1], shape.z[j][c + 1], ib, v0, 0f, -shape.ny[j][c + 1], -shape.nz[j][c + 1]);
			}
			// Side strips join the two faces: column 0 at u 0..1 with normal +x, and the last
			// column at u 11..12 with normal -x.
			edge(pose, vertices, shape, j, 0, v0, v1, 0f, 1f / 64f, 1f, light, overlay, t);
			edge(pose, vertices, shape, j, COLS, v0, v1, 11f / 64f, 12f / 64f, -1f, light, overlay, t);
		}
		for (int c = 0; c < COLS; c++) {
			float ua = (1f + 10f * c / COLS) / 64f;
			float ub = (1f + 10f * (c + 1) / COLS) / 64f;
			// Top cap uses u 1..11 with normal -y; bottom cap uses u 11..21 with normal +y, both
			// with v 0..1.
			cap(pose, vertices, shape, 0, c, ua, ub, 0f, 1f / 32f, light, overlay, t, -1f);
			float da = (11f + 10f * c / COLS) / 64f;
			float db = (11f + 10f * (c + 1) / COLS) / 64f;
			cap(pose, vertices, shape, ROWS, c, da, db, 0f, 1f / 32f, light, overlay, t, 1f);
		}
	}

	private static void emitGlow(PoseStack.Pose pose, VertexConsumer vertices, Shape shape, int overlay) {
		// Full-bright packed light, so the glow ignores world lighting.
		int light = 0xF000F0;
		// Thickness 1.01 places the glow just outside the outer face at 1, so the two layers do
		// not share a depth.
		float t = 1.01f;
		for (int j = 0; j < ROWS; j++) {
			float v0 = (1f + 16f * j / ROWS) / 32f;
			float v1 = (1f + 16f * (j + 1) / ROWS) / 32f;
			for (int c = 0; c < COLS; c++) {
				float ua = (1f + 10f * c / COLS) / 64f;
				float ub = (1f + 10f * (c + 1) / COLS) / 64f;
				float[][] p = {
					{x(shape, j, c), outerY(shape, j, c, t), outerZ(shape, j, c, t), ua, v0},
					{x(shape, j, c + 1), outerY(shape, j, c + 1, t), outerZ(shape, j, c + 1, t), ub, v0},
					{x(shape, j + 1, c + 1), outerY(shape, j + 1, c + 1, t), outerZ(shape, j + 1, c + 1, t), ub, v1},
					{x(shape, j + 1, c), outerY(shape, j + 1, c, t), outerZ(shape, j + 1, c, t), ua, v1}
				};
				float nY = shape.ny[j][c];
				float nZ = shape.nz[j][c];
				// Each cell is emitted twice, once in reverse order, so it shows from both sides;
				// all four vertices take the normal of the cell's top-left vertex.
				for (int k = 0; k < 4; k++) vertex(pose, vertices, p[k][0], p[k][1], p[k][2], p[k][3], p[k][4], light, overlay, 0f, nY, nZ);
				for (int k = 3; k >= 0; k--) vertex(pose, vertices, p[k][0], p[k][1], p[k][2], p[k][3], p[k][4], light, overlay, 0f, nY, nZ);
			}
		}
	}

	private static float outerY(Shape shape, int j, int c, float thickness) {
		return shape.y[j][c] + shape.ny[j][c] * thickness;
	}

	private static float outerZ(Shape shape, int j, int c, float thickness) {
		return shape.z[j][c] + shape.nz[j][c] * thickness;
	}

	/**
	 * Quad order is inner top, outer top, outer bottom, inner bottom; the normal is ±x depending
	 * on side.
	 */
	private static void edge(PoseStack.Pose pose, VertexConsumer vertices, Shape shape, int j, int c, float v0, float v1, float u0, float u1, float side, int light, int overlay, float t) {
		float x0 = x(shape, j, c), x1 = x(shape, j + 1, c);
		quad(pose, vertices, light, overlay, x0, shape.y[j][c], shape.z[j][c], u0, v0, side, 0f, 0f,
			x0, outerY(shape, j, c, t), outerZ(shape, j, c, t), u1, v0, side, 0f, 0f,
			x1, outerY(shape, j + 1, c, t), outerZ(shape, j + 1, c, t), u1, v1, side, 0f, 0f,
			x1, shape.y[j + 1][c], shape.z[j + 1][c], u0, v1, side, 0f, 0f);
	}

	private static void cap(PoseStack.Pose pose, VertexConsumer vertices, Shape shape, int j, int c, float ua, float ub, float v0, float v1, int light, int overlay, float t, float up) {
		float xa = x(shape, j, c), xb = x(shape, j, c + 1);
		quad(pose, vertices, light, overlay, xa, shape.y[j][c], shape.z[j][c], ua, v0, 0f, up, 0f,
			xb, shape.y[j][c + 1], shape.z[j][c + 1], ub, v0, 0f, up, 0f,
			xb, outerY(shape, j, c + 1, t), outerZ(shape, j, c + 1, t), ub, v1, 0f, up, 0f,
			xa, outerY(shape, j, c, t), outerZ(shape, j, c, t), ua, v1, 0f, up, 0f);
	}

	/**
	 * Emits four vertices in the given order; winding and facing come from the caller's order.
	 */
	private static void quad(PoseStack.Pose pose, VertexConsumer vertices, int light, int overlay, float x0, float y0, float z0, float u0, float v0, float nx0, float ny0, float nz0, float x1, float y1, float z1, float u1, float v1, float nx1, float ny1, float nz1, float x2, float y2, float z2, float u2, float v2, float nx2, float ny2, float nz2, float x3, float y3, float z3, float u3, float v3, float nx3, float ny3, float nz3) {
		vertex(pose, vertices, x0, y0, z0, u0, v0, light, overlay, nx0, ny0, nz0);
		vertex(pose, vertices, x1, y1, z1, u1, v1, light, overlay, nx1, ny1, nz1);
		vertex(pose, vertices, x2, y2, z2, u2, v2, light, overlay, nx2, ny2, nz2);
		vertex(pose, vertices, x3, y3, z3, u3, v3, light, overlay, nx3, ny3, nz3);
	}
}
