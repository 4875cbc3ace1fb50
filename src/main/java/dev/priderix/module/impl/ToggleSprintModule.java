/*
 * Keeps sprint, and optionally sneak, latched on by toggling them with their normal keys. tick
 * consumes the queued presses of both keys and flips the two flags. sprintDown and sneakDown
 * combine the real key state with those flags, so holding the key still works, and draw reports
 * the state as one HUD line.
 */
package dev.priderix.module.impl;

import dev.priderix.module.HudModule;
import dev.priderix.module.Setting;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;

/**
 * Modul Dauersprint: Sprinten ohne Taste, die Sprinttaste schaltet es um.
 * Zusätzlich gibt es auf Wunsch Dauerschleichen über die Schleichtaste.
 */
public class ToggleSprintModule extends HudModule {

    /**
     * Starts true so sprint is on as soon as the module runs; onEnable sets it back to true on
     * every enable.
     */
    private boolean sprint = true;
    private boolean sneak;

    public ToggleSprintModule() {
        super("togglesprint", "Dauersprint", "Sprinten ohne Taste, Schleichen umschalten", false, 4, 9999);
    }

    @Override
    protected void onEnable() {
        sprint = true;
        sneak = false;
        Minecraft mc = Minecraft.getInstance();
        // Angestaute Tastendrücke verwerfen
        while (mc.options.keySprint.consumeClick()) {
        }
        while (mc.options.keyShift.consumeClick()) {
        }
    }

    @Override
    public void tick(Minecraft mc) {
        // Sneak is dropped while disabled or without a player, but sprint keeps its last value.
        if (!isEnabled() || mc.player == null) {
            sneak = false;
            return;
        }
        while (mc.options.keySprint.consumeClick()) {
            sprint = !sprint;
        }
        boolean sneakToggle = option("sneak", false);
        // Presses are drained even when sneak toggling is off, so they cannot pile up and flip
        // sneak once toggling becomes allowed.
        while (mc.options.keyShift.consumeClick()) {
            if (sneakToggle && canSneakToggle(mc.player)) {
                sneak = !sneak;
            }
        }
        // Turning the option off, riding or flying releases a latched sneak right away.
        if (!sneakToggle || !canSneakToggle(mc.player)) {
            sneak = false;
        }
    }

    private static boolean canSneakToggle(LocalPlayer player) {
        return !player.isPassenger() && !player.getAbilities().flying;
    }

    public boolean sprintDown(KeyMapping key) {
        // The real key always counts; the latched flag only adds to it while the module is
        // enabled.
        return key.isDown() || isEnabled() && sprint;
    }

    public boolean sneakDown(KeyMapping key) {
        return key.isDown() || isEnabled() && sneak;
    }

    public boolean sprintActive() {
        return isEnabled() && sprint;
    }

    public boolean sneakActive() {
        return isEnabled() && sneak;
    }

    @Override
    protected long draw(GuiGraphicsExtractor g, Minecraft mc, int x, int y) {
        // Ohne die Option "hud" bleibt die Zeile aus; die Vorschau im Editor zeigt sie immer.
        if (!option("hud", true) && !isPreviewing()) return size(0, 0);
        // A latched sneak takes priority over the sprint text.
        if (sneak) return drawLabelValue(g, mc.font, x, y, "Schleichen", "umgeschaltet");
        if (sprint) {
            boolean actual = mc.player != null && mc.player.isSprinting();
            // "bereit" means sprint is latched but the player is not currently sprinting.
            return drawLabelValue(g, mc.font, x, y, "Sprint", actual ? "Dauersprint" : "bereit");
        }
        // With sprint off the line is hidden, except in the preview.
        return isPreviewing() ? drawLabelValue(g, mc.font, x, y, "Sprint", "aus") : size(0, 0);
    }

    @Override
    public List<Setting> settings() {
        List<Setting> l = super.settings();
        l.add(0, toggle("sneak", "Schleichen umschalten",
                "Schleichtaste einmal drücken statt halten (nicht beim Reiten und Fliegen)", false));
        l.add(1, toggle("hud", "Anzeige im HUD",
                "Zeigt, ob Dauersprint oder Dauerschleichen gerade an ist", true));
        return l;
    }
}
