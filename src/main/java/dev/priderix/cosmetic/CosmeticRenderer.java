/*
 * Draws head, back, companion, aura and rig cosmetics for players, in the world or on GUI paper
 * dolls. dress() may pin a captured Dress to a render state; wearer() turns each render state into
 * a persistent Wearer, keyed by that dress or by the player UUID, picks its slot items, advances
 * its flap clock, syncs rigs and drops stale wearers. layer() runs first in a frame and draws head
 * and back models on the player model's parts, leaving camera-relative anchors marked pending;
 * entity() then completes those anchors in world space and draws rigs, the smoothed companion and
 * aura particles. Geometry is handed to the collector as ModelDraw and ParticleDraw objects reused
 * from fixed rings. All state is static and unsynchronized, and the probe methods read it back for
 * tests.
 */
package dev.priderix.cosmetic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.priderix.config.HeldixConfig;
import dev.priderix.social.Social;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws cosmetics on players. Two paths:
 *
 *  Layer  — head and back pieces, attached to the player model as a RenderLayer
 *           and riding the head and body parts.
 *  Entity — companions, aura particles and rigs, submitted as custom geometry
 *           with the player's render state, in the world or as a GUI paper doll
 *           (no initialized camera).
 */
public final class CosmeticRenderer {
    /**
     * Only static members; never instantiated.
     */
    private CosmeticRenderer() {}

    /** Aura particles of other players are drawn only within this distance. */
    private static final double AURA_DISTANCE = 48.0;

    /** Hard cap on simultaneously-live particles per player. */
    public static final int MAX_PARTICLES = 64;

    /** nanoTime base for animation time. */
    private static final long EPOCH = System.nanoTime();

    /**
     * One pixel in blocks (1/16); author offsets, heights and radii are in pixels and are
     * multiplied by this.
     */
    private static final float PX = 0.0625F;

    /** Measured emit cost. */
    public static long submitNanos;
    /**
     * Both accumulated inside the render() methods of ModelDraw and ParticleDraw and never reset
     * here; vertices grow by mesh.vertexCount per model draw and by 4 per particle.
     */
    public static long emitNanos;
    public static long emittedVertices;

    /** Captured dresses: state instance → dress. Weak: dead renders fall out. */
    private static final Map<AvatarRenderState, Cosmetics.Dress> DRESSES = new WeakHashMap<>();

    // ------------------------------------------------------------------ wearer state

    /** Per-wearer state, world and GUI paths kept separate: they overlap in time. */
    static final class Wearer {
        /**
         * Map key in WEARERS: the Dress for a captured dress, otherwise the player UUID.
         */
        final Object key;
        /**
         * Set when the UUID matches the client's own profile id; only then do triggered effects
         * and the flap effect play.
         */
        boolean own;
        UUID uuid;
        Cosmetics.Dress dress;
        AbstractClientPlayer player;
        CosmeticCatalog.Item head;
        CosmeticCatalog.Item back;
        CosmeticCatalog.Item aura;
        CosmeticCatalog.Item companion;
        /**
         * nanoTime of the last wearer() call; cleanup() drops the wearer once this is more than 10
         * s old.
         */
        long seen;

        // Animation clock.
        long lastNanos;
        /**
         * Seconds of animation scaled by flapFactor, passed to the mesh as its flap clock.
         */
        double flapTime;
        /**
         * Eases toward a target of 1 to 2 in advance(); 1 is the resting speed.
         */
        float flapFactor = 1F;

        // Companion follow: drift towards the target spot, snap when it is far away.
        // World path only; GUI draws it statically.
        long lastCompanion;
        /**
         * False until the first world placement, which snaps the companion to its target.
         */
        boolean placed;
        /**
         * Companion world position and yaw carried across frames.
         */
        double cx, cy, cz;
        float cyaw;

        /**
         * The in-world aura and a paper doll of the same wearer need independent particle pools
         * and clocks.
         */
        final Emitter world = new Emitter();
        final Emitter gui = new Emitter();

        // Last rendered anchors in world space, read by probe().
        final float[] pendingHead = new float[4];
        /**
         * Camera-relative translation in slots 0 to 2 and the bone fingerprint in slot 3, written
         * by layer() and converted by entity().
         */
        final float[] pendingBack = new float[4];
        final double[] headAnchor = new double[3];
        final double[] backAnchor = new double[3];
        final double[] companionAnchor = new double[3];
        float headPose;
        float backPose;
        float companionPose;
        /**
         * -1 means the layer pass left a pending anchor, 0 means it was drawn as a paper doll,
         * anything else is the nanoTime entity() completed it.
         */
        long headFrame;
        long backFrame;
        long companionFrame;
        long auraFrame;

        /** Real-player rig movement state (rig cosmetics). */
        RigMotion motion;

        /** Real-player rig state, per slot. */
        final RigAnimator[] rigs = new RigAnimator[4];
        final RigAnimator[] leaving = new RigAnimator[4];
        /** True until the first rig sync after wearer creation. */
        boolean fresh = true;
        /** nanoTime of the last rig sync. */
        long rigSync;

        /**
         * The key is fixed for life; everything else is refreshed on each wearer() call.
         */
        Wearer(Object key) { this.key = key; }
    }

    /**
     * Entries are removed only by cleanup().
     */
    private static final Map<Object, Wearer> WEARERS = new HashMap<>();
    /**
     * Lets cleanup() scan WEARERS at most every 5 s.
     */
    private static long lastCleanup = System.nanoTime();

