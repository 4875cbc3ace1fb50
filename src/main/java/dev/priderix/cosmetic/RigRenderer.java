package dev.priderix.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.priderix.config.HeldixConfig;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.item.Items;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders rigged cosmetics: animator lifecycle per slot, posing on the body or in entity space,
 * world-space anchors and particles, and the skinned vertex emission.
 */
final class RigRenderer {

    static final int HEAD = 0, BACK = 1, AURA = 2, COMPANION = 3;
    static final String[] SLOTS = {"head", "back", "aura", "companion"};
    private static final int[] BODY_SLOTS = {HEAD, BACK, COMPANION};    // slots parented to body parts
    static final double NEAR = 48;                      // blocks: others' rigs beyond this run the far tier
    /** One model unit (1/16 block). */
    private static final float PX = 0.0625f;
    /**
     * Time base for the glow animation and pulse, fixed when the class loads.
     */
    private static final long EPOCH = System.nanoTime();

    private RigRenderer() {}

    // ── Per-frame setup: slot changes and animator lifecycle ─────────────

    static void sync(CosmeticRenderer.Wearer w, long now, double dist) {
        // Throttled to at most one sync per 2 ms.
        if (now - w.rigSync < 2_000_000L && w.rigSync != 0) return;
        w.rigSync = now;
        if (w.player != null) {
            // The motion is created lazily, and only for wearers with a player. Others keep
            // passing a null motion to the animators.
            if (w.motion == null) w.motion = RigMotion.create();
            w.motion.update(w.player, w.own);
        }
        HeldixConfig.Data cfg = HeldixConfig.get();
        // Loadout edits animate (own, and others' when enabled); the dressed preview and
        // fresh arrivals never animate.
        boolean intro = w.dress == null && !w.fresh && (w.own || cfg.cosmeticsOthers);
        // dist is compared against NEAR squared (48 * 48 = 2304), so callers pass a squared
        // distance. The far tier applies only to other players' live rigs, never to the dressed
        // preview.
        boolean farTier = w.dress == null && !w.own && dist > NEAR * NEAR;
        for (int s = 0; s < 4; s++) {
            CosmeticCatalog.Item item = s == HEAD ? w.head : s == BACK ? w.back : s == AURA ? w.aura : w.companion;
            if (item != null && item.rig() == null) item = null;    // only rigged cosmetics get an animator
            RigAnimator a = w.rigs[s];
            // The animator's item is compared by reference, so a new instance with the same id
            // still counts as a change and gets a fresh animator.
            if (item != (a == null ? null : a.item)) {
                // A new instance with the same id (e.g. a reload) is not an edit and swaps instantly.
                boolean reloaded = a != null && item != null && a.item.id().equals(item.id());
                boolean animateEdit = intro && !reloaded;
                if (a != null && animateEdit) {
                    a.leave();
                    // A slot holds one leaving animator, so a newer outro replaces any older one
                    // still lingering.
                    if (!a.done) w.leaving[s] = a;          // lingers until its outro plays out
                }
                a = item == null ? null : new RigAnimator(item);
                if (a != null && animateEdit) a.intro();
                w.rigs[s] = a;
            }
            if (a == null) continue;
            // The dressed preview forces the emote clip on items that differ from the own loadout;
            // the own wearer forces it while an own emote runs. Clips the rig lacks are not forced.
            int forced = -1;
            if (w.dress != null) {
                if (!a.item.id().equals(Cosmetics.own(SLOTS[s]))) forced = RigMotion.EMOTE;
            } else if (w.own && RigMotion.ownEmote()) {
                forced = RigMotion.EMOTE;
            }
            if (forced >= 0 && !a.has(forced)) forced = -1;
            // A new own flap or burst effect triggers the celebrate clip once per effect start.
            if (w.own) {
                Cosmetics.Effect e = Cosmetics.effect(SLOTS[s]);
                if (e != null && e.start() != a.seenEffect
                        && (e.kind().equals("flap") || e.kind().equals("burst"))) {
                    a.seenEffect = e.start();
                    a.trigger(RigMotion.CELEBRATE);
                }
            }
            a.update(now, w.motion, forced, farTier);
            if (w.dress != null) {                      // recorded for the dressed preview
                // These arrays are shared by all wearers, so the last dressed wearer synced wins.
                MENU_ID[s] = a.item.id();
                MENU_CLIP[s] = a.clipName();
                MENU_NANOS[s] = now;
            }
        }
        // Leaving animators get no motion and no forced clip, so they only play out their outro.
        for (int s = 0; s < 4; s++) {                   // lingering outros keep advancing, far tier included
            RigAnimator a = w.leaving[s];
            if (a != null) {
                a.update(now, null, -1, farTier);
                if (a.done) w.leaving[s] = null;
            }
        }
        // Cleared only after the first sync, so a wearer's initial loadout appears without intros
        // and later edits animate.
        w.fresh = false;
    }

