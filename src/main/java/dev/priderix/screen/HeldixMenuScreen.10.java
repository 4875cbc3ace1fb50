/*
 * Draws the rows of the menu's active page and turns clicks and keyboard actions on them into
 * setting changes. Each row kind implements Row, and a caller lays rows out top to bottom using
 * height(width), then calls draw and click with the same origin and width. The screen's fields
 * hold state the rows share: scroll offset, the slider being dragged, the open color palette, key
 * capture, text fields, and the column bounds bodyY/bodyH. While drawing, a setting row records
 * its control's centre in settingCenters and registers its keyboard actions through keyTarget.
 * Click handlers then rely on bodyY/bodyH as set for the previous frame.
 */
package dev.priderix.screen;
import dev.priderix.config.HeldixConfig;
import dev.priderix.module.Setting;
import dev.priderix.ui.Ui;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

public class HeldixMenuScreen extends ShellScreen {

    /**
     * Vertical scroll offset of the page; every change made here is clamped to between 0 and
     * maxScroll().
     */
    private double scroll;
    /**
     * Slider whose track was last pressed; drawSlider shows a larger knob for it while it stays
     * set.
     */
    private Setting.Slider dragging;
    /**
     * Left edge and width of the dragged slider's track, captured at the press so dragTo can map
     * mouse x to a value without the row's layout.
     */
    private float dragX, dragW;

    /** Search field of a {@link Setting.Text} row, keyed by that row's label. */
    private final Map<String, SearchField> textFields = new HashMap<>();

    /** Which color row's palette is open. Only one at a time. */
    private String colorOpen;
    /** The palette has just been opened and must be scrolled into view - one shot. */
    private boolean revealPalette;
    /** The key currently waiting for a press, or {@code null}. */
    private KeyMapping keyCapture;
    /** Where each row last drew its control, by the setting's label. */
    private final Map<String, int[]> settingCenters = new HashMap<>();
    /** Where the page's column sits, for the click handlers between frames. */
    private int bodyY, bodyH;

    /**
     * Cleared when a text field is focused from the keyboard, so further keys go to the field.
     */
    private boolean keyMode;

    /** One laid-out row of the active page. */
    private interface Row {
        /**
         * Layout height for the given column width; draw and click work out their geometry from
         * the same width, so the three must agree.
         */
        int height(int width);

        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

        /** Primary click at the given position; {@code w} is the column width. Whether it consumed it. */
        default boolean click(double mouseX, double mouseY, int x, int y, int w) { return false; }

        /** Secondary (right) click. */
        default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) { return false; }

        /** Extra space below the row. */
        default int gapAfter() { return 6; }