    /** Dress a player the client is about to draw; null arguments are ignored. */
    public static void dress(AvatarRenderState state, Cosmetics.Dress dress) {
        // Nothing is stored for a null state or dress.
        if (state == null || dress == null) return;
        // Weak keys: the entry goes once the state object is no longer referenced elsewhere.
        DRESSES.put(state, dress);
    }

    /** Resolve (creating if needed) the wearer behind a render state. Null when there is no player behind it. */
    private static Wearer wearer(AvatarRenderState state, long now) {
        // Skips the lookup entirely when no dress is captured, the common in-world case.
        Cosmetics.Dress dress = DRESSES.isEmpty() ? null : DRESSES.get(state);
        Minecraft mc = Minecraft.getInstance();
        dev.priderix.config.HeldixConfig.Data config = dev.priderix.config.HeldixConfig.get();

        Wearer w;
        if (dress != null) {
            // Captured dress: the items come from the dress itself, keyed by it.
            w = WEARERS.computeIfAbsent(dress, Wearer::new);
            w.dress = dress;
            // Never own and no player: effects never play and the flap target stays 1.
            w.own = false;
            w.player = null;
            w.head = CosmeticCatalog.item(dress.head, "head");
            w.back = CosmeticCatalog.item(dress.back, "back");
            w.aura = CosmeticCatalog.item(dress.aura, "aura");
            w.companion = CosmeticCatalog.item(dress.companion, "companion");
        } else {
            // Without a level there is no entity to resolve, so the state cannot be tied to a
            // player.
            if (mc.level == null) return null;
            Entity entity = mc.level.getEntity(state.id);
            if (!(entity instanceof AbstractClientPlayer player)) return null;
            UUID uuid = player.getUUID();

            w = WEARERS.get(uuid);
            if (w == null) {
                w = new Wearer(uuid);
                WEARERS.put(uuid, w);
            }
            w.uuid = uuid;
            w.player = player;
            // Own-ness is rechecked every call rather than cached with the wearer.
            w.own = uuid.equals(mc.getGameProfile().id());

            if (w.own) {
                w.head = CosmeticCatalog.item(Cosmetics.own("head"), "head");
                w.back = CosmeticCatalog.item(Cosmetics.own("back"), "back");
                w.aura = CosmeticCatalog.item(Cosmetics.own("aura"), "aura");
                w.companion = CosmeticCatalog.item(Cosmetics.own("companion"), "companion");
            } else if (!config.cosmeticsOthers) {
                w.head = w.back = w.aura = w.companion = null;
            } else {
                w.head = CosmeticCatalog.item(Social.cosmeticOf(uuid, "head"), "head");
                w.back = CosmeticCatalog.item(Social.cosmeticOf(uuid, "back"), "back");
                // Aura particles of others need a second config flag on top of cosmeticsOthers.
                w.aura = config.cosmeticParticlesOthers
                        ? CosmeticCatalog.item(Social.cosmeticOf(uuid, "aura"), "aura") : null;
                w.companion = CosmeticCatalog.item(Social.cosmeticOf(uuid, "companion"), "companion");
            }
        }
        // seen is set before cleanup() runs, so the wearer just resolved is never the one removed.
        w.seen = now;
        advance(w, now);
        // Rig state is synced on every resolve, with the camera distance for its own decisions.
        RigRenderer.sync(w, now, state.distanceToCameraSq);
        cleanup(now);
        return w;
    }

    /**
     * Flap speed rises with gliding (2), creative flight (1.5) or a fast fall. Example: vy = -0.6
     * gives target 1 + 0.3 / 0.6 = 1.5, and vy = -0.9 or faster reaches the cap of 2. The factor
     * then moves by 1 - e^(-5·dt) of the gap; at dt = 0.05 that is about 0.22, so 1 heading to 2
     * becomes about 1.22.
     */
    private static void advance(Wearer w, long now) {
        if (w.lastNanos == 0L) w.lastNanos = now;
        // The first call seeds lastNanos so dt is 0; dt is capped at 0.25 s so a pause does not
        // jump the animation.
        double dt = Math.min(0.25, (now - w.lastNanos) / 1e9);
        if (dt <= 0) return;
        w.lastNanos = now;

        float target = 1F;
        AbstractClientPlayer player = w.player;
        if (player != null) {
            if (player.isFallFlying()) target = 2F;
            else if (player.getAbilities().flying) target = 1.5F;
            else if (!player.onGround()) {
                double vy = player.getDeltaMovement().y;
                if (vy < -0.3) target = (float) Math.min(2, 1 + (-vy - 0.3) / 0.6);
            }
        }
        if (w.own) {
            Cosmetics.Effect fx = Cosmetics.effect("back");
            // The owner's flap effect on the back slot forces the fastest flap.
            if (fx != null && fx.kind().equals("flap")) target = 2F;
        }
        w.flapFactor += (float) ((target - w.flapFactor) * (1 - Math.exp(-dt * 5)));
        w.flapTime += dt * w.flapFactor;
    }

    /**
     * Runs at most every 5 s and removes wearers unseen for over 10 s, so an idle entry lives 10
     * to 15 s.
     */
    private static void cleanup(long now) {
        if (now - lastCleanup < 5_000_000_000L) return;
        lastCleanup = now;
        Iterator<Wearer> it = WEARERS.values().iterator();
        while (it.hasNext()) {
            if (now - it.next().seen > 10_000_000_000L) it.remove();
        }
    }

    /** Emitter buffers are stale once the catalog changes. */
    static void catalogChanged() {
        // Clearing sets each emitter's item to null, so the next update() rebuilds it against the
        // new catalog item.
        for (Wearer w : WEARERS.values()) {
            w.world.clear();
            w.gui.clear();
        }
    }