    /** Does this wearer draw any rigs (live or still leaving)? */
    static boolean any(CosmeticRenderer.Wearer w) {
        for (int s = 0; s < 4; s++) if (w.rigs[s] != null || w.leaving[s] != null) return true;
        return false;
    }

    // ── World layouts ─────────────────────────────────────────────────────────────────

    /** Parented to the posed body parts, so everything stands, bobs and turns as worn. */
    static void layer(PlayerModel parts, PoseStack pose, SubmitNodeCollector col, int light,
                      AvatarRenderState state, CosmeticRenderer.Wearer w) {
        HeldixConfig.Data cfg = HeldixConfig.get();
        // A helmet hides the head rig unless hats over helmets are enabled.
        boolean gearOverHat = !state.headEquipment.isEmpty();
        for (int s : BODY_SLOTS) {
            if (s == HEAD && gearOverHat && !cfg.cosmeticHatOverHelmet) continue;
            for (int k = 0; k < 2; k++) {
                RigAnimator a = k == 0 ? w.rigs[s] : w.leaving[s];
                if (a == null || a.done) continue;
                pose.pushPose();
                parts.root().translateAndRotate(pose);
                if (s == HEAD) {
                    parts.head.translateAndRotate(pose);
                    if (gearOverHat) pose.translate(0, -PX, 0);     // lift clear of the helmet
                } else {
                    parts.body.translateAndRotate(pose);
                    // chest equipment other than an elytra pushes back rigs out by one pixel
                    if (s == BACK && !state.chestEquipment.isEmpty()
                            && !state.chestEquipment.is(Items.ELYTRA)) pose.translate(0, 0, PX);
                }
                pose.scale(PX, PX, PX);                             // pixel units
                // The flip comes before the origin translate, so the origin is given in mirrored
                // space.
                if (a.rig.mirrored) pose.scale(-1, 1, 1);
                if (a.rig.origin != null) pose.translate(a.rig.origin[0], a.rig.origin[1], a.rig.origin[2]);
                // Applied after the origin, so a spin turns about the rig origin.
                applyEffect(pose, w, s);
                submit(col, pose, a, light);
                // The captured pose must be taken after the origin and effect transforms, and
                // layer() must run before entity() in the frame; otherwise pending stays false and
                // the anchors keep last frame's values.
                a.pendingPose.set(pose.last().pose());      // committed to world space later in entity()
                a.pending = true;
                pose.popPose();
            }
        }
    }

    /** Activation effects (spin, bounce) on own items only. */
    private static void applyEffect(PoseStack pose, CosmeticRenderer.Wearer w, int s) {
        if (!w.own) return;
        Cosmetics.Effect eff = Cosmetics.effect(SLOTS[s]);
        if (eff == null) return;
        double t = Math.clamp(eff.progress(System.nanoTime()), 0, 1);
        switch (eff.kind()) {
            case "spin" -> {
                // Smoothstep: t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
                double eased = t * t * (3 - 2 * t);    // accelerates in, settles out
                pose.rotateDegrees(Axis.YP, (float) (360 * eased));
            }
            // |sin(2πt)| makes two hops over the effect, peaking at t = 0.25 (3 px) and t = 0.75
            // (1 px) as the 4 px amplitude fades linearly.
            case "bounce" -> pose.translate(0, (float) (-Math.abs(Math.sin(t * Math.PI * 2)) * 4 * (1 - t)), 0);
        }
    }

