package dev.priderix.cosmetic;

import java.util.SplittableRandom;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Animationszustand eines Rigs an einer Figur. */
final class RigAnimator {
    /** Mindestabstand zwischen zwei Posen für weit entfernte Figuren (Sekunden). */
    private static final double FAR_INTERVAL = 0.1;

    CosmeticCatalog.Item item;
    CosmeticRig rig;
    double clock;
    private long lastNanos;

    /** Index des laufenden Clips. Startet mit dem Leerlauf. */
    int clip;
    double clipStart;
    boolean oneShot;
    boolean leaving;
    /** Der Abgang ist gespielt. */
    boolean done;

    /** Der aktuelle Zustand aus {@link RigMotion}. */
    int state = RigMotion.IDLE;
    /** Überblendung von der letzten Pose in den neuen Clip. */
    boolean blending;
    private double blendStart;
    private float blendLength;

    /** Die aktuelle Pose je Bone: Rotation (Quaternion), Verschiebung, Skalierung. */
    private final float[] rotations;
    private final float[] translations;
    private final float[] scales;
    private final float[] fromRotations;
    private final float[] fromTranslations;
    private final float[] fromScales;
    private final float[] targetRotations;
    private final float[] targetTranslations;
    private final float[] targetScales;
    /** Welt-Matrix je Bone, in {@code pose} gefüllt. */
    final Matrix4f[] world;
    private final org.joml.Quaternionf scratch = new org.joml.Quaternionf();
    private boolean posed;
    /** Zeitpunkt der letzten Pose, -1 vor der ersten. */
    private double lastPose = -1;

    /** Zuletzt gesehene Ereigniszähler. Vor der ersten Pose werden sie nur übernommen,
     *  nicht abgespielt. */
    long seenStartFlying, seenLand, seenHurt, seenCelebrate, seenEffect;

    /** Nächster Ausstoß je Partikel-Emitter. */
    final double[] nextParticle;
    final SplittableRandom random = new SplittableRandom(System.nanoTime());
    double particleClock;
    /** Zahl der bisher ausgestoßenen Partikel. */
    long particlesSpawned;
    final Matrix4f pendingPose = new Matrix4f();
    boolean pending;
    final double[] anchor = new double[3];
    final double[] rootPivot = new double[3];
    /** Bildzähler. */
    long frame;

    RigAnimator(CosmeticCatalog.Item item) {
        this.item = item;
        this.rig = item.rig();
        int n = rig.boneCount;
        // Per bone: 4 floats for the quaternion, 3 for the translation and 1 uniform scale.
        rotations = new float[n * 4];
        translations = new float[n * 3];
        scales = new float[n];
        fromRotations = new float[n * 4];
        fromTranslations = new float[n * 3];
        fromScales = new float[n];
        targetRotations = new float[n * 4];
        targetTranslations = new float[n * 3];
        targetScales = new float[n];
        world = new Matrix4f[n];
        for (int i = 0; i < n; i++) world[i] = new Matrix4f();
        nextParticle = new double[rig.particles.length];
        for (int i = 0; i < nextParticle.length; i++) {
            // The first emission is spread randomly, so emitters do not all fire together.
            nextParticle[i] = interval(rig.particles[i].perSecond);
        }
        clip = idleClip();
    }

    private int idleClip() {
        return rig.stateClip(RigMotion.IDLE);
    }

    private int clipOf(int state) {
        int index = rig.stateClip(state);
        return index >= 0 ? index : idleClip();
    }

    /** Ob das Rig für diesen Zustand einen Clip hat. */
    boolean has(int state) {
        return rig.stateClip(state) >= 0;
    }

    /** Spielt Beschwören oder, falls nicht vorhanden, Einschalten als Auftritt. */
    void intro() {
        if (has(RigMotion.SUMMON)) play(rig.stateClip(RigMotion.SUMMON), true);
        else if (has(RigMotion.ENABLE)) play(rig.stateClip(RigMotion.ENABLE), true);
    }

    void leave() {
        if (!has(RigMotion.DISABLE)) {
            done = true; // kein Abgang: sofort fertig.
            return;
        }
        play(rig.stateClip(RigMotion.DISABLE), true);
        leaving = true;
    }

    /** Spielt eine Reaktion einmalig ab, sofern vorhanden und nicht im Abgang. */
    void trigger(int state) {
        if (leaving || !has(state)) return;
        play(rig.stateClip(state), true);
    }

    private void play(int next, boolean once) {
        // Nach dem ersten Bild gibt es eine Pose, also gibt es etwas zu blenden.
        if (posed && rig.blendSeconds > 0) {
            // The current pose, possibly mid-blend, becomes the starting point, so an interrupted
            // blend does not jump.
            System.arraycopy(rotations, 0, fromRotations, 0, rotations.length);
            System.arraycopy(translations, 0, fromTranslations, 0, translations.length);
            System.arraycopy(scales, 0, fromScales, 0, scales.length);
            blending = true;
            blendStart = clock;
            blendLength = rig.blendSeconds;
        } else {
            blending = false;
        }
        clip = next;
        clipStart = clock;
        oneShot = once;
    }