    /**
     * Seconds since this class loaded; shared by all wearers as the model animation time.
     */
    private static double time(long now) { return (now - EPOCH) / 1e9; }

    /** F1 hides cosmetics, but not while a screen is open. */
    private static boolean hiddenByF1(Minecraft mc) {
        // Only the world path checks this (and layer() only for live players), so captured dresses
        // keep drawing.
        return mc.gui.screen() == null && mc.gui.hud.isHidden();
    }

    // ------------------------------------------------------------------ head & back (standing player)

    /** Render-layer sink. Runs once per player per frame; no-op when idle. */
    public static void layer(RenderLayer<AvatarRenderState, PlayerModel> source,
                             PoseStack pose, SubmitNodeCollector sink, int light, AvatarRenderState state) {
        // Invisible and spectating players get no cosmetics, and wearer() is not even called for
        // them.
        if (state.isInvisible || state.isSpectator) return;
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        Wearer w = wearer(state, now);
        // Returns when there is neither a head nor a back item and no rig.
        if (w == null || (w.head == null && w.back == null && !RigRenderer.any(w))) return;
        // F1 hides live players only; a captured dress still draws.
        if (w.dress == null && hiddenByF1(mc)) return;

        PlayerModel model = source.getParentModel();
        // Rigs draw before the authored head and back models, using the same pose stack.
        RigRenderer.layer(model, pose, sink, light, state, w);
        double t = time(now);
        dev.priderix.config.HeldixConfig.Data config = dev.priderix.config.HeldixConfig.get();

        // Head: skipped under a helmet unless the config allows hats over helmets.
        CosmeticCatalog.Item head = w.head;
        // Any item in the head equipment slot counts as a helmet.
        boolean helmet = !state.headEquipment.isEmpty();
        if (head != null && head.mesh() != null && (!helmet || config.cosmeticHatOverHelmet)) {
            pose.pushPose();
            // Root then head part transforms, so the hat follows head yaw and pitch.
            model.root().translateAndRotate(pose);
            model.head.translateAndRotate(pose);
            // Sit on top of the head, one pixel higher over a helmet.
            pose.translate(0, (-8F - (helmet ? 1F : 0F)) * PX, 0);
            // Must come after the part offsets, which are in blocks, and before the effect, which
            // works in author pixels.
            toModelSpace(pose);
            applyEffect(pose, w, "head", t);
            ModelDraw draw = submitModel(sink, pose, head, w, t, light);
            // Records where the hat was drawn before popPose discards the transform.
            probe(pose, w.pendingHead, draw);
            // Marks the anchor pending for entity(), which converts it with the camera it
            // receives.
            w.headFrame = -1;
            pose.popPose();
        }

        CosmeticCatalog.Item back = w.back;
        if (back != null && back.mesh() != null) {
            pose.pushPose();
            model.root().translateAndRotate(pose);
            // Back pieces ride the body part, not the head.
            model.body.translateAndRotate(pose);
            // Push back one pixel over chest armour; an elytra needs no offset.
            if (!state.chestEquipment.isEmpty() && !state.chestEquipment.is(Items.ELYTRA)) {
                // One pixel along +z in body space, applied before the switch to author units.
                pose.translate(0, 0, PX);
            }
            toModelSpace(pose);
            applyEffect(pose, w, "back", t);
            ModelDraw draw = submitModel(sink, pose, back, w, t, light);
            probe(pose, w.pendingBack, draw);
            w.backFrame = -1;
            pose.popPose();
        }
    }

    /** Author coordinates are pixels with +y up; model space is blocks with +y down. */
    private static void toModelSpace(PoseStack pose) {
        // 180° about X flips y and z; then pixels become blocks. Example: author point (0, 8, 2)
        // px ends at (0, -0.5, -0.125) blocks.
        pose.rotateDegrees(Axis.XP, 180);
        pose.scale(PX, PX, PX);
    }

    /** Plays the owner's triggered effect on a slot; other wearers never animate. */
    private static void applyEffect(PoseStack pose, Wearer w, String slot, double t) {
        // Only the owner's triggered effects animate; other wearers always draw in the rest pose.
        if (!w.own) return;
        Cosmetics.Effect fx = Cosmetics.effect(slot);
        if (fx == null) return;
        // Progress is clamped to 0 to 1 so an expired or early effect holds an end pose.
        double p = Math.clamp(fx.progress(System.nanoTime()), 0.0, 1.0);
        switch (fx.kind()) {
            // Full eased turn ending back in the rest pose.
            case "spin" -> pose.rotateDegrees(Axis.YP, (float) (360 * (p * p * (3 - 2 * p))));
            // Decaying hops.
            case "bounce" -> pose.translate(0, (float) (Math.abs(Math.sin(p * Math.PI * 2)) * 4 * (1 - p)), 0);
            default -> {}
        }
    }

    /**
     * m30 to m32 are the translation column, the pose-space origin of the drawn model; slot 3 gets
     * the fingerprint or 0 when nothing was drawn.
     */
    private static void probe(PoseStack pose, float[] out, ModelDraw draw) {
        Matrix4f m = pose.last().pose();
        out[0] = m.m30();
        out[1] = m.m31();
        out[2] = m.m32();
        out[3] = draw == null ? 0 : draw.fingerprint();
    }

    // ------------------------------------------------------------------ everything else

    private static final Vector3f AXIS_A = new Vector3f();
    /**
     * Shared scratch for the particle basis, filled and consumed inside one submitAura() call.
     */
    private static final Vector3f AXIS_B = new Vector3f();