        /** The position and size of the (first) row matching {@code match}, relative to the row's
         *  origin, or {@code null}. */
        default int[] find(Predicate<Row> match, int width) {
            // By default the whole row is one box at the row's origin, and only this row is
            // tested.
            return match.test(this) ? new int[] {0, 0, width, height(width)} : null;
        }
    }

    /** A row that can be drawn as part of a group. */
    private interface Groupable {
        /**
         * Marks the row as drawn inside a group; SettingRow then draws only a faint inset hover
         * background and lifts its text field by 2 px.
         */
        void grouped();
    }

    /**
     * Static wrapped text drawn in one colour; it never consumes clicks.
     */
    private final class Text implements Row {
        private final String text;
        private final int color;

        Text(String text, int color) {
            this.text = text;
            this.color = color;
        }

        @Override
        public int height(int width) {
            // Wraps at width - 4 to match draw's 2 px inset, then gives 11 px per line plus 2;
            // three wrapped lines give 35.
            return Ui.wrap(text, width - 4, Ui.Font.BODY).size() * 11 + 2;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int lineY = y + 2;
            for (FormattedCharSequence line : Ui.wrap(text, w - 4, Ui.Font.BODY)) {
                g.text(HeldixMenuScreen.this.font, line, x + 2, lineY, color, false);
                lineY += 11;
            }
        }
    }

    /**
     * One Setting as a row: label, optional description and a control chosen by the setting's
     * kind, with click handling for each kind.
     */
    private final class SettingRow implements Row, Groupable {
        private final Setting setting;
        private boolean grouped;

        SettingRow(Setting setting) {
            this.setting = setting;
        }

        @Override
        public void grouped() {
            grouped = true;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            // The hover animation is keyed by this row object, so it keeps its progress from frame
            // to frame only while the same row instance is reused.
            int h = height(w);
            boolean hover = Ui.inside(mouseX, mouseY, x, y, w, h);
            float t = HeldixMenuScreen.this.animate(this, hover ? 1.0F : 0.0F);
            // Grouped rows skip the background until the hover animation passes 0.01 and draw no
            // outline.
            if (grouped) {
                if (t > 0.01F) {
                    Ui.rect(g, x + 3, y + 2, w - 6, h - 4, 7.0F, Ui.withAlpha(234881023, t));
                }
            } else {
                Ui.rect(g, x, y, w, h, 9.0F, Ui.lerp(234881023, 419430399, t));
                Ui.outline(g, x, y, w, h, 9.0F, 385875967);
            }
            // Sliders and text fields put their control below the label, across the full width.
            boolean wide = setting instanceof Setting.Slider || setting instanceof Setting.Text;
            int rh = rowHeight(w);
            // Sliders keep 80 px free for the value printed at the right, text fields use the
            // inner width, and the rest also leave room for the control plus an 8 px gap; for
            // example w = 300 with a 90 px control leaves 300 - 24 - 90 - 8 = 178.
            int textW = setting instanceof Setting.Slider ? w - 80 : wide ? w - 24 : w - 24 - controlWidth() - 8;
            // A label with a description takes about 20 px and a lone label 8 px, so with rh = 40
            // the label sits at y + 10 or y + 16; wide rows then pin it at y + 8.
            int labelY = hasDescription() ? y + (rh - 20) / 2 : y + (rh - 8) / 2;
            if (wide) {
                labelY = y + 8;
            }
            Ui.text(g, Ui.ellipsize(setting.label(), textW, Ui.Font.LABEL), x + 12, labelY, -1117448, Ui.Font.LABEL);
            if (hasDescription()) {
                Ui.text(g, Ui.ellipsize(setting.description(), wide ? w - 24 : textW, Ui.Font.SMALL), x + 12,
                        labelY + 12, -6576456, Ui.Font.SMALL);
            }
            // Refreshed on each draw and keyed by label, so two settings with the same label
            // overwrite each other's entry.
            HeldixMenuScreen.this.settingCenters.put(setting.label(), switch (setting) {
                case Setting.Toggle toggle -> new int[]{x + w - 21, y + h / 2};
                case Setting.Slider s -> new int[]{x + w / 2, y + h - 9};
                case Setting.Text text -> new int[]{x + w / 2, y + h - 16 - (grouped ? 2 : 0)};
                default -> new int[]{x + w - 12 - controlWidth() / 2, y + rh / 2};
            });
            // What the keyboard does on this row: activate it, and adjust it left/right.
            HeldixMenuScreen.this.keyTarget(x, y, w, rh, switch (setting) {
                case Setting.Toggle toggle -> () -> {
                    toggle.set().accept(!toggle.get().getAsBoolean());
                    HeldixMenuScreen.this.click();
                };
                case Setting.Choice choice -> () -> {
                    // floorMod wraps from the last option back to index 0.
                    choice.set().accept(Math.floorMod(choice.get().getAsInt() + 1, choice.options().size()));
                    HeldixMenuScreen.this.click();
                };
                case Setting.Action action -> () -> {
                    HeldixMenuScreen.this.click();
                    action.run().run();
                };
                case Setting.Color color -> () -> {
                    HeldixMenuScreen.this.click();
                    // Activating the open row closes it; activating another colour row opens it,
                    // which also closes any other palette because colorOpen holds one label.
                    HeldixMenuScreen.this.colorOpen = color.label().equals(HeldixMenuScreen.this.colorOpen) ? null
                            : color.label();
                    HeldixMenuScreen.this.revealPalette = HeldixMenuScreen.this.colorOpen != null;
                };
                case Setting.Text text -> () -> {
                    SearchField textField = HeldixMenuScreen.this.textFields.get(text.label());
                    // visible reflects the last draw, so a field scrolled partly out of the column
                    // is not focused from the keyboard.
                    if (textField != null && textField.visible) {
                        // Leaving key mode first lets the following key presses reach the field
                        // instead of the menu's navigation.
                        HeldixMenuScreen.this.keyMode = false;
                        HeldixMenuScreen.this.setFocused(textField);
                        textField.setFocused(true);
                    }
                };
                case Setting.Slider slider -> null;
                case Setting.Key key -> () -> {
                    HeldixMenuScreen.this.click();
                    // Compared by reference: activating the row that is already capturing cancels
                    // the capture.
                    HeldixMenuScreen.this.keyCapture = key.mapping() == HeldixMenuScreen.this.keyCapture ? null
                            : key.mapping();
                };
            }, switch (setting) {
                case Setting.Slider slider -> direction -> {
                    // The step is at least a twentieth of the range, so min 0, max 100 and step 1
                    // give 5 per press; snap then aligns the result to the slider's own grid.
                    double step = Math.max(slider.step(), (slider.max() - slider.min()) / 20.0);
                    double newValue = slider.snap(slider.get().getAsDouble() + direction * step);
                    // At either end the snapped value does not change, so nothing is set and the
                    // config is not saved again.
                    if (newValue != slider.get().getAsDouble()) {
                        slider.set().accept(newValue);
                        HeldixConfig.save();
                    }
                };
                case Setting.Choice choice -> direction -> {
                    // Both directions wrap: with 3 options, index 0 and direction -1 give 2.
                    choice.set().accept(Math.floorMod(choice.get().getAsInt() + direction, choice.options().size()));
                    HeldixMenuScreen.this.click();
                };
                default -> null;
            });
            switch (setting) {
                case Setting.Toggle toggle -> {
                    // Keyed by label plus "#toggle", so it animates separately from the row's
                    // hover animation, which is keyed by the row object.
                    float on = HeldixMenuScreen.this.animate(setting.label() + "#toggle",
                            toggle.get().getAsBoolean() ? 1.0F : 0.0F);
                    Ui.toggle(g, x + w - 30, y + (h - 10) / 2.0F, on);
                }
                case Setting.Slider s -> drawSlider(g, s, x, y, w, h, mouseX, mouseY);
                case Setting.Choice choice -> {
                    int cw = controlWidth();
                    int cx = x + w - 12 - cw;
                    // Centres the 18 px control vertically in the row.
                    int cy = y + (h - 18) / 2;
                    boolean over = Ui.inside(mouseX, mouseY, cx, cy, cw, 18.0F);
                    Ui.rect(g, cx, cy, cw, 18.0F, 9.0F, over ? 587202559 : 352321535);
                    Ui.icon(g, "chevron-left", cx + 4, cy + 4, 10.0F, -7092739);
                    Ui.icon(g, "chevron-right", cx + cw - 14, cy + 4, 10.0F, -7092739);
                    String value = choice.current();
                    Ui.textCentered(g, value, cx + cw / 2, cy + 5, -1117448, Ui.Font.LABEL);
                }
                case Setting.Action action -> {
                    int bw = controlWidth();
                    int bx = x + w - 12 - bw;
                    int by = y + (h - 18) / 2;
                    boolean over = Ui.inside(mouseX, mouseY, bx, by, bw, 18.0F);
                    Ui.rect(g, bx, by, bw, 18.0F, 9.0F, over ? -10840072 : -12877066);
                    Ui.textCentered(g, action.button(), bx + bw / 2, by + 5, -1, Ui.Font.LABEL);
                }
                // Gets rh rather than h, because an open palette makes the row taller and the
                // button must stay in the top part.
                case Setting.Color color -> drawColor(g, color, x, y, w, rh, mouseX, mouseY);
                case Setting.Key key -> drawKey(g, key, x, y, w, h, mouseX, mouseY);
                case Setting.Text text -> {
                    SearchField field = HeldixMenuScreen.this.textFields.get(text.label());
                    if (field != null) {
                        // Sits 26 px above the row's bottom (2 more when grouped), matching the
                        // -16 and -2 used for its entry in settingCenters.
                        int fy = y + h - 26 - (grouped ? 2 : 0);
                        field.setX(x + 12);
                        field.setY(fy);
                        field.setWidth(w - 24);
                        // Only usable while it lies wholly inside the visible column.
                        field.visible = fy >= HeldixMenuScreen.this.bodyY
                                && fy + 20 <= HeldixMenuScreen.this.bodyY + HeldixMenuScreen.this.bodyH;
                        // Copies the setting into the field only while the field is unfocused, so
                        // text being typed is not overwritten; outside changes show up once focus
                        // leaves.
                        if (!field.isFocused() && !field.getValue().equals(text.get().get())) {
                            field.setValue(text.get().get());
                        }
                    }
                }
            }
        }

        /**
         * Draws the colour button in the top rh pixels and, while open, the palette below it;
         * swatch(i, ...) gives the same positions that click uses for hit-testing.
         */
        private void drawColor(GuiGraphicsExtractor g, Setting.Color color, int x, int y, int w, int rh, int mouseX,
                int mouseY) {
            // Consumed on the first draw after opening: if the expanded row's bottom plus a 6 px
            // margin lies below the column, scroll grows by the overhang; bottom 520, column end
            // 480 and scroll 100 give 146, clamped to maxScroll().
            if (color.label().equals(HeldixMenuScreen.this.colorOpen) && HeldixMenuScreen.this.revealPalette) {
                HeldixMenuScreen.this.revealPalette = false;
                int bottom = y + height(w);
                if (bottom > HeldixMenuScreen.this.bodyY + HeldixMenuScreen.this.bodyH) {
                    HeldixMenuScreen.this.scroll = Math.clamp(HeldixMenuScreen.this.scroll + bottom
                            - (HeldixMenuScreen.this.bodyY + HeldixMenuScreen.this.bodyH) + 6.0, 0.0,
                            HeldixMenuScreen.this.maxScroll());
                }
            }
            int current = color.get().getAsInt();
            int cw = controlWidth();
            int cx = x + w - 12 - cw;
            int cy = y + (rh - 18) / 2;
            boolean open = color.label().equals(HeldixMenuScreen.this.colorOpen);
            boolean over = Ui.inside(mouseX, mouseY, cx, cy, cw, 18.0F);
            Ui.rect(g, cx, cy, cw, 18.0F, 9.0F, !over && !open ? 352321535 : 587202559);
            // The alpha byte is forced to opaque so the preview shows the colour itself.
            Ui.rect(g, cx + 4, cy + 3, 18.0F, 12.0F, 6.0F, current | 0xff000000);
            Ui.outline(g, cx + 4, cy + 3, 18.0F, 12.0F, 6.0F, 721420287);
            Ui.icon(g, open ? "chevron-down" : "chevron-right", cx + cw - 15, cy + 4, 10.0F, -7092739);
            if (!open) {
                return;
            }
            List<Integer> palette = color.palette();
            for (int i = 0; i < palette.size(); i++) {
                int[] s = swatch(i, x, y, w);
                // Each swatch's centre is stored under label + "#" + index next to the row's own
                // entry.
                HeldixMenuScreen.this.settingCenters.put(color.label() + "#" + i, new int[]{s[0] + 8, s[1] + 8});
                int value = palette.get(i);
                // Selection ignores the alpha byte of both the palette entry and the current
                // value.
                boolean selected = (value | 0xff000000) == (current | 0xff000000);
                boolean hover = Ui.inside(mouseX, mouseY, s[0], s[1], 16.0F, 16.0F);
                if (selected) {
                    Ui.rect(g, s[0] - 2, s[1] - 2, 20.0F, 20.0F, 10.0F, -1);
                } else if (hover) {
                    Ui.rect(g, s[0] - 2, s[1] - 2, 20.0F, 20.0F, 10.0F, 721420287);
                }
                Ui.circle(g, s[0] + 8.0F, s[1] + 8.0F, 8.0F, value | 0xff000000);
                // A dot marks the default color.
                if (value == color.defaultColor()) {
                    Ui.circle(g, s[0] + 8.0F, s[1] + 8.0F, 2.0F, -1728053248);
                }
            }
        }

        /**
         * Prints the formatted value right-aligned on the label line and draws a 4 px track 11 px
         * above the row's bottom, filled up to the current value.
         */
        private void drawSlider(GuiGraphicsExtractor g, Setting.Slider slider, int x, int y, int w, int h, int mouseX,
                int mouseY) {
            double value = slider.get().getAsDouble();
            String shown = slider.format().apply(value);
            Ui.textRight(g, shown, x + w - 12, y + 8, -7092739, Ui.Font.LABEL);
            float tx = x + 12;
            float tw = w - 24;
            float ty = y + h - 11;
            // Fraction of the range: min 0, max 10 and value 2.5 give 0.25, so a quarter of the
            // track is filled; the clamp keeps values outside the range from drawing past either
            // end.
            float t = (float) ((value - slider.min()) / (slider.max() - slider.min()));
            Ui.rect(g, tx, ty, tw, 4.0F, 2.0F, 620756991);
            float fill = tw * Math.clamp(t, 0.0F, 1.0F);
            if (fill > 0.0F) {
                Ui.rect(g, tx, ty, fill, 4.0F, 2.0F, -12877066);
            }
            // The knob grows while this slider is being dragged or the mouse is over a band
            // slightly larger than the track.
            boolean active = HeldixMenuScreen.this.dragging == slider
                    || Ui.inside(mouseX, mouseY, tx - 3.0F, ty - 6.0F, tw + 6.0F, 16.0F);
            float knob = active ? 5.5F : 4.5F;
            Ui.circle(g, tx + fill, ty + 2.0F, knob + 1.0F, 1426063360);
            Ui.circle(g, tx + fill, ty + 2.0F, knob, -1);
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // Dispatches on the setting kind and returns whether the click was used; a toggle
            // flips wherever in the row it is clicked.
            int h = height(w);
            switch (setting) {
                case Setting.Toggle toggle -> {
                    toggle.set().accept(!toggle.get().getAsBoolean());
                    HeldixMenuScreen.this.click();
                    return true;
                }
                case Setting.Slider slider -> {
                    float tx = x + 12;
                    float tw = w - 24;
                    float ty = y + h - 11;
                    // Hit area is the track widened by 6 px on each side and 20 px tall; a press
                    // elsewhere, such as on the label, returns false and starts no drag.
                    if (!Ui.inside(mouseX, mouseY, tx - 6.0F, ty - 9.0F, tw + 12.0F, 20.0F)) {
                        return false;
                    }
                    // Stores the drag state, then dragTo sets the value at the pressed position at
                    // once.
                    HeldixMenuScreen.this.dragging = slider;
                    HeldixMenuScreen.this.dragX = tx;
                    HeldixMenuScreen.this.dragW = tw;
                    HeldixMenuScreen.this.dragTo(mouseX);
                    return true;
                }
                case Setting.Choice choice -> {
                    int cw = controlWidth();
                    // The left half of the control steps back, everything else steps forward.
                    boolean back = mouseX < x + w - 12 - cw / 2.0 && mouseX >= x + w - 12 - cw;
                    int size = choice.options().size();
                    choice.set().accept(Math.floorMod(choice.get().getAsInt() + (back ? -1 : 1), size));
                    HeldixMenuScreen.this.click();
                    return true;
                }
                case Setting.Action action -> {
                    int bw = controlWidth();
                    // Only the button's column, across the row's full height, runs the action.
                    if (!Ui.inside(mouseX, mouseY, x + w - 12 - bw, y, bw, h)) {
                        return false;
                    }
                    HeldixMenuScreen.this.click();
                    action.run().run();
                    return true;
                }
                case Setting.Color color -> {
                    // With the palette open, a click below the header hit-tests swatches with the
                    // same 2 px ring as the hover highlight; picking one closes the palette, and a
                    // click between swatches returns false and leaves it open.
                    if (color.label().equals(HeldixMenuScreen.this.colorOpen) && mouseY >= y + rowHeight(w)) {
                        List<Integer> palette = color.palette();
                        for (int i = 0; i < palette.size(); i++) {
                            int[] s = swatch(i, x, y, w);
                            if (Ui.inside(mouseX, mouseY, s[0] - 2, s[1] - 2, 20.0F, 20.0F)) {
                                HeldixMenuScreen.this.click();
                                color.set().accept(palette.get(i));
                                HeldixMenuScreen.this.colorOpen = null;
                                return true;
                            }
                        }
                        return false;
                    }
                    // Any other click on the row opens its palette or closes it, and asks the next
                    // draw to scroll it into view.
                    HeldixMenuScreen.this.click();
                    HeldixMenuScreen.this.colorOpen = color.label().equals(HeldixMenuScreen.this.colorOpen) ? null
                            : color.label();
                    HeldixMenuScreen.this.revealPalette = HeldixMenuScreen.this.colorOpen != null;
                    return true;
                }
                case Setting.Key key -> {
                    return clickKey(key, mouseX, mouseY, x, y, w, h);
                }
                case Setting.Text text -> {
                    SearchField field = HeldixMenuScreen.this.textFields.get(text.label());
                    if (field == null) {
                        return false;
                    }
                    // Scroll the row fully into view before focusing its field.
                    if (y + h > HeldixMenuScreen.this.bodyY + HeldixMenuScreen.this.bodyH) {
                        HeldixMenuScreen.this.scroll = Math.clamp(HeldixMenuScreen.this.scroll
                                + (y + h - HeldixMenuScreen.this.bodyY - HeldixMenuScreen.this.bodyH), 0.0,
                                HeldixMenuScreen.this.maxScroll());
                    } else if (y < HeldixMenuScreen.this.bodyY) {
                        HeldixMenuScreen.this.scroll = Math.clamp(HeldixMenuScreen.this.scroll
                                - (HeldixMenuScreen.this.bodyY - y), 0.0, HeldixMenuScreen.this.maxScroll());
                    }
                    // Sets focus on both the screen and the field, so the screen passes input to
                    // it and the field shows its focused state.
                    HeldixMenuScreen.this.setFocused(field);
                    field.setFocused(true);
                    return true;
                }
            }
        }
    }

    /** A grid of selectable labels, one of them active. */
    private final class Chips implements Row {
        private final List<String> labels;
        private final int cols;
        private final IntSupplier active;
        private final IntConsumer select;

        Chips(List<String> labels, int cols, IntSupplier active, IntConsumer select) {
            this.labels = labels;
            this.cols = cols;
            this.active = active;
            this.select = select;
        }

        private int columns(int w) {
            // Each chip needs about 82 px including its 6 px gap, capped at cols and at least 1: w
            // = 250 gives 256 / 82 = 3.
            return Math.max(1, Math.min(cols, (w + 6) / 82));
        }

        /** x, y and width of the chip at {@code index}. */
        int[] cell(int index, int x, int y, int w) {
            int c = columns(w);
            // Chip width is what remains after the 6 px gaps, divided evenly; rows are 28 px
            // apart, a 22 px chip plus 6.
            int cw = (w - 6 * (c - 1)) / c;
            return new int[]{x + index % c * (cw + 6), y + index / c * 28, cw};
        }

        @Override
        public int height(int width) {
            int c = columns(width);
            // Rounds the row count up and drops the last gap: 5 labels in 3 columns give 2 rows, 2
            // * 28 - 6 = 50.
            return (labels.size() + c - 1) / c * 28 - 6;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int current = active.getAsInt();
            for (int i = 0; i < labels.size(); i++) {
                int[] cell = cell(i, x, y, w);
                boolean on = i == current;
                boolean hover = Ui.inside(mouseX, mouseY, cell[0], cell[1], cell[2], 22.0F);
                // An active index that matches no label just leaves every chip unhighlighted.
                Ui.rect(g, cell[0], cell[1], cell[2], 22.0F, 8.0F, on ? 725320438 : hover ? 419430399 : 234881023);
                Ui.outline(g, cell[0], cell[1], cell[2], 22.0F, 8.0F, on ? -1724153098 : 385875967);
                String label = Ui.ellipsize(labels.get(i), cell[2] - 10, Ui.Font.LABEL);
                Ui.textCentered(g, label, cell[0] + cell[2] / 2, cell[1] + 7, on ? -1117448 : -6576456, Ui.Font.LABEL);
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            for (int i = 0; i < labels.size(); i++) {
                int[] cell = cell(i, x, y, w);
                if (Ui.inside(mouseX, mouseY, cell[0], cell[1], cell[2], 22.0F)) {
                    HeldixMenuScreen.this.click();
                    select.accept(i);
                    return true;
                }
            }
            return false;
        }
    }

    /** The module cards: click toggles a module, the gear opens its settings. */
    private final class ModuleGrid implements Row {
        /**
         * Cards in a grid; a click on a card either opens the module's settings or toggles the
         * module.
         */
        private final List<dev.priderix.module.Module> modules;

        ModuleGrid(List<dev.priderix.module.Module> modules) {
            this.modules = modules;
        }

        private int columns(int w) {
            // Each card needs about 126 px including its 8 px gap, between 1 and 5 columns: w =
            // 500 gives 508 / 126 = 4.
            return Math.clamp((w + 8) / 126, 1, 5);
        }

        /** x, y and width of the card at {@code index}. */
        int[] cell(int index, int x, int y, int w) {
            int c = columns(w);
            int cw = (w - 8 * (c - 1)) / c;
            // Cards are 66 px tall with 8 px between rows, hence the 74 px pitch, which height()
            // also uses.
            return new int[]{x + index % c * (cw + 8), y + index / c * 74, cw};
        }

        @Override
        public int height(int width) {
            int c = columns(width);
            return (modules.size() + c - 1) / c * 74 - 8;
        }

        /**
         * The gear's 20 by 20 box at the card's top right counts only for modules that have
         * settings.
         */
        private boolean onSettings(dev.priderix.module.Module module, double mouseX, double mouseY, int[] cell) {
            return !module.settings().isEmpty()
                    && Ui.inside(mouseX, mouseY, cell[0] + cell[2] - 26, cell[1] + 7, 20.0F, 20.0F);
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            for (int i = 0; i < modules.size(); i++) {
                dev.priderix.module.Module module = modules.get(i);
                int[] cell = cell(i, x, y, w);
                int cx = cell[0];
                int cy = cell[1];
                int cw = cell[2];
                boolean on = module.isEnabled();
                boolean hover = Ui.inside(mouseX, mouseY, cx, cy, cw, 66.0F);
                // The enabled state animates keyed by the module and hover keyed by "hover#" plus
                // its id; the background blends the base colour toward the hover colour by the
                // hover progress.
                float t = HeldixMenuScreen.this.animate(module, on ? 1.0F : 0.0F);
                float h = HeldixMenuScreen.this.animate("hover#" + module.id(), hover ? 1.0F : 0.0F);
                // A module with a non-null source gets the other accent, and its source text
                // replaces the description below the name.
                int accent = module.source() != null ? -13315175 : -12877066;
                int base = Ui.lerp(234881023, accent & 0xffffff | 0x17000000, t);
                Ui.rect(g, cx, cy, cw, 66.0F, 10.0F,
                        Ui.lerp(base, Ui.lerp(419430399, accent & 0xffffff | 0x26000000, t), h));
                Ui.outline(g, cx, cy, cw, 66.0F, 10.0F, Ui.lerp(385875967, accent & 0xffffff | 0x80000000, t));
                Ui.rect(g, cx + 10, cy + 10, 26.0F, 26.0F, 8.0F, Ui.lerp(385875967, accent, t));
                Ui.icon(g, module.icon(), cx + 16, cy + 16, 14.0F, Ui.lerp(-6576456, -1, t));
                boolean hasSettings = !module.settings().isEmpty();
                if (hasSettings) {
                    boolean overGear = onSettings(module, mouseX, mouseY, cell);
                    if (overGear) {
                        Ui.rect(g, cx + cw - 26, cy + 7, 20.0F, 20.0F, 6.0F, 587202559);
                    }
                    Ui.icon(g, "options", cx + cw - 21, cy + 12, 10.0F, overGear ? -1117448 : -10063482);
                    if (overGear) {
                        Ui.requestTooltip("Einstellungen", mouseX, mouseY);
                    }
                }
                int textW = cw - 20 - 24;
                Ui.text(g, Ui.ellipsize(module.name(), textW, Ui.Font.LABEL), cx + 10, cy + 42, -1117448, Ui.Font.LABEL);
                String description = module.source() != null ? module.source() : module.description();
                Ui.text(g, Ui.ellipsize(description, cw - 20, Ui.Font.SMALL), cx + 10, cy + 54,
                        module.source() != null ? -9508937 : -6576456, Ui.Font.SMALL);
                Ui.toggle(g, cx + cw - 28, cy + 41, t);
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // Finds the first card that contains the point; a click in the gaps between cards
            // matches none and returns false.
            int i = 0;
            while (i < modules.size()) {
                int[] cell = cell(i, x, y, w);
                if (!Ui.inside(mouseX, mouseY, cell[0], cell[1], cell[2], 66.0F)) {
                    i++;
                    continue;
                }
                dev.priderix.module.Module module = modules.get(i);
                HeldixMenuScreen.this.click();
                // The gear check runs first, so a click on the gear opens the submenu without
                // toggling the module.
                if (onSettings(module, mouseX, mouseY, cell)) {
                    HeldixMenuScreen.this.openSubmenu(module);
                } else {
                    module.toggle();
                }
                return true;
            }
            return false;
        }
    }
}
