/*
 * Renders a borderless account-switch button that does nothing while AccountSwitcher reports
 * unavailable. Availability is re-checked on press, and again every frame to set active. A
 * frame-eased hover value fades in a translucent fill and outline.
 */
package dev.priderix.screen;

import dev.priderix.account.AccountSwitcher;
import dev.priderix.ui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Erscheinungsbild des Konto-Wechsel-Buttons. Aktiv nur, wenn
 * [AccountSwitcher.available] zutrifft; sonst leer.
 */
public class ProfileButton extends AbstractButton {
    private final float radius;
    private final Runnable action;
    private float hover;

    public ProfileButton(
            int x, int y, int width, int height, float radius, Runnable action) {
        super(x, y, width, height, Component.literal("Konto wechseln"));
        this.radius = radius;
        this.action = action;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // Checked again here because availability can change between the last frame and the press.
        if (AccountSwitcher.available()) action.run();
    }

    @Override
    protected void extractContents(
            GuiGraphicsExtractor g, int mouseX, int mouseY, float deltaTicks) {
        // Recomputed every frame, so the button enables and disables itself without outside calls.
        // Resetting hover makes it fade in from zero once available again.
        active = AccountSwitcher.available();
        if (!active) {
            hover = 0.0f;
            return;
        }
        boolean hovered = isHoveredOrFocused();
        // Eases 35 % of the way towards 1 or 0 each frame; fills below 0.01 are skipped entirely.
        hover += ((hovered ? 1.0f : 0.0f) - hover) * 0.35f;
        if (hover > 0.01f) {
            Ui.rect(g, getX(), getY(), getWidth(), getHeight(), radius,
                    Ui.withAlpha(0x14ffffff, hover * alpha));
            Ui.outline(g, getX(), getY(), getWidth(), getHeight(), radius,
                    Ui.withAlpha(0x2affffff, hover * alpha));
        }
        // isHovered excludes keyboard focus alone, so the tooltip appears only under the mouse.
        if (hovered && isHovered()) {
            Ui.requestTooltip("Konto wechseln", mouseX, mouseY);
        }
        // The focus ring depends on Ui.keyboardFocus, not on focus alone.
        if (Ui.keyboardFocus(isFocused())) {
            Ui.focusRing(g, getX(), getY(), getWidth(), getHeight(), radius, alpha);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