    /**
     * Called with the player's render state after the layer pass; non-player states are ignored.
     */
    public static void entity(EntityRenderState subject, PoseStack pose,
                              SubmitNodeCollector sink, CameraRenderState camera) {
        if (!(subject instanceof AvatarRenderState state) || state.isInvisible || state.isSpectator) return;
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        Wearer w = wearer(state, now);
        if (w == null) return;

        // Without an initialized camera this is a GUI paper doll.
        boolean gui = camera == null || !camera.initialized || camera.pos == null;
        if (!gui) {
            // Complete the world anchors for the head/back models the preceding layer pass drew.
            long frame = now;
            if (w.headFrame == -1) { toWorld(w.pendingHead, camera, w.headAnchor); w.headPose = w.pendingHead[3]; w.headFrame = frame; }
            if (w.backFrame == -1) { toWorld(w.pendingBack, camera, w.backAnchor); w.backPose = w.pendingBack[3]; w.backFrame = frame; }
        } else {
            // A paper doll has no world anchor; mark the pending ones as done.
            if (w.headFrame == -1) w.headFrame = 0;
            if (w.backFrame == -1) w.backFrame = 0;
        }
        // F1 is checked after the anchors are completed, so probes stay current while hidden.
        if (!gui && hiddenByF1(mc)) return;
        double t = time(now);

        // Real-player rig models.
        if (RigRenderer.any(w)) RigRenderer.entity(pose, sink, state, w, gui, camera, now);

        CosmeticCatalog.Item companionItem = w.companion;
        // A companion needs a mesh and companion settings in its manifest.
        if (companionItem != null && companionItem.mesh() != null && companionItem.manifest().companion() != null) {
            submitCompanion(pose, sink, state, w, companionItem, gui, t, now);
        }

        CosmeticCatalog.Item aura = w.aura;
        if (aura != null && aura.manifest().particles() != null) {
            // Cull by distance. A gallery tile and the own player are always live.
            boolean near = gui || w.own || state.distanceToCameraSq <= AURA_DISTANCE * AURA_DISTANCE;
            if (near) submitAura(pose, sink, state, w, aura, gui, camera, now);
        }
    }

    /** Camera-relative position to world space. */
    private static void toWorld(float[] px, CameraRenderState camera, double[] out) {
        // Adds the camera position to the camera-relative translation written by probe().
        out[0] = camera.pos.x + px[0];
        out[1] = camera.pos.y + px[1];
        out[2] = camera.pos.z + px[2];
    }

    // ---- companion

    private static void submitCompanion(PoseStack pose, SubmitNodeCollector sink, AvatarRenderState state,
                                        Wearer w, CosmeticCatalog.Item item, boolean gui, double t, long now) {
        // Companion settings from the item manifest: offset, in blocks, and scale, in pixels.
        CosmeticFormat.Companion c = item.manifest().companion();
        double bodyRad = Math.toRadians(state.bodyRot);

        // Offset with x mirrored, rotated by the body yaw; the vertical part is not rotated.
        double mx = -c.offset()[0], my = c.offset()[1], mz = c.offset()[2];
        double cos = Math.cos(-bodyRad), sin = Math.sin(-bodyRad);
        double ox = mx * cos + mz * sin;
        double oz = -mx * sin + mz * cos;

        double lx, ly, lz;
        float yaw;
        if (gui) {
            // The paper doll draws at the rotated offset with the body yaw, with no smoothing.
            lx = ox; ly = my; lz = oz;
            yaw = state.bodyRot;
        } else {
            double tx = state.x + ox, ty = state.y + my, tz = state.z + oz;
            // Clamped to 0 to 0.25 s; on the first call lastCompanion is 0, but placed is still
            // false, so it snaps anyway.
            double dt = Math.min(0.25, Math.max(0, (now - w.lastCompanion) / 1e9));
            w.lastCompanion = now;
            // Manhattan distance in blocks; beyond 12 (teleports, dimension changes) the companion
            // snaps instead of drifting.
            double dist = Math.abs(w.cx - tx) + Math.abs(w.cy - ty) + Math.abs(w.cz - tz);
            if (!w.placed || dist > 12) {
                w.cx = tx; w.cy = ty; w.cz = tz; w.cyaw = state.bodyRot; w.placed = true;
            } else {
                // Exponential follow: at dt = 0.05, k = 1 - e^(-0.225) ≈ 0.20 of the gap closes
                // per frame.
                double k = 1 - Math.exp(-dt * 4.5);
                w.cx += (tx - w.cx) * k; w.cy += (ty - w.cy) * k; w.cz += (tz - w.cz) * k;
                // wrapDegrees takes the short way round: from 10° to 350° the diff is -20°, not
                // 340°.
                float diff = Mth.wrapDegrees(state.bodyRot - w.cyaw);
                w.cyaw += diff * (1 - Math.exp(-dt * 3));
            }
            // Back to an offset from the player's origin, which the incoming pose is placed at.
            lx = w.cx - state.x; ly = w.cy - state.y; lz = w.cz - state.z;
            yaw = w.cyaw;
        }

        pose.pushPose();
        pose.translate((float) lx, (float) ly, (float) lz);
        pose.rotate(Axis.YP, (float) Math.toRadians(-yaw));
        // Scale converts author pixels to blocks and applies the manifest scale.
        float s = (float) c.scale() * PX;
        pose.scale(s, s, s);
        applyEffect(pose, w, "companion", t);
        int light = state.lightCoords;
        ModelDraw draw = submitModel(sink, pose, item, w, t, light);
        // Only world draws update the companion anchor and pose that probes read.
        if (!gui) {
            w.companionAnchor[0] = w.cx;
            w.companionAnchor[1] = w.cy;
            w.companionAnchor[2] = w.cz;
            w.companionPose = draw == null ? 0 : draw.fingerprint();
            w.companionFrame = now;
        }
        pose.popPose();
    }

