// Stand-in for Minecraft's LocalPlayer: only what PrideRix uses; plain bodies.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.effect.MobEffectInstance;

/** The player this client controls. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public KeyboardInput input;
    private final StatsCounter stats = new StatsCounter();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    public StatsCounter getStats() {
        return stats;
    }

    @Override
    public List<MobEffectInstance> getActiveEffects() {
        return new ArrayList<>(super.getActiveEffects());
    }

    /**
     * Respawns after death; the stand-in's server answers at once: full health, no effects, at the
     * world's spawn (0, 0, 0).
     */
    public void respawn() {
        // Minecraft's respawn only sends a respawn request to the server, whereas this resets the
        // player locally.
        setHealth(getMaxHealth());
        removeAllEffects();
        setPos(0.0, 0.0, 0.0);
    }

    /** One client tick: the effects count down, then read the movement keys and sneak or sprint accordingly. */
    public void tick() {
        // Minecraft's tick also runs the full entity update and sends movement packets.
        tickCount++;
        tickEffects();
        yRotO = getYRot();
        xRotO = getXRot();
        input.tick();
        setShiftKeyDown(input.shiftKeyDown);
        if (!input.hasForwardImpulse() || input.shiftKeyDown) {
            setSprinting(false);
        } else if (input.sprinting) {
            setSprinting(true);
        }
    }
}