    /**
     * Commits the body-rig poses captured in {@link #layer} to world space and draws the aura rig
     * in entity space, aligned to the body heading. GUI renders draw but never commit.
     */
    static void entity(PoseStack pose, SubmitNodeCollector col, AvatarRenderState ren,
                       CosmeticRenderer.Wearer w, boolean ui, CameraRenderState camera, long now) {
        // particles only in the world, for own rigs or when others' particles are enabled, within NEAR
        boolean particles = !ui && (w.own || HeldixConfig.get().cosmeticParticlesOthers)
                && ren.distanceToCameraSq <= NEAR * NEAR;
        for (int s : BODY_SLOTS) {
            for (int k = 0; k < 2; k++) {
                RigAnimator a = k == 0 ? w.rigs[s] : w.leaving[s];
                if (a != null && a.pending) {
                    a.pending = false;
                    // GUI renders clear the pending flag without committing, so preview poses
                    // never overwrite world anchors or spawn particles.
                    if (!ui) commit(a, camera, particles, now, s);
                }
            }
        }
        for (int k = 0; k < 2; k++) {
            RigAnimator a = k == 0 ? w.rigs[AURA] : w.leaving[AURA];
            if (a == null || a.done) continue;
            pose.pushPose();
            // A non-positive render scale falls back to 1.
            float bs = ren.scale > 0 ? ren.scale : 1;
            if (ren.isCrouching) pose.translate(0, 0.125f * bs, 0);
            pose.rotate(Axis.YP, (float) Math.toRadians(180 - ren.bodyRot));
            // entity scale with the model flip, then down to the ground plane
            float modelScale = bs * 0.9375f;
            pose.scale(-modelScale, -modelScale, modelScale);
            pose.translate(0, -1.501f, 0);
            pose.scale(PX, PX, PX);
            applyEffect(pose, w, AURA);
            submit(col, pose, a, ren.lightCoords);
            if (!ui) {
                a.pendingPose.set(pose.last().pose());
                commit(a, camera, particles, now, AURA);
            }
            pose.popPose();
        }
    }

    // ── World-space pose capture + particle clock ──

    private static final Vector3f POINT = new Vector3f();

