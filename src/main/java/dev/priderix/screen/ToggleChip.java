/*
 * Renders an on/off button whose state lives outside the widget: get reads it and set writes it. A
 * press writes the negation of the current value. Each frame reads that value, eases an animated
 * on level and a hover level toward it, then picks a layout by width. Below 56 px it draws an
 * icon-only chip with a tooltip; otherwise it draws the icon, the label and a switch. Narration
 * and the tooltip append a state suffix to the label.
 */
package dev.priderix.screen;

import dev.priderix.ui.Ui;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/** On/off chip: an icon, its label and a pill switch. */
public class ToggleChip extends AbstractButton {
    private final String icon;
    private final BooleanSupplier get;
    private final Consumer<Boolean> set;
    private float hover;
    /**
     * A value of -1 marks "not drawn yet"; the first frame snaps to the real state, so the chip
     * does not animate from off when it first appears.
     */
    private float on = -1.0F;

    public ToggleChip(int x, int y, int w, int h, String label, String icon,
                      BooleanSupplier get, Consumer<Boolean> set) {
        super(x, y, w, h, Component.literal(label));
        this.icon = icon;
        this.get = get;
        this.set = set;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // Negates the value read from get, not the animated level, so rapid presses alternate
        // correctly mid-animation.
        set.accept(!get.getAsBoolean());
    }

    @Override
    public void playDownSound(SoundManager soundManager) {
        soundManager.play(SimpleSoundInstance.forUI(
                SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        boolean enabled = get.getAsBoolean();
        if (on < 0.0F) on = enabled ? 1.0F : 0.0F;
        // Eases 30% of the way per frame: switching on from 0 gives 0.3, 0.51, 0.657.
        on += ((enabled ? 1.0F : 0.0F) - on) * 0.3F;
        hover += ((isHoveredOrFocused() ? 1.0F : 0.0F) - hover) * 0.35F;
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        if (Ui.keyboardFocus(isFocused())) Ui.focusRing(g, x, y, w, h, 8, alpha);

        // Narrow form: no room for label and switch. Collapse to an icon-only
        // chip whose accent fill carries the ON state; the label and state
        // show as a tooltip on hover.
        if (w < 56) {
            Ui.rect(g, x, y, w, h, 8,
                    Ui.withAlpha(Ui.lerp(Ui.lerp(0x0DFFFFFF, 0x18FFFFFF, hover), 0x593B82F6, on), alpha));
            Ui.outline(g, x, y, w, h, 8, Ui.withAlpha(Ui.lerp(0x16FFFFFF, 0x993B82F6, on), alpha));
            Ui.icon(g, icon, x + (w - 10) / 2.0F, y + (h - 10) / 2.0F, 10,
                    Ui.withAlpha(Ui.lerp(0xFF668186, 0xFFFFFFFF, on), alpha));
            // The tooltip uses isHovered, so it appears for the mouse only, not for keyboard
            // focus.
            if (isHovered()) {
                Ui.requestTooltip(getMessage().getString() + (enabled ? ": an" : ": aus"), mouseX, mouseY);
            }
            // Returning here skips the wide layout below.
            return;
        }

        Ui.rect(g, x, y, w, h, 8, Ui.withAlpha(Ui.lerp(0x0DFFFFFF, 0x18FFFFFF, hover), alpha));
        // Scales on by 0.7, so in the wide form the outline only moves 70% of the way to the on
        // color.
        Ui.outline(g, x, y, w, h, 8, Ui.withAlpha(Ui.lerp(0x16FFFFFF, 0x993B82F6, on * 0.7F), alpha));
        Ui.icon(g, icon, x + 8, y + (h - 10) / 2.0F, 10,
                Ui.withAlpha(Ui.lerp(0xFF668186, 0xFF93C5FD, on), alpha));
        // The label runs from x+24 to 28 px before the right edge, leaving space for the switch at
        // x + w - 26; w 120 gives 68 px.
        String label = Ui.ellipsize(getMessage().getString(), w - 52, Ui.Font.LABEL);
        Ui.text(g, label, x + 24, y + (h - 8) / 2, Ui.withAlpha(0xFFEEF2F8, alpha), Ui.Font.LABEL);
        Ui.toggle(g, x + w - 26, y + (h - 10) / 2.0F, on, alpha);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Reads live state at narration time, matching the tooltip's suffix.
        output.add(NarratedElementType.TITLE,
                Component.literal(getMessage().getString() + (get.getAsBoolean() ? ": an" : ": aus")));
    }

    public boolean isOn() {
        // Returns the external state, not the animated level.
        return get.getAsBoolean();
    }
}
