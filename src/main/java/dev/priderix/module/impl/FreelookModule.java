/*
 * Lets the camera turn independently of the player's facing while a key is held or toggled, with
 * an optional switch to third person. tick reads the key once per call and runs start or stop only
 * when the active flag changes. While active, turn takes mouse deltas into the private yaw and
 * pitch, and cameraYaw and cameraPitch return those for the local player instead of its own view
 * rotation. On domains in BLOCKED_SERVERS the feature is forced off and a notice is shown.
 */
package dev.priderix.module.impl;

import dev.priderix.PrideRix;
import dev.priderix.hud.Notifications;
import dev.priderix.module.Setting;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public class FreelookModule extends dev.priderix.module.Module {

    private static final List<String> MODES = List.of("Halten", "Umschalten");

    /** Server, auf denen Freelook abgeschaltet bleibt. */
    private static final List<String> BLOCKED_SERVERS = List.of("hypixel.net");

    private boolean active;
    private boolean toggled;
    private float yaw;
    private float pitch;
    /**
     * Camera type from before start switched to third person. It is null when start left the
     * camera alone, so stop only restores what it changed.
     */
    private CameraType savedCamera;
    private String blockedNoticeFor;

    public FreelookModule() {
        super("freelook", "Freelook", "Frei umschauen ohne die Laufrichtung zu ändern", false, 0, 0);
    }

    @Override
    public void tick(Minecraft mc) {
        boolean hold = (int) option("mode", 0.0) == 0;

        // The queue is drained in both modes so presses made in hold mode do not flip toggled
        // later. In toggle mode each click flips it, but only while the module is enabled.
        while (PrideRix.freelookKey.consumeClick()) {
            if (!hold && isEnabled()) toggled = !toggled;
        }
        if (hold) toggled = false; // im Halte-Modus zählt nur die gedrückte Taste

        // In hold mode, opening a screen ends freelook even while the key stays down.
        boolean want = isEnabled() && mc.player != null
                && (hold ? PrideRix.freelookKey.isDown() && mc.gui.screen() == null : toggled);

        // Auf gesperrten Servern bleibt Freelook aus — einmal pro Server melden, nicht ständig.
        String blockedServer = blockedServer(mc);
        if (want && blockedServer != null) {
            if (!blockedServer.equals(blockedNoticeFor)) {
                blockedNoticeFor = blockedServer;
                Notifications.show("freelook", "Freelook",
                        "Auf " + blockedServer + " ist Freelook abgeschaltet (Serverregeln).", null);
            }
            want = false;
            // Clearing toggled stops a pending toggle from switching freelook on by itself once
            // the server is no longer blocked.
            toggled = false;
        }

        // start and stop run only on a change, so the snapshot in start is taken once per
        // activation.
        if (want && !active) start(mc);
        else if (!want && active) stop(mc);
    }

    private void start(Minecraft mc) {
        active = true;
        // Freelook begins from the player's current facing, so the view does not jump when it
        // starts.
        yaw = mc.player.getYRot();
        pitch = mc.player.getXRot();
        if (option("thirdPerson", true) && mc.options.getCameraType().isFirstPerson()) {
            savedCamera = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
    }

    private void stop(Minecraft mc) {
        active = false;
        if (savedCamera != null) {
            mc.options.setCameraType(savedCamera);
            savedCamera = null;
        }
    }

    @Override
    protected void onDisable() {
        toggled = false;
        // No Minecraft is passed here, so the singleton is used to restore the camera.
        if (active) stop(Minecraft.getInstance());
    }

    /** Liefert den geblockten Domain-Namen, falls der aktuelle Server es ist. */
    private static String blockedServer(Minecraft mc) {
        ServerData server = mc.getCurrentServer();
        if (server == null || server.ip == null) return null;
        String ip = server.ip.toLowerCase(Locale.ROOT).trim();
        int colon = ip.lastIndexOf(':');
        // The port is cut only when there is exactly one colon, so an address with several colons
        // is left whole. For example, "Mc.Hypixel.net:25565" becomes "mc.hypixel.net".
        if (colon > 0 && ip.indexOf(':') == colon) ip = ip.substring(0, colon); // Port abtrennen
        // A trailing dot is dropped so "hypixel.net." matches too.
        if (ip.endsWith(".")) ip = ip.substring(0, ip.length() - 1);
        for (String blocked : BLOCKED_SERVERS) {
            // The dot prefix lets subdomains match while "nothypixel.net" does not. The list entry
            // is returned rather than the host, so notices are tracked per blocked domain.
            if (ip.equals(blocked) || ip.endsWith("." + blocked)) return blocked;
        }
        return null;
    }

    /** Blickrichtung wird nur dann abgekoppelt, wenn das Freelook-Modul gerade aktiv ist. */
    public boolean isActive() {
        return active;
    }

    /** Mausbewegung dreht die Freelook-Blickrichtung statt den Spieler. */
    public boolean turn(Entity entity, double yawDelta, double pitchDelta) {
        // Returning false for other entities, or while inactive, tells the caller the delta was
        // not consumed here.
        if (!active || entity != Minecraft.getInstance().player) return false;
        yaw += (float) yawDelta * 0.15F;
        // Deltas are scaled by 0.15. Pitch is clamped to straight up or straight down, while yaw
        // is left unbounded.
        pitch = Mth.clamp(pitch + (float) pitchDelta * 0.15F, -90F, 90F);
        return true;
    }

    public float cameraYaw(Entity entity, float partialTick) {
        // The freelook angle is not interpolated, so partialTick only affects the fallback.
        return active && entity == Minecraft.getInstance().player ? yaw : entity.getViewYRot(partialTick);
    }

    public float cameraPitch(Entity entity, float partialTick) {
        return active && entity == Minecraft.getInstance().player ? pitch : entity.getViewXRot(partialTick);
    }

    @Override
    public List<Setting> keys() {
        List<Setting> list = super.keys();
        list.addFirst(new Setting.Key("Freelook", "Halten zum Umschauen, ohne die Laufrichtung zu ändern",
                PrideRix.freelookKey));
        return list;
    }

    @Override
    public List<Setting> settings() {
        List<Setting> list = super.settings();
        // Index 0 is hold and index 1 is toggle, matching the hold test in tick.
        list.add(choice("mode", "Taste", "Halten oder einmal drücken zum Ein- und Ausschalten", MODES, 0));
        list.add(toggle("thirdPerson", "Dritte Person", "Beim Umschauen von hinten auf den Spieler sehen", true));
        return list;
    }
}