    private static void commit(RigAnimator a, CameraRenderState cam, boolean particles, long now, int slot) {
        Matrix4f m = a.pendingPose;     // camera-relative: adding the camera position gives world coordinates
        double cx = cam.pos.x, cy = cam.pos.y, cz = cam.pos.z;
        // the aura anchor is sampled 24 px lower, at its ground plane
        m.transformPosition(0, slot == AURA ? 24 : 0, 0, POINT);
        a.anchor[0] = cx + POINT.x; a.anchor[1] = cy + POINT.y; a.anchor[2] = cz + POINT.z;
        CosmeticRig r = a.rig;
        a.world[0].transformPosition(r.pivot[0], r.pivot[1], r.pivot[2], POINT);    // root bone pivot
        m.transformPosition(POINT);
        a.rootPivot[0] = cx + POINT.x; a.rootPivot[1] = cy + POINT.y; a.rootPivot[2] = cz + POINT.z;
        a.frame = now;
        // dt is measured on the animator's own clock. A paused or unchanged clock gives dt <= 0,
        // and nothing spawns.
        double dt = a.clock - a.particleClock;
        // The particle clock advances even when particles are off, so re-enabling them does not
        // release a backlog.
        a.particleClock = a.clock;
        if (!particles || r.particles.length == 0 || dt <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        boolean minimal = mc.options.particles().get() == ParticleStatus.MINIMAL;
        // The accumulator drains even on minimal particles; only the spawn is skipped.
        for (int i = 0; i < r.particles.length; i++) {
            CosmeticRig.Particle p = r.particles[i];
            // Inactive particles keep their accumulator untouched until they become active again.
            if (!a.active(p)) continue;
            a.nextParticle[i] -= dt;
            int guard = 0;
            // Example: at 100 per second, a 0.5 s hitch leaves about 50 due, but only eight spawn
            // before the reset below.
            while (a.nextParticle[i] <= 0 && guard++ < 8) {     // at most eight per frame
                a.nextParticle[i] += a.interval(p.perSecond);
                if (!minimal) spawn(mc, a, p, p.bone, m, cx, cy, cz);
            }
            // a stale accumulator resets to one interval instead of carrying the backlog
            if (a.nextParticle[i] <= 0) a.nextParticle[i] = a.interval(p.perSecond);
        }
    }

    /** Spawns one particle at the particle's bone point with a small random drift. */
    private static void spawn(Minecraft mc, RigAnimator a, CosmeticRig.Particle p, int bone,
                               Matrix4f m, double cx, double cy, double cz) {
        // the point follows the bone, at its tail or its pivot
        float[] pnt = p.tail ? a.rig.tail : a.rig.pivot;
        // pivot and tail hold three floats per bone, indexed bone * 3.
        a.world[bone].transformPosition(pnt[bone * 3], pnt[bone * 3 + 1], pnt[bone * 3 + 2], POINT);
        m.transformPosition(POINT);
        // Drift is within ±0.01 horizontally and 0 to 0.02 upward, per tick.
        double vx = (a.random.nextDouble() - 0.5) * 0.02;
        double vy = a.random.nextDouble() * 0.02;
        double vz = (a.random.nextDouble() - 0.5) * 0.02;
        mc.level.addParticle(options(p), cx + POINT.x, cy + POINT.y, cz + POINT.z, vx, vy, vz);
        a.particlesSpawned++;
    }

    static ParticleOptions options(CosmeticRig.Particle p) {
        // The built options are cached on the particle, so later changes to its name or color are
        // not picked up.
        if (p.options instanceof ParticleOptions o) return o;
        Object built = switch (p.particle) {
            case "flame" -> ParticleTypes.FLAME;
            case "small_flame" -> ParticleTypes.SMALL_FLAME;
            case "soul_fire_flame" -> ParticleTypes.SOUL_FIRE_FLAME;
            case "smoke" -> ParticleTypes.SMOKE;
            case "electric_spark" -> ParticleTypes.ELECTRIC_SPARK;
            // A negative color falls back to white.
            case "dust" -> new DustParticleOptions(p.color >= 0 ? p.color : 0xFFFFFF, 1f);
            case "heart" -> ParticleTypes.HEART;
            case "note" -> ParticleTypes.NOTE;
            case "happy_villager" -> ParticleTypes.HAPPY_VILLAGER;
            case "cloud" -> ParticleTypes.CLOUD;
            case "poof" -> ParticleTypes.POOF;
            case "snowflake" -> ParticleTypes.SNOWFLAKE;
            case "spore_blossom_air" -> ParticleTypes.SPORE_BLOSSOM_AIR;
            case "crit" -> ParticleTypes.CRIT;
            case "enchant" -> ParticleTypes.ENCHANT;
            case "portal" -> ParticleTypes.PORTAL;
            case "witch" -> ParticleTypes.WITCH;
            case "glow" -> ParticleTypes.GLOW;
            case "falling_water" -> ParticleTypes.FALLING_WATER;
            case "dripping_water" -> ParticleTypes.DRIPPING_WATER;
            case "firework" -> ParticleTypes.FIREWORK;
            case "cherry_leaves" -> ParticleTypes.CHERRY_LEAVES;
            case "ash" -> ParticleTypes.ASH;
            case "white_ash" -> ParticleTypes.WHITE_ASH;
            case "soul" -> ParticleTypes.SOUL;
            case "sculk_soul" -> ParticleTypes.SCULK_SOUL;
            case "lava" -> ParticleTypes.LAVA;
            case "falling_spore_blossom" -> ParticleTypes.FALLING_SPORE_BLOSSOM;
            case "wax_on" -> ParticleTypes.WAX_ON;
            case "wax_off" -> ParticleTypes.WAX_OFF;
            case "bubble_pop" -> ParticleTypes.BUBBLE_POP;
            case "composter" -> ParticleTypes.COMPOSTER;
            case "totem_of_undying" -> ParticleTypes.TOTEM_OF_UNDYING;
            case "reverse_portal" -> ParticleTypes.REVERSE_PORTAL;
            // Unknown particle names fall back to the end rod.
            default -> ParticleTypes.END_ROD;
        };
        p.options = built;
        return (ParticleOptions) built;
    }

    // ── Submission: the rig pass plus its glow pass ────

    /** One cutout draw plus, when the item has one, its emissive glow mask. */
    private static void submit(SubmitNodeCollector col, PoseStack pose, RigAnimator a, int light) {
        CosmeticCatalog.Item item = a.item;
        Identifier texture = item.texture();
        if (texture == null) return;
        RigDraw solid = next();
        solid.prepare(a.rig, a.world, light, false, 0, 1, -1);
        col.submitCustomGeometry(pose, RenderTypes.entityCutout(texture), solid);
        Identifier glow = item.glow();
        CosmeticRig r = a.rig;
        if (glow == null || r.glowCount <= 0) return;
        // One time base drives both the glow animation frame and the pulse.
        double t = (System.nanoTime() - EPOCH) / 1e9;
        // Example: t = 1.3 s gives 26 ticks; with 2 ticks per frame and 4 frames that is frame 13
        // % 4 = 1. frametimeTicks and glowFrames must be nonzero, or the division throws.
        int frame = (int) ((long) (t * 20) / r.frametimeTicks % r.glowFrames);
        // Oscillates between pulseMin and pulseMax over pulsePeriod seconds, sitting at the
        // midpoint when t is a whole number of periods.
        double f = r.pulseMin + (r.pulseMax - r.pulseMin) * (0.5 + 0.5 * Math.sin(2 * Math.PI * t / r.pulsePeriod));
        // Example: f = 0.5 rounds to 128.
        int v = Math.clamp((int) Math.round(f * 255), 0, 255);      // pulse brightness as gray
        RigDraw mask = next();
        // 15728880 is 0xF000F0, maximum block and sky light. The mask color is opaque gray at the
        // pulse brightness.
        mask.prepare(r, a.world, 15728880, true, frame, 1f / r.glowFrames, 0xFF000000 | v << 16 | v << 8 | v);   // full bright
        col.submitCustomGeometry(pose, RenderTypes.eyes(glow), mask);
    }

    /**
     * Draws are pooled and hold their own copy of the bone matrices, since the animators are
     * mutated in place. A pooled draw is reused once it has rendered, after one second, or when
     * the pool is full; otherwise a new one is inserted at the cursor.
     */
    private static final ArrayList<RigDraw> POOL = new ArrayList<>();
    private static final int POOL_MAX = 8192;
    private static int cursor;

    private static RigDraw next() {
        long now = System.nanoTime();
        if (!POOL.isEmpty()) {
            cursor %= POOL.size();
            RigDraw cand = POOL.get(cursor);
            // Once the pool holds POOL_MAX draws, the candidate is reused whatever its state.
            if (cand.drawn || now - cand.prepared > 1_000_000_000L || POOL.size() >= POOL_MAX) {
                cursor++; cand.drawn = false; cand.prepared = now; return cand;
            }
        }
        RigDraw fresh = new RigDraw();
        fresh.drawn = false; fresh.prepared = now;
        // Inserting at the cursor shifts the busy candidate one place on, so it is checked again
        // on the next call.
        POOL.add(Math.min(cursor, POOL.size()), fresh);
        cursor++;
        return fresh;
    }

    private static final class RigDraw implements SubmitNodeCollector.CustomGeometryRenderer {
        CosmeticRig rig;
        Matrix4f[] own = new Matrix4f[0];    // snapshot storage: the animator's matrices are mutated in place
        Matrix4f[] bones;
        int light;
        boolean glow;
        float frame, frameScale;            // glow strip offset and scale; 0 and 1 otherwise
        int color;
        boolean drawn = true;               // false once handed out, true after its geometry was emitted
        long prepared;                      // when it was handed out; see next()

        void prepare(CosmeticRig r, Matrix4f[] src, int light, boolean glow, float frame, float frameScale, int color) {
            rig = r; this.light = light; this.glow = glow; this.frame = frame; this.frameScale = frameScale; this.color = color;
            int bc = r.boneCount;
            // The snapshot never shrinks; matrices past the current bone count stay allocated and
            // unused.
            if (own.length < bc) {      // grows to the largest bone count seen
                Matrix4f[] grown = Arrays.copyOf(own, bc);
                for (int i = own.length; i < bc; i++) grown[i] = new Matrix4f();
                own = grown;
            }
            // Copied so that animator updates after submission do not change what this draw emits.
            for (int b = 0; b < bc; b++) own[b].set(src[b]);
            bones = own;
        }

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer vc) {
            if (rig == null || bones == null) return;
            long t0 = System.nanoTime();
            int qc = glow ? rig.glowCount : rig.quadCount;
            CosmeticRenderer.emittedVertices += qc * 4L;
            emit(pose, vc, this);
            drawn = true;                   // the pool may reuse this draw now
            CosmeticRenderer.emitNanos += System.nanoTime() - t0;
        }
    }