    // ---- authored model

    private static ModelDraw submitModel(SubmitNodeCollector sink, PoseStack pose,
                                         CosmeticCatalog.Item item, Wearer w, double t, int light) {
        // Returns the draw holding the posed bones, or null when the item has no texture.
        CosmeticMesh mesh = item.mesh();
        Identifier texture = item.texture();
        if (texture == null) return null;
        ModelDraw draw = nextModel();
        draw.prepare(mesh, light, OverlayTexture.NO_OVERLAY);
        // Fills draw.own with one matrix per bone for time t and the wearer's flap clock.
        mesh.pose(t, w.flapTime, draw.scratch, draw.own);
        // Points the draw at its own matrices; the glow pass borrows the same array.
        draw.bones = draw.own;
        sink.submitCustomGeometry(pose, RenderTypes.entityCutoutCull(texture), draw);
        Identifier glow = item.glow();
        if (glow != null) {
            // Emissive sibling pass, like vanilla eye textures but driven by its own mask.
            ModelDraw lit = nextModel();
            // Same light value the aura uses when fullbright, so the mask is unaffected by world
            // light.
            lit.prepare(mesh, 15728880, OverlayTexture.NO_OVERLAY);
            // Shares the base draw's matrices, so both passes draw the identical pose without
            // posing twice.
            lit.bones = draw.own;
            sink.submitCustomGeometry(pose, RenderTypes.eyes(glow), lit);
        }
        return draw;
    }

    /**
     * Draw objects are submitted now and rendered later, so each is reused only after the ring
     * wraps round.
     */
    private static final ModelDraw[] MODEL_RING = new ModelDraw[512];
    private static int modelIndex;

    private static ModelDraw nextModel() {
        // The index advances before use, so the first slot used is 1.
        int i = modelIndex = (modelIndex + 1) % MODEL_RING.length;
        ModelDraw slot = MODEL_RING[i];
        if (slot == null) MODEL_RING[i] = slot = new ModelDraw();
        return slot;
    }

    /** Transforms the model's bind-pose vertices through the bone matrices, on the stack pose. */
    private static final class ModelDraw implements SubmitNodeCollector.CustomGeometryRenderer {
        /**
         * Shared scratch for render(), which runs one draw at a time.
         */
        private static final Matrix4f FULL = new Matrix4f();
        private static final Matrix3f NORMAL = new Matrix3f();
        private static final Matrix3f BONE_NORMAL = new Matrix3f();

        CosmeticMesh mesh;
        /**
         * Grows only, keeping earlier matrices, so a draw can be reused for larger meshes.
         */
        Matrix4f[] own = new Matrix4f[0];
        /** The bone matrices actually drawn. */
        Matrix4f[] bones;
        float[] scratch = new float[0];
        int light;
        int overlay;

        void prepare(CosmeticMesh mesh, int light, int overlay) {
            this.mesh = mesh;
            this.light = light;
            this.overlay = overlay;
            int bones = mesh.boneCount();
            // Copies the existing matrices and allocates only the new tail.
            if (own.length < bones) {
                Matrix4f[] grown = Arrays.copyOf(own, bones);
                for (int i = own.length; i < bones; i++) grown[i] = new Matrix4f();
                own = grown;
            }
            // Scratch holds SCRATCH floats per bone for mesh.pose().
            if (scratch.length < bones * CosmeticMesh.SCRATCH) scratch = new float[bones * CosmeticMesh.SCRATCH];
        }

        /** Cheap scalar over the bone matrices, for probes. */
        float fingerprint() {
            // Weighted sum of selected entries of each bone matrix: it changes when the pose does,
            // which lets probes spot movement.
            float sum = 0;
            for (int i = 0; i < mesh.boneCount(); i++) {
                Matrix4f m = own[i];
                sum += m.m00() * 1.3F + m.m01() * 2.1F + m.m02() * 0.7F
                        + m.m10() * 1.9F + m.m12() * 0.3F + m.m30() * 0.11F + m.m31() * 0.13F + m.m32() * 0.17F;
            }
            return sum;
        }

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer consumer) {
            CosmeticMesh mesh = this.mesh;
            Matrix4f[] bones = this.bones;
            // A draw is skipped when nothing was ever prepared into it.
            if (mesh == null || bones == null) return;
            long start = System.nanoTime();
            // Counts the mesh's vertices before emitting them.
            emittedVertices += mesh.vertexCount;
            emit(pose, consumer, mesh, bones);
            emitNanos += System.nanoTime() - start;
        }