    /** Ein Bild Zeit. {@code forcedState} hat Vorrang vor dem Zustand aus {@code motion}. */
    void update(long now, RigMotion motion, int forcedState, boolean far) {
        // Zeitschritt auf höchstens 0,25 s begrenzt.
        if (lastNanos == 0) lastNanos = now;
        // The first call gives dt 0. Example: after a 2 s stall the clock advances by only 0.25 s.
        double dt = Math.min(.25, Math.max(0, (now - lastNanos) / 1_000_000_000.0));
        lastNanos = now;
        clock += dt;
        // Reaktionen feuern nur bei einem geänderten Zähler.
        if (motion != null && !leaving) {
            // On the first update the counters are only adopted, so events from before this
            // animator existed do not replay.
            boolean first = !posed;
            if (seenCelebrate != motion.celebrate) {
                seenCelebrate = motion.celebrate;
                if (!first) trigger(RigMotion.CELEBRATE);
            }
            if (seenLand != motion.land) {
                seenLand = motion.land;
                if (!first) trigger(RigMotion.LAND);
            }
            if (seenStartFlying != motion.startFlying) {
                seenStartFlying = motion.startFlying;
                if (!first) trigger(RigMotion.START_FLYING);
            }
            if (seenHurt != motion.hurt) {
                seenHurt = motion.hurt;
                if (!first) trigger(RigMotion.HURT);
            }
        }

        state = forcedState >= 0 ? forcedState
                : motion != null ? motion.state : RigMotion.IDLE;
        int target = clipOf(state);
        var current = rig.clips[clip];
        // While leaving, the target clip is ignored; done is set only once the exit clip has
        // finished.
        if (leaving) {
            if (current.finished(clock - clipStart)) done = true;
        } else if (oneShot) {
            // Ein einmaliger Clip läuft zu Ende, danach geht es zum Zielclip.
            if (current.finished(clock - clipStart)) play(target, false);
        } else if (target != clip) {
            play(target, false);
        }
        // Weit entfernte Figuren werden höchstens alle FAR_INTERVAL Sekunden neu posiert.
        if (far && posed && lastPose >= 0 && clock - lastPose < FAR_INTERVAL) return;
        lastPose = clock;
        pose(far);
    }

    private void pose(boolean far) {
        var current = rig.clips[clip];
        float frame = current.frameAt(clock - clipStart);
        // Ferne Figuren überblenden nicht.
        if (blending && !far) {
            float w = (float) ((clock - blendStart) / blendLength);
            if (w >= 1) { blending = false; rig.sample(current, frame, rotations, translations, scales); }
            else {
                // Example: w = 0.25 becomes 0.15625 and w = 0.5 stays 0.5; the slope is 0 at both
                // ends.
                w = w * w * (3 - 2 * w); // weicher Ausläufer — kein Knick am Ende
                rig.sample(current, frame, targetRotations, targetTranslations, targetScales);
                for (int b = 0, n = rig.boneCount; b < n; b++) {
                    CosmeticRig.slerp(fromRotations, b * 4, targetRotations, b * 4, w, rotations, b * 4);
                    for (int k = 0; k < 3; k++) {
                        translations[b * 3 + k] = fromTranslations[b * 3 + k]
                                + (targetTranslations[b * 3 + k] - fromTranslations[b * 3 + k]) * w;
                    }
                    scales[b] = fromScales[b] + (targetScales[b] - fromScales[b]) * w;
                }
            }
        } else {
            blending = false;
            rig.sample(current, frame, rotations, translations, scales);
        }
        rig.matrices(rotations, translations, scales, world, scratch);
        posed = true;
    }

    /** Name des laufenden Clips. */
    String clipName() {
        return rig.clips[clip].name;
    }

    /** Ob der Emitter im laufenden Clip aktiv ist. */
    boolean active(CosmeticRig.Particle particle) {
        // Bit i of clips marks clip i as active.
        return (particle.clips & (1L << clip)) != 0;
    }

    /** Exponentialverteilter Abstand bis zum nächsten Ausstoß. */
    double interval(double perSecond) {
        // 1 − nextDouble() lies in (0, 1], so the log stays finite. The mean is 1/perSecond, for
        // example 0.25 s at 4 per second.
        return -Math.log(1 - random.nextDouble()) / perSecond;
    }

    /** Gewichtete Prüfsumme über die Welt-Matrizen. */
    float fingerprint() {
        float sum = 0;
        for (int i = 0; i < world.length; i++) {
            Matrix4f w = world[i];
            // Different weights make swapped matrix entries change the sum.
            sum += w.m00() * 1.3f + w.m01() * 2.1f + w.m02() * .7f + w.m10() * 1.9f
                    + w.m12() * .3f + w.m30() * .11f + w.m31() * .13f + w.m32() * .17f;
        }
        return sum;
    }
}