    // ── Emit: per-bone compositing + per-draw vertex dedup ───

    private static float[] boneM = new float[1152];    // rows: model-to-view, 3 cols + translation  (x12/bone)
    private static float[] boneN = new float[864];     // normal matrix rows (3x3)                   (x9/bone)
    private static int[] stamp = new int[0];
    private static float[] out = new float[0];      // x,y,z nx,ny,nz               (x6/vertex)
    private static int stampValue;
    private static final float[] BLEND_M = new float[12];   // soft weights composite per vertex, not per bone
    private static final float[] BLEND_N = new float[9];
    private static final Matrix4f FULL = new Matrix4f();    // scratch
    private static final Matrix3f NORMAL = new Matrix3f();
    private static final Matrix3f BONE_NORMAL = new Matrix3f();

    private static void emit(PoseStack.Pose pose, VertexConsumer vc, RigDraw b) {
        CosmeticRig r = b.rig;
        Matrix4f[] bones = b.bones;        // pose * bone, done once per bone instead of per vertex
        int bc = r.boneCount;
        if (boneM.length < bc * 12) { boneM = new float[bc * 12]; boneN = new float[bc * 9]; }
        Matrix4f pm = pose.pose();
        Matrix3f nm = pose.normal();
        for (int b2 = 0; b2 < bc; b2++) {
            // FULL, NORMAL and the static arrays are shared scratch, so emit must not run on two
            // threads at once.
            Matrix4f fm = FULL.set(pm).mul(bones[b2]);
            int o = b2 * 12;
            // Stored in JOML column order, so out.x = m00*x + m10*y + m20*z + m30, as computed
            // below.
            boneM[o] = fm.m00(); boneM[o+1] = fm.m01(); boneM[o+2] = fm.m02();
            boneM[o+3] = fm.m10(); boneM[o+4] = fm.m11(); boneM[o+5] = fm.m12();
            boneM[o+6] = fm.m20(); boneM[o+7] = fm.m21(); boneM[o+8] = fm.m22();
            boneM[o+9] = fm.m30(); boneM[o+10] = fm.m31(); boneM[o+11] = fm.m32();
            // normal matrix times the bone's linear part
            Matrix3f an = NORMAL.set(nm).mul(bones[b2].get3x3(BONE_NORMAL));
            o = b2 * 9;
            boneN[o] = an.m00(); boneN[o+1] = an.m01(); boneN[o+2] = an.m02();
            boneN[o+3] = an.m10(); boneN[o+4] = an.m11(); boneN[o+5] = an.m12();
            boneN[o+6] = an.m20(); boneN[o+7] = an.m21(); boneN[o+8] = an.m22();
        }
        int vertexCount = r.vertexCount;
        // A new stamp array is all zeros, so the counter restarts at 0 with it.
        if (stamp.length < vertexCount) { stamp = new int[vertexCount]; out = new float[vertexCount * 6]; stampValue = 0; }
        // The stamp marks vertices already transformed in this draw, so a vertex shared by several
        // quads is transformed once. On wrap the array is cleared so no old stamp can match the
        // new value.
        if (++stampValue == Integer.MAX_VALUE) { Arrays.fill(stamp, 0); stampValue = 1; }
        int sv = stampValue;
        float[] p = r.pos, n = r.nrm, uv = r.uv;
        int[] vertexBone = r.vertexBone, si = r.softIndex, q = r.quads, gq = r.glowQuads;
        boolean gl = b.glow;
        int qc = gl ? r.glowCount : r.quadCount, argb = b.color;
        int light = b.light, ovl = OverlayTexture.NO_OVERLAY;
        float fo = b.frame, fs = b.frameScale;
        for (int qi = 0; qi < qc; qi++) {
            // Glow draws index into the same quad table through glowQuads.
            int src = gl ? gq[qi] : qi;
            int base = src * 4;
            for (int j = 0; j < 4; j++) {
                int v = q[base + j], o = v * 6;
                if (stamp[v] != sv) {
                    stamp[v] = sv;
                    float[] M = boneM, N = boneN;
                    int mi, ni;
                    // A soft index of -1 means the vertex follows its single vertexBone rigidly.
                    int w = si == null ? -1 : si[v];            // soft vertices blend up to four joints
                    if (w < 0) { mi = vertexBone[v] * 12; ni = vertexBone[v] * 9; }
                    else {
                        Arrays.fill(BLEND_M, 0f); Arrays.fill(BLEND_N, 0f);
                        for (int k = 0; k < 4; k++) {
                            float ww = r.softWeight[w * 4 + k];
                            // Weights are applied as given and not renormalized. Zero or negative
                            // weights contribute nothing.
                            if (ww <= 0) continue;
                            int jm = r.softJoint[w * 4 + k] * 12, jn = r.softJoint[w * 4 + k] * 9;
                            for (int e = 0; e < 12; e++) BLEND_M[e] += ww * boneM[jm + e];
                            for (int e = 0; e < 9; e++) BLEND_N[e] += ww * boneN[jn + e];
                        }
                        M = BLEND_M; N = BLEND_N; mi = 0; ni = 0;
                    }
                    float x = p[v*3], y = p[v*3+1], z = p[v*3+2];
                    out[o]   = M[mi]*x + M[mi+3]*y + M[mi+6]*z + M[mi+9];
                    out[o+1] = M[mi+1]*x + M[mi+4]*y + M[mi+7]*z + M[mi+10];
                    out[o+2] = M[mi+2]*x + M[mi+5]*y + M[mi+8]*z + M[mi+11];
                    float nx = n[v*3], ny = n[v*3+1], nz = n[v*3+2];
                    float ax = N[ni]*nx + N[ni+3]*ny + N[ni+6]*nz;
                    float ay = N[ni+1]*nx + N[ni+4]*ny + N[ni+7]*nz;
                    float az = N[ni+2]*nx + N[ni+5]*ny + N[ni+8]*nz;
                    float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
                    // Near-zero normals are left as they are rather than divided by almost zero.
                    if (len > 1e-6f) { ax /= len; ay /= len; az /= len; }
                    out[o+3] = ax; out[o+4] = ay; out[o+5] = az;
                }
                float u = uv[v * 2], vv = uv[v * 2 + 1];
                // Example: with 4 frames the scale is 0.25, and frame 2 maps V from 0..1 to
                // 0.5..0.75.
                if (gl) vv = (vv + fo) * fs;        // glow UVs select the current animation frame
                vc.addVertex(out[o], out[o+1], out[o+2], argb, u, vv, ovl, light, out[o+3], out[o+4], out[o+5]);
            }
        }
    }