        private void emit(PoseStack.Pose pose, VertexConsumer consumer, CosmeticMesh mesh, Matrix4f[] bones) {
            Matrix3f base = pose.normal();
            for (int bone = 0; bone < mesh.boneCount; bone++) {
                float[] v = mesh.vertices[bone];
                if (v.length == 0) continue;
                // Stack pose times bone matrix maps bind-pose vertices straight to output space.
                Matrix4f m = FULL.set(pose.pose()).mul(bones[bone]);
                Matrix3f nm = bones[bone].get3x3(BONE_NORMAL);
                // Normal matrix is the stack normal times the bone's 3×3, in the same order as the
                // positions.
                nm = NORMAL.set(base).mul(nm);

                float m00 = m.m00(), m01 = m.m01(), m02 = m.m02();
                float m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
                float m20 = m.m20(), m21 = m.m21(), m22 = m.m22();
                float m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
                float n00 = nm.m00(), n01 = nm.m01(), n02 = nm.m02();
                float n10 = nm.m10(), n11 = nm.m11(), n12 = nm.m12();
                float n20 = nm.m20(), n21 = nm.m21(), n22 = nm.m22();

                // Vertex layout: x, y, z, u, v, nx, ny, nz.
                for (int i = 0; i < v.length; i += CosmeticMesh.STRIDE) {
                    float x = v[i], y = v[i + 1], z = v[i + 2];
                    float nx = v[i + 5], ny = v[i + 6], nz = v[i + 7];
                    // Column-major matrix times normal (JOML mCR naming).
                    float ox = n00 * nx + n10 * ny + n20 * nz;
                    float oy = n01 * nx + n11 * ny + n21 * nz;
                    float oz = n02 * nx + n12 * ny + n22 * nz;
                    float len = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
                    // Renormalizes because bone scaling stretches normals; a zero-length normal is
                    // left as is.
                    if (len > 0) { ox /= len; oy /= len; oz /= len; }
                    // Colour -1 is white with full alpha, so the texture is used unchanged.
                    consumer.addVertex(m00 * x + m10 * y + m20 * z + m30,
                            m01 * x + m11 * y + m21 * z + m31,
                            m02 * x + m12 * y + m22 * z + m32,
                            -1, v[i + 3], v[i + 4], overlay, light, ox, oy, oz);
                }
            }
        }
    }

    // ---- emitter

    /**
     * Fixed-capacity particle pool in parallel arrays. Per-particle spawn
     * anchors let trailing exist without history buffers.
     */
    static final class Emitter {
        /**
         * Live particles occupy indices 0 to count-1.
         */
        final float[] age = new float[MAX_PARTICLES];
        final float[] life = new float[MAX_PARTICLES];
        final float[] angle = new float[MAX_PARTICLES];
        final float[] dist = new float[MAX_PARTICLES];
        final float[] height = new float[MAX_PARTICLES];
        final float[] seed = new float[MAX_PARTICLES];
        final double[] ax = new double[MAX_PARTICLES];
        final double[] ay = new double[MAX_PARTICLES];
        final double[] az = new double[MAX_PARTICLES];

        int count;
        /**
         * Fractional spawns carried between steps.
         */
        double due;
        long last;
        CosmeticCatalog.Item item;
        /**
         * start() of the last burst already spawned, so each trigger bursts once.
         */
        long burstHandled;
        /**
         * Low 31 bits of nanoTime with bit 0 set, so the state is never 0, which this generator
         * would never leave.
         */
        int random = (int) (System.nanoTime() & 0x7fffffff) | 1;

        /**
         * item = null forces the next update() to reinitialize and preroll.
         */
        void clear() { count = 0; due = 0; item = null; }

        float random() {
            // Multiplicative congruential step modulo 2³¹ - 1; returns a value in (0, 1).
            random = (int) ((long) random * 16807 % 0x7fffffff);
            return random / (float) 0x7fffffff;
        }

        /** Advance to {@code now}. */
        void update(CosmeticCatalog.Item def, double ax, double ay, double az, long now, boolean preroll) {
            CosmeticFormat.Particles p = def.manifest().particles();
            // A new or changed item resets the pool.
            if (item != def) {
                clear();
                item = def;
                last = now;
                if (preroll) {
                    // Prewarm over one lifetime so the emitter starts full.
                    for (float s = 0; s < p.lifetime() / 20f; s += 0.05f) step(p, 0.05f, ax, ay, az);
                }
            }
            double dt = Math.min(0.25, (now - last) / 1e9);
            last = now;
            // Right after a reset last equals now, so dt is 0 and only the prerolled state shows.
            if (dt <= 0) return;
            step(p, (float) dt, ax, ay, az);
        }

        void step(CosmeticFormat.Particles p, float dt, double ax, double ay, double az) {
            // Backwards, because remove() moves the last particle into slot i, and that one was
            // already aged.
            for (int i = count - 1; i >= 0; i--) {
                age[i] += dt;
                if (age[i] >= life[i]) {
                    remove(i);
                } else if (p.motion().equals("orbit")) {
                    // Orbiters hug the anchor as it moves; the others keep their spawn anchor.
                    this.ax[i] = ax; this.ay[i] = ay; this.az[i] = az;
                }
            }
            // rate is per second: rate 10 at dt 0.05 adds 0.5, spawning every second step.
            due += dt * p.rate();
            while (due >= 1) {
                due -= 1;
                // At the cap the due count is still consumed, so spawns are dropped, not queued.
                if (count < MAX_PARTICLES) spawn(p, ax, ay, az);
            }
        }

        void spawn(CosmeticFormat.Particles p, double ax, double ay, double az) {
            int i = count++;
            // radius is in blocks; ×16 gives pixels.
            float radius = (float) p.radius() * 16f;
            age[i] = 0;
            // Life in seconds, at least 0.25, jittered to 80 to 120 %.
            life[i] = Math.max(0.25f, p.lifetime() / 20f) * (0.8f + 0.4f * random());
            angle[i] = random() * (float) (Math.PI * 2);
            // Spawn distance is 55 to 100 % of the radius.
            dist[i] = radius * (0.55f + 0.45f * random());
            // Start height in pixels: low for rise, high for fall, spread out otherwise.
            height[i] = switch (p.motion()) {
                case "rise" -> 1 + random() * 8;
                case "fall" -> 30 + random() * 8;
                default -> 3 + random() * 28;
            };
            // Per-particle phase for the sine wobbles in submitAura().
            seed[i] = random() * 100;
            this.ax[i] = ax;
            this.ay[i] = ay;
            this.az[i] = az;
        }

        private void remove(int i) {
            // Swap-remove: O(1), particle order is not kept.
            int last = --count;
            age[i] = age[last]; life[i] = life[last]; angle[i] = angle[last];
            dist[i] = dist[last]; height[i] = height[last]; seed[i] = seed[last];
            ax[i] = ax[last]; ay[i] = ay[last]; az[i] = az[last];
        }
    }

    // ---- aura particles

    private static void submitAura(PoseStack pose, SubmitNodeCollector sink, AvatarRenderState state, Wearer w,
                                   CosmeticCatalog.Item item, boolean gui, CameraRenderState camera, long now) {
        Identifier texture = item.texture();
        if (texture == null) return;
        CosmeticFormat.Particles p = item.manifest().particles();
        // GUI and world pools are kept apart, so a paper doll never disturbs the in-world aura.
        Emitter em = gui ? w.gui : w.world;
        // GUI particles live around origin 0; world particles use world coordinates.
        double ox = gui ? 0 : state.x;
        double oy = gui ? 0 : state.y;
        double oz = gui ? 0 : state.z;
        // Only the GUI preroll starts full.
        em.update(item, ox, oy, oz, now, gui);

        // Own burst effect: spawn extra particles once per trigger.
        if (w.own) {
            Cosmetics.Effect fx = Cosmetics.effect("aura");
            if (fx != null && fx.kind().equals("burst") && em.burstHandled != fx.start()) {
                em.burstHandled = fx.start();
                // Up to 16 extra particles, stopping at the cap.
                for (int i = 0; i < 16 && em.count < MAX_PARTICLES; i++) em.spawn(p, ox, oy, oz);
            }
        }
        // Stamped even when no particles are live.
        if (!gui) w.auraFrame = now;
        if (em.count == 0) return;

        // Camera-facing basis. The GUI path draws in a flipped UI space, so read
        // the right/up axes out of the pose it was handed instead of the camera.
        Matrix4f m = pose.last().pose();
        if (gui) {
            // First and second rows of the pose: the local directions that land on screen right
            // and up.
            AXIS_A.set(m.m00(), m.m10(), m.m20()).normalize();
            AXIS_B.set(m.m01(), m.m11(), m.m21()).normalize();
            // If up points down in the UI space, both axes flip, keeping billboards upright with
            // their handedness.
            if (AXIS_B.y < 0) { AXIS_A.negate(); AXIS_B.negate(); }
        } else {
            Quaternionf q = camera.orientation;
            // Camera right and up in world space.
            AXIS_A.set(1, 0, 0).rotate(q);
            AXIS_B.set(0, 1, 0).rotate(q);
        }

        ParticleDraw draw = nextParticles();
        float half = (float) p.size() / 2;
        int frames = p.frames();
        int out = 0;
        for (int i = 0; i < em.count; i++) {
            // Normalized age, 0 at spawn to just under 1 at death.
            float k = em.age[i] / em.life[i];
            float angle = em.angle[i];
            float dist = em.dist[i];
            float y = em.height[i];
            float age = em.age[i];
            float seed = em.seed[i];
            switch (p.motion()) {
                // Example: start height 5 px at k = 0.5 becomes 19 px, about 1.19 blocks.
                case "rise" -> y += k * 28;
                case "fall" -> { y -= k * 30; angle += (float) Math.sin(seed + age * 2.4) * 0.18f; }
                case "orbit" -> { angle += age * 1.8f; y += (float) Math.sin(seed + age * 1.5) * 1.5f; }
                case "spark" -> dist += k * 4;
                default -> { y += (float) Math.sin(seed + age * 1.3) * 2.5f; angle += age * 0.25f; }
            }
            // (x,y,z,u0,u1,alpha) relative to the wearer's origin; distances and
            // heights are pixels, converted to blocks here.
            int o = out * ParticleDraw.STRIDE;
            // For orbit the stored anchor is the current origin, so the term is 0; for other
            // motions it is the offset from where the particle spawned, which leaves trails.
            draw.data[o]     = (float) (em.ax[i] - ox) + (float) Math.cos(angle) * dist * PX;
            draw.data[o + 1] = (float) (em.ay[i] - oy) + y * PX;
            draw.data[o + 2] = (float) (em.az[i] - oz) + (float) Math.sin(angle) * dist * PX;
            // Example: 4 frames at k = 0.6 gives frame 2, u from 0.5 to 0.75; the min keeps the
            // last frame in range.
            int frame = Math.min(frames - 1, (int) (k * frames));
            draw.data[o + 3] = frame / (float) frames;                      // u0
            draw.data[o + 4] = (frame + 1) / (float) frames;
            // Fades over the last 15 % of life: k = 0.925 gives alpha 0.5.
            draw.data[o + 5] = k > 0.85f ? Math.max(0, (1 - k) / 0.15f) : 1;
            out++;
        }
        draw.count = out;
        draw.half = half;
        draw.ax = AXIS_A.x; draw.ay = AXIS_A.y; draw.az = AXIS_A.z;
        draw.bx = AXIS_B.x; draw.by = AXIS_B.y; draw.bz = AXIS_B.z;
        draw.color = p.color();
        // Fullbright particles use the same light value as the glow pass.
        draw.light = p.fullbright() ? 15728880 : state.lightCoords;
        // Translucent so the alpha fade blends.
        sink.submitCustomGeometry(pose, RenderTypes.entityTranslucent(texture), draw);
    }

    /**
     * Same reuse scheme as MODEL_RING, for particle batches.
     */
    private static final ParticleDraw[] PARTICLE_RING = new ParticleDraw[256];
    private static int particleIndex;

    private static ParticleDraw nextParticles() {
        int i = particleIndex = (particleIndex + 1) % PARTICLE_RING.length;
        ParticleDraw slot = PARTICLE_RING[i];
        if (slot == null) PARTICLE_RING[i] = slot = new ParticleDraw();
        return slot;
    }

    /** Billboards submitted into pose space along the given right/up axes. */
    private static final class ParticleDraw implements SubmitNodeCollector.CustomGeometryRenderer {
        /**
         * Floats per particle: x, y, z, u0, u1, alpha.
         */
        static final int STRIDE = 6;

        /**
         * Sized for MAX_PARTICLES, which no emitter exceeds because each spawn path checks the
         * cap.
         */
        final float[] data = new float[MAX_PARTICLES * STRIDE];
        int count;
        float half;
        float ax, ay, az, bx, by, bz;
        int color;
        int light;

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer consumer) {
            long start = System.nanoTime();
            emittedVertices += count * 4L;
            emitParticles(pose, consumer);
            emitNanos += System.nanoTime() - start;
        }

        private void emitParticles(PoseStack.Pose pose, VertexConsumer consumer) {
            Matrix4f m = pose.pose();
            Matrix3f nm = pose.normal();
            // Every vertex uses the pose's transformed +y axis, normalized, as its normal.
            float nx = nm.m10(), ny = nm.m11(), nz = nm.m12();
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len > 0) { nx /= len; ny /= len; nz /= len; }

            // Half-size right and up vectors; each corner is centre ± right ± up.
            float rx = ax * half, ry = ay * half, rz = az * half;
            float ux = bx * half, uy = by * half, uz = bz * half;
            for (int i = 0; i < count; i++) {
                int o = i * STRIDE;
                float cx = data[o], cy = data[o + 1], cz = data[o + 2];
                float u0 = data[o + 3], u1 = data[o + 4];
                // Alpha is clamped and scaled to 0 to 255.
                int alpha = Math.round(Math.clamp(data[o + 5], 0f, 1f) * 255);
                // The fade alpha replaces the top byte of the manifest colour.
                int argb = (alpha << 24) | (color & 0xffffff);
                // Corners bottom-left, bottom-right, top-right, top-left; v is 1 at the bottom and
                // 0 at the top.
                vertex(consumer, m, cx - rx - ux, cy - ry - uy, cz - rz - uz, argb, u0, 1, nx, ny, nz);
                vertex(consumer, m, cx + rx - ux, cy + ry - uy, cz + rz - uz, argb, u1, 1, nx, ny, nz);
                vertex(consumer, m, cx + rx + ux, cy + ry + uy, cz + rz + uz, argb, u1, 0, nx, ny, nz);
                vertex(consumer, m, cx - rx + ux, cy - ry + uy, cz - rz + uz, argb, u0, 0, nx, ny, nz);
            }
        }

        private void vertex(VertexConsumer consumer, Matrix4f m, float x, float y, float z,
                            int argb, float u, float v, float nx, float ny, float nz) {
            // Transforms by the pose at render time, the same mCR arithmetic as ModelDraw.
            consumer.addVertex(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                    m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                    m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
                    argb, u, v, OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
        }
    }

    // ------------------------------------------------------------------ test harness probe

    /** Snapshot of a wearer's last rendered anchors and state. */
    public record Probe(double[] head, float headPose, long headFrame, double[] back, float backPose,
                        long backFrame, double[] companion, float companionPose, long companionFrame,
                        int particles, long auraFrame, double flapFactor) {}

    /**
     * Arrays are cloned so callers cannot alter anchors; the particle count is the world
     * emitter's.
     */
    public static Probe probe(UUID uuid) {
        Wearer w = WEARERS.get(uuid);
        if (w == null) return null;
        return new Probe(w.headAnchor.clone(), w.headPose, w.headFrame,
                w.backAnchor.clone(), w.backPose, w.backFrame,
                w.companionAnchor.clone(), w.companionPose, w.companionFrame,
                w.world.count, w.auraFrame, w.flapFactor);
    }

    /** Live particle count of a gallery preview; -1 for an unknown wearer. */
    public static int guiParticles(Object key) {
        // The key is a Dress or a UUID, as in WEARERS.
        Wearer w = WEARERS.get(key);
        return w == null ? -1 : w.gui.count;
    }

    /** Rig state probe for a wearer's slot; null when there is none. */
    public static RigProbe rigProbe(Object key, String slot) {
        // The slot name goes through RigRenderer.slotIndex.
        Wearer w = WEARERS.get(key);
        RigRenderer.Probe p = w == null ? null : RigRenderer.probe(w, RigRenderer.slotIndex(slot));
        return p == null ? null : new RigProbe(p.id(), p.state(), p.clip(), p.blending(), p.oneShot(),
                p.anchor(), p.rootPivot(), p.pose(), p.frame(), p.particles(), p.leaving());
    }

    /**
     * The rig probe's fields, copied into a record outside RigRenderer.
     */
    public record RigProbe(String id, String state, String clip, boolean blending, boolean oneShot,
                           double[] anchor, double[] rootPivot, float pose, long frame,
                           long particles, boolean leaving) {}

    /** Preview rigs for a menu slot. */
    public static String[] menuRig(String slot) { return RigRenderer.menu(slot); }

    // ---- AFK rig layer

    /** Test hook: force AFK on, or end it with an input mark. */
    public static void testAfk(boolean on) { if (on) RigMotion.forceAfk(); else RigMotion.markInput(); }

    /** Test hook: play the own rig's celebration. */
    public static void testCelebrate() { RigMotion.celebrateOwn(); }
}
