/*
 * Draws the wardrobe's clickable player figure: a podium, the current skin with the selected cape
 * through Capes.drawShowcase, and a hint chip above that fades in on hover or focus. Seconds
 * elapsed since construction drive the showcase animation, and a press runs the stored action.
 */
package dev.priderix.screen;

import dev.priderix.cosmetic.Capes;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Klickbare Spielerfigur der Ankleide auf einem Podest, mit dem ausgewählten Umhang. Klick fordert
 * die Umhang-Auswahl an.
 */
public class FigureWidget extends AbstractButton {

    private final Runnable action;
    /**
     * Construction time in nanoseconds; each frame turns the difference into seconds for the
     * showcase.
     */
    private final long start = System.nanoTime();
    private float hover;

    public FigureWidget(int x, int y, int w, int h, Runnable action) {
        super(x, y, w, h, Component.literal("Cape ändern"));
        this.action = action;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Eases hover 30 % of the remaining distance per frame toward 1 while hovered or focused,
        // else toward 0.
        hover += ((isHoveredOrFocused() ? 1f : 0f) - hover) * 0.3f;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        float sec = (System.nanoTime() - start) / 1_000_000_000f;

        // Podest unter den Füßen, mit hellerem Streifen in der Mitte.
        int pod = Math.round(w * 0.9f);
        // Podium is 90 % of the width and centred; w = 60 gives pod 54 and px = x + 3, with its
        // top 7 above the bottom edge.
        int px = x + (w - pod) / 2;
        int py = y + h - 7;
        // The podium strengthens with hover from 80 % to the full widget alpha; the brighter
        // stripe spans the middle two thirds.
        Ui.rect(g, px, py, pod, 8, 4, Ui.withAlpha(1027310326, alpha * (0.8f + 0.2f * hover)));
        Ui.rect(g, px + pod / 6f, py + 2, pod * 2 / 3f, 4, 2, Ui.withAlpha(1549837818, alpha));

        // The figure is skipped while the widget is almost fully faded, and drawn into the widget
        // box with 3 less at the bottom.
        if (alpha > 0.05f) {
            Capes.drawShowcase(g, Shell.skin(Minecraft.getInstance()).get(), Capes.selected(), x, y, x + w, y + h - 3, sec);
        }

        // The chip sits 15 above the widget top, outside its bounds, with opacity hover times
        // alpha.
        if (hover > 0.05f) {
            String hint = "Cape ändern";
            int hw = Ui.width(hint, Ui.Font.SMALL) + 12;
            int hx = x + (w - hw) / 2;
            Ui.rect(g, hx, y - 15, hw, 13, 6, Ui.withAlpha(-435219424, hover * alpha));
            Ui.text(g, hint, hx + 6, y - 12, Ui.withAlpha(Ui.ACCENT_TEXT, hover * alpha), Ui.Font.SMALL);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