    // ── Debug and preview state ────────────────────────────────────

    public record Probe(String id, String state, String clip, boolean blending, boolean oneShot,
            double[] anchor, double[] rootPivot, float pose, long frame, long particles, boolean leaving) {}

    /** Snapshot of a slot's rig (live, else leaving); null when the slot has none. */
    static Probe probe(CosmeticRenderer.Wearer w, int slot) {
        RigAnimator a = w.rigs[slot] != null ? w.rigs[slot] : w.leaving[slot];
        // The anchors are cloned so the probe does not follow later commits.
        return a == null ? null : new Probe(a.item.id(), CosmeticFormat.STATE_KEYS.get(a.state),
                a.clipName(), a.blending, a.oneShot, a.anchor.clone(), a.rootPivot.clone(),
                a.fingerprint(), a.frame, a.particlesSpawned, a.leaving);
    }

    /** Last rig drawn per slot on the dressed preview, stamped at sync. */
    private static final String[] MENU_ID = new String[4], MENU_CLIP = new String[4];
    private static final long[] MENU_NANOS = new long[4];

    /** {id, clip} of the rig drawn on the dressed preview, or null when none or older than 1 s. */
    static String[] menu(String slot) {
        int i = slotIndex(slot);
        return MENU_ID[i] == null || System.nanoTime() - MENU_NANOS[i] > 1_000_000_000L ? null
                : new String[]{MENU_ID[i], MENU_CLIP[i]};
    }

    static int slotIndex(String slot) {
        for (int i = 0; i < SLOTS.length; i++) if (SLOTS[i].equals(slot)) return i;
        // Any name not in SLOTS throws, so callers must pass one of the four slot names.
        throw new IllegalArgumentException("Unbekannter Slot „" + slot + "“");
    }
}
