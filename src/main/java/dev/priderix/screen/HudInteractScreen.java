/*
 * Frees the mouse over the running game so clicks reach HUD elements: no background, no pause, a
 * hint bar at the top, then the HudInteraction overlay, with every click forwarded to
 * HudInteraction.click. Scrolling is swallowed. The HUD key closes it on a press more than 120 ms
 * after opening or on a release at least HOLD_MS after opening; a short tap keeps the mode open.
 */
package dev.priderix.screen;

import dev.priderix.PrideRix;
import dev.priderix.hud.HudInteraction;
import dev.priderix.ui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Kurzer Bedienmodus für die HUD-Elemente: Maus frei, Klicks gehen an die HUD-Elemente. Der
 * Hintergrund bleibt leer und das Spiel wird nicht pausiert; Esc oder die HUD-Taste beenden ihn.
 */
public class HudInteractScreen extends Screen {

    private static final long HOLD_MS = 350;
    /**
     * Opening time; both key handlers measure against it.
     */
    private final long openedAt = System.currentTimeMillis();

    public HudInteractScreen() {
        super(Component.literal("HUD bedienen"));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // bewusst leer: dahinter läuft das Spiel weiter.
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Widgets first, then the hint bar, then the HUD overlay on top.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Names the bound HUD key when there is one; unbound leaves only Esc.
        String bind = PrideRix.hudKey.isUnbound() ? "Esc"
                : PrideRix.hudKey.getTranslatedKeyMessage().getString() + " oder Esc";
        String hint = "HUD bedienen · Klicke auf ein Element · " + bind + ": zurück";
        // Shortened to the width minus 40; the bar is 26 wider than the text for the mouse icon at
        // +6 and the text at +18.
        hint = Ui.ellipsize(hint, width - 40, Ui.Font.SMALL);
        int hw = Ui.width(hint, Ui.Font.SMALL) + 26;
        int hx = (width - hw) / 2;
        int hy = 6;
        Ui.rect(g, hx, hy, hw, 14, 7, -653323232);
        Ui.outline(g, hx, hy, hw, 14, 7, 0x2AFFFFFF);
        Ui.icon(g, "mouse", hx + 6, hy + 3, 8, Ui.ACCENT_TEXT);
        Ui.text(g, hint, hx + 18, hy + 3, Ui.MUTED, Ui.Font.SMALL);

        HudInteraction.render(g);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Clicks are not passed to the superclass and always count as handled.
        HudInteraction.click(click);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrollen wird verschluckt.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // A press within 120 ms of opening goes to the default handling instead of closing.
        if (PrideRix.hudKey.matches(event)
                && System.currentTimeMillis() - openedAt > 120) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    // Gehaltene HUD-Taste: Loslassen nach HOLD_MS schließt, kurzes Antippen lässt den Modus offen.
    @Override
    public boolean keyReleased(KeyEvent event) {
        // Opened at t, a release at t + 500 closes; one at t + 200 keeps the mode open until the
        // next press or Esc.
        if (PrideRix.hudKey.matches(event)
                && System.currentTimeMillis() - openedAt >= HOLD_MS) {
            onClose();
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
