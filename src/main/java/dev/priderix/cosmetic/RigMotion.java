/*
 * Keeps one motion tracker per player, fed once per frame by update. update compares position,
 * rotation, flight, airborne state and health with the values stored on the previous call,
 * increments event counters on changes, then picks one state by a fixed priority. Static volatile
 * fields, shared by every instance, hold the own player's last input time, forced AFK, emote
 * deadline and celebration count. update copies the celebration count from them and reports the
 * own player's movement back through markInput. The first update only records baselines.
 */
package dev.priderix.cosmetic;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * What a player is doing, as rig cosmetics see it: one state per frame (an index into
 * {@link CosmeticFormat#STATE_KEYS}) plus counters for one-shot events. An animator plays an event
 * when its counter changes.
 *
 * <p>Own-player extras live in static fields: AFK (after a while without input, or forced), the
 * own emote and the own celebration.
 */
public final class RigMotion {
    // The values are the positions in CosmeticFormat.STATE_KEYS.
    public static final int IDLE = 0;
    public static final int WALK = 1;
    public static final int SNEAK = 2;
    public static final int SIT_OR_RIDE = 3;
    public static final int SWIM = 4;
    public static final int SPRINT = 5;
    public static final int ELYTRA = 6;
    public static final int JUMP = 7;
    public static final int FALL = 8;
    public static final int CREATIVE_FLY = 9;
    public static final int START_FLYING = 10;
    public static final int LAND = 11;
    public static final int HURT = 12;
    public static final int EMOTE = 13;
    public static final int CELEBRATE = 14;
    public static final int AFK = 15;
    public static final int SLEEP = 16;
    public static final int ENABLE = 17;
    public static final int DISABLE = 18;
    public static final int SUMMON = 19;

    /** Without input (own player) or without moving (others) for this long, a player counts as AFK. */
    static final long AFK_NANOS = 60_000_000_000L;
    /** Horizontal speed (blocks per tick) above which a player on the ground walks. */
    private static final double WALK_SPEED = 0.02;
    /** Vertical speed below which a player in the air falls rather than jumps. */
    private static final double FALL_SPEED = -0.08;

    /**
     * Starts at class load; init resets it.
     */
    private static volatile long ownInput = System.nanoTime();
    private static volatile boolean ownAfkForced;
    private static volatile long ownEmoteUntil;
    private static volatile long ownCelebrate;

    /** The current state, one of the constants above. */
    public int state = IDLE;
    /** Event counters; each change plays the matching clip once. */
    public long celebrate;
    public long land;
    public long startFlying;
    public long hurt;

    private boolean seen;
    private boolean wasFlying;
    private boolean wasAirborne;
    private float lastHealth;
    private double lastX, lastY, lastZ;
    private float lastYaw, lastPitch;
    private long lastActive;

    private RigMotion() {
    }

    public static RigMotion create() {
        return new RigMotion();
    }

    /** At start: no AFK, no emote, own input counts from now. */
    public static void init() {
        ownInput = System.nanoTime();
        ownAfkForced = false;
        ownEmoteUntil = 0;
    }

    /** Whether an own emote is running. */
    public static boolean ownEmote() {
        long until = ownEmoteUntil;
        // Comparing the difference with zero keeps the test right even if nanoTime wraps around; 0
        // means no emote.
        return until != 0 && System.nanoTime() - until < 0;
    }

    /** Puts the own player into AFK until the next input. */
    public static void forceAfk() {
        ownAfkForced = true;
    }

    /** The own player did something: ends AFK and a running emote. */
    public static void markInput() {
        ownInput = System.nanoTime();
        ownAfkForced = false;
        ownEmoteUntil = 0;
    }

    /** Whether the own player counts as AFK right now. */
    public static boolean ownAfk() {
        // Forced AFK lasts until markInput. Otherwise the own player is AFK 60 s (60_000_000_000
        // ns) after the last input.
        return ownAfkForced || System.nanoTime() - ownInput >= AFK_NANOS;
    }

    /** Plays the celebration on the own rigs. */
    public static void celebrateOwn() {
        // Each call changes the value that own rigs copy in update, which plays the clip once.
        ownCelebrate++;
    }

    /** Reads the player once per frame and sets {@link #state} and the event counters. */
    public void update(AbstractClientPlayer player, boolean own) {
        long now = System.nanoTime();
        Vec3 motion = player.getDeltaMovement();
        // Missing motion counts as standing still.
        double vx = motion == null ? 0 : motion.x;
        double vy = motion == null ? 0 : motion.y;
        double vz = motion == null ? 0 : motion.z;
        boolean flying = player.isFallFlying() || player.getAbilities().flying;
        // Riding and flying are excluded from airborne, so neither can later count as a landing.
        boolean airborne = !player.onGround() && !player.isPassenger() && !flying;
        float health = player.getHealth();

        // Activity: any movement or turn. For the own player it also counts as input.
        boolean moved = !seen || player.getX() != lastX || player.getY() != lastY || player.getZ() != lastZ
            || player.getYRot() != lastYaw || player.getXRot() != lastPitch;
        if (moved) {
            lastActive = now;
            // Skipped on the first look, which would otherwise end AFK and the emote without any
            // input.
            if (own && seen) markInput();
        }
        lastX = player.getX();
        lastY = player.getY();
        lastZ = player.getZ();
        lastYaw = player.getYRot();
        lastPitch = player.getXRot();

        if (seen) {
            // Events only on a change after the first look, so nothing replays on arrival.
            if (flying && !wasFlying) startFlying++;
            // A landing is airborne on the previous frame and on the ground now.
            if (wasAirborne && player.onGround()) land++;
            // Dropping health counts as hurt unless the player is dying.
            if (health < lastHealth && !player.isDeadOrDying()) hurt++;
        }
        // Only the own player's counter follows celebrateOwn; others keep their value.
        if (own) celebrate = ownCelebrate;
        wasFlying = flying;
        wasAirborne = airborne;
        lastHealth = health;
        seen = true;

        // Horizontal speed only; vertical motion decides between jump and fall below.
        double speed = Math.sqrt(vx * vx + vz * vz);
        // The first matching case wins, e.g. a rider in water is SIT_OR_RIDE. In the air, vy =
        // -0.1 is below -0.08 and gives FALL, while vy = 0 gives JUMP.
        if (player.isPassenger()) state = SIT_OR_RIDE;
        else if (player.isFallFlying()) state = ELYTRA;
        else if (player.getAbilities().flying) state = CREATIVE_FLY;
        else if (player.isInWater() && !player.onGround()) state = SWIM;
        else if (!player.onGround()) state = vy < FALL_SPEED ? FALL : JUMP;
        else if (player.isShiftKeyDown()) state = SNEAK;
        else if (speed > WALK_SPEED) state = player.isSprinting() ? SPRINT : WALK;
        else if (own ? ownAfk() : now - lastActive >= AFK_NANOS) state = AFK;
        else state = IDLE;
    }
}
