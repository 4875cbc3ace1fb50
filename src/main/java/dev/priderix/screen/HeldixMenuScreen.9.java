package dev.priderix.screen;

import dev.priderix.module.Setting;
import dev.priderix.ui.Ui;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

public class HeldixMenuScreen extends ShellScreen {
    private String colorOpen;
    /**
     * Mapping currently waiting for a new key, or null when none is.
     */
    private KeyMapping keyCapture;
    private KeyMapping captureCancelled;
    /**
     * Keyed by strings such as a setting label plus "#reset"; values are {x, y} centers refreshed
     * on each draw.
     */
    private final Map<String, int[]> settingCenters = new HashMap<>();

    // Row that can be marked as placed inside a group.
    private interface Groupable {
        void grouped();
    }

    private interface Row {
        int height(int width);

        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

        default boolean click(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }

        default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }

        default int gapAfter() {
            return 6;
        }

        // First row matching the predicate, with bounds relative to this row.
        default int[] find(Predicate<Row> match, int width) {
            // Returns {x, y, w, h}, or null when nothing matches, so callers must check for null.
            return match.test(this) ? new int[]{0, 0, width, height(width)} : null;
        }
    }

    // Lays two children side by side, or stacked when narrower than MIN_W.
    // Side by side, both groups stretch to the shared row height.
    private final class Columns implements Row {
        private static final int MIN_W = 430;
        private static final int SPACE = 10;
        private final Row left, right;

        Columns(Row left, Row right) {
            this.left = left;
            this.right = right;
        }

        private boolean split(int w) {
            return w >= MIN_W;
        }

        private int columnW(int w) {
            return (w - SPACE) / 2;
        }

        @Override
        public int height(int width) {
            // Stacked: left, then the left row's own gap, then right. draw, find and click use the
            // same offset.
            if (!split(width)) return left.height(width) + left.gapAfter() + right.height(width);
            int cw = columnW(width);
            // Side by side, the right column takes w - cw - SPACE, so it gets the odd pixel.
            // Example: w=431 gives left 210, right 211.
            return Math.max(left.height(cw), right.height(width - cw - SPACE));
        }

        @Override
        public int gapAfter() {
            return 10;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            if (!split(w)) {
                left.draw(g, x, y, w, mouseX, mouseY);
                right.draw(g, x, y + left.height(w) + left.gapAfter(), w, mouseX, mouseY);
                return;
            }
            int cw = columnW(w), h = height(w);
            // Stretch is set only for this draw so both groups fill the taller column.
            if (left instanceof Group gr) gr.stretch = h;
            if (right instanceof Group gr) gr.stretch = h;
            left.draw(g, x, y, cw, mouseX, mouseY);
            right.draw(g, x + cw + SPACE, y, w - cw - SPACE, mouseX, mouseY);
            // Don't leak the stretch into a following single-column layout.
            if (left instanceof Group gr) gr.stretch = 0;
            if (right instanceof Group gr) gr.stretch = 0;
        }

        @Override
        public int[] find(Predicate<Row> match, int w) {
            if (match.test(this)) return new int[]{0, 0, w, height(w)};
            if (!split(w)) {
                int[] found = left.find(match, w);
                if (found != null) return found;
                found = right.find(match, w);
                // Stacked hits in the right child are shifted down by the left height plus its
                // gap; split hits in the left child need no shift.
                int dy = left.height(w) + left.gapAfter();
                return found == null ? null : new int[]{found[0], dy + found[1], found[2], found[3]};
            }
            int cw = columnW(w);
            int[] found = left.find(match, cw);
            if (found != null) return found;
            found = right.find(match, w - cw - SPACE);
            return found == null ? null : new int[]{cw + SPACE + found[0], found[1], found[2], found[3]};
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            if (!split(w)) {
                int lh = left.height(w);
                // In stacked mode a click in the gap below the left child goes to the right child.
                if (mouseY < y + lh) return left.click(mouseX, mouseY, x, y, w);
                return right.click(mouseX, mouseY, x, y + lh + left.gapAfter(), w);
            }
            int cw = columnW(w);
            if (mouseX < x + cw) return left.click(mouseX, mouseY, x, y, cw);
            if (mouseX >= x + cw + SPACE) return right.click(mouseX, mouseY, x + cw + SPACE, y, w - cw - SPACE);
            // Clicks in the SPACE gutter between columns hit neither side.
            return false;
        }
    }

    // Centered placeholder with an icon, a title and wrapped text.
    private final class EmptyState implements Row {
        private final String icon;
        private final String title;
        private final String text;

        EmptyState(String icon, String title, String text) {
            this.icon = icon;
            this.title = title;
            this.text = text;
        }

        private List<FormattedCharSequence> lines(int w) {
            // Text is wrapped inside 16 px side padding and never wider than 300 px.
            return Ui.wrap(text, Math.min(w - 32, 300), Ui.Font.BODY);
        }

        @Override
        public int height(int width) {
            // 74 px for icon and title, 11 px per wrapped line, 16 px bottom padding; draw starts
            // the lines at the same y + 74.
            return 74 + lines(width).size() * 11 + 16;
        }

        @Override
        public int gapAfter() {
            return 10;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int h = height(w);
            Ui.rect(g, x, y, w, h, 12, 0x08FFFFFF);
            Ui.outline(g, x, y, w, h, 12, 0x16FFFFFF);
            int cx = x + w / 2;
            Ui.circle(g, cx, y + 33, 15, 0x2B3B82F6);
            Ui.icon(g, icon, cx - 7, y + 26, 14, 0xFF93C5FD);
            Ui.textCentered(g, title, cx, y + 58, 0xFFEEF2F8, Ui.Font.LABEL);
            int ly = y + 74;
            for (FormattedCharSequence line : lines(w)) {
                g.text(font, line, cx - font.width(line) / 2, ly, 0xFF9BA6B8, false);
                ly += 11;
            }
        }
    }

    // Small uppercase group heading with an optional trailing hint.
    private final class Section implements Row {
        private final String title, hint;

        Section(String title, String hint) {
            this.title = title;
            this.hint = hint;
        }

        @Override
        public int height(int width) {
            return 18;
        }

        @Override
        public int gapAfter() {
            return 4;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            // Locale.ROOT keeps the uppercasing the same regardless of the user's locale.
            String head = title.toUpperCase(Locale.ROOT);
            Ui.text(g, head, x + 2, y + 8, 0xFF667186, Ui.Font.SMALL);
            if (hint != null) {
                int hx = x + 2 + Ui.width(head, Ui.Font.SMALL) + 8;
                // The hint is cut to the space left after the heading, up to the row's right edge.
                Ui.text(g, Ui.ellipsize(hint, x + w - hx, Ui.Font.SMALL), hx, y + 8, 0xFF9BA6B8, Ui.Font.SMALL);
            }
        }
    }

    // Plain multi-line text block. The height tracks the available width,
    // so it reflows with the column.
    private final class Text implements Row {
        private final String text;
        private final int color;

        Text(String text, int color) {
            this.text = text;
            this.color = color;
        }

        @Override
        public int height(int width) {
            // Must wrap at the same width as draw (w - 4), or the row height and the drawn lines
            // disagree.
            return Ui.wrap(text, width - 4, Ui.Font.BODY).size() * 11 + 2;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int lineY = y + 2;
            for (FormattedCharSequence line : Ui.wrap(text, w - 4, Ui.Font.BODY)) {
                g.text(font, line, x + 2, lineY, color, false);
                lineY += 11;
            }
        }
    }

    // Status banner with an optional action button. The button sits right,
    // the message wraps in the remaining space.
    private final class Notice implements Row {
        private final String icon;
        private final String text;
        private final int color;
        private String button;
        private Runnable action;

        Notice(String icon, String text, int color) {
            this.icon = icon;
            this.text = text;
            this.color = color;
        }

        Notice action(String button, Runnable action) {
            this.button = button;
            this.action = action;
            return this;
        }

        private int buttonWidth() {
            return button == null ? 0 : Ui.width(button, Ui.Font.SMALL) + 20;
        }

        private int textWidth(int w) {
            // 34 px hold the icon column and padding; a button also takes its width plus 10 px
            // spacing. Example: w=300 with a 50 px button leaves 206 px for text.
            return w - 34 - (button == null ? 0 : buttonWidth() + 10);
        }

        @Override
        public int height(int width) {
            // A button keeps the banner at least 28 px tall so the 16 px pill fits with padding.
            return Math.max(button == null ? 0 : 28, Ui.wrap(text, textWidth(width), Ui.Font.BODY).size() * 11 + 14);
        }

        @Override
        public int gapAfter() {
            return 8;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int h = height(w);
            // Only the RGB of color is kept; the alpha is replaced with a fixed low value for fill
            // and outline.
            Ui.rect(g, x, y, w, h, 8, (color & 0xFFFFFF) | 0x14000000);
            Ui.outline(g, x, y, w, h, 8, (color & 0xFFFFFF) | 0x33000000);
            List<FormattedCharSequence> lines = Ui.wrap(text, textWidth(w), Ui.Font.BODY);
            // Centers the wrapped block vertically; the icon sits 1 px above the first line.
            int lineY = y + (h - lines.size() * 11) / 2 + 1;
            Ui.icon(g, icon, x + 10, lineY - 1, 11, color);
            for (FormattedCharSequence line : lines) {
                g.text(font, line, x + 28, lineY, 0xFFD5DCE8, false);
                lineY += 11;
            }
            if (button != null) {
                int bw = buttonWidth(), bx = x + w - 8 - bw, by = y + (h - 16) / 2;
                pill(g, button, bx, by, bw, true, Ui.inside(mouseX, mouseY, bx, by, bw, 16));
            }
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            if (button == null) return false;
            int bw = buttonWidth(), h = height(w);
            // Hit box must match the pill position computed in draw.
            if (!Ui.inside(mouseX, mouseY, x + w - 8 - bw, y + (h - 16) / 2, bw, 16)) return false;
            HeldixMenuScreen.this.click();
            action.run();
            return true;
        }
    }

    // Label on the left, value on the right.
    private final class Info implements Row, Groupable {
        private final String label;
        private final String value;
        private boolean grouped;

        Info(String label, String value) {
            this.label = label;
            // A null value is shown as "-".
            this.value = value == null ? "-" : value;
        }

        @Override
        public void grouped() {
            grouped = true;
        }

        @Override
        public int height(int width) {
            return grouped ? 24 : 16;
        }

        @Override
        public int gapAfter() {
            // No gap, so consecutive rows join; ungrouped rows are separated by the hline at y +
            // 15.
            return 0;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int pad = grouped ? 12 : 2;
            int ty = grouped ? y + 8 : y + 4;
            // The label may use at most half the width; the value gets the rest minus a 16 px gap
            // and both paddings.
            String shownLabel = Ui.ellipsize(label, w / 2, Ui.Font.BODY);
            Ui.text(g, shownLabel, x + pad, ty, 0xFF9BA6B8, Ui.Font.BODY);
            // The value width follows the label as actually drawn, so a short label leaves more
            // room for the value.
            String shown = Ui.ellipsize(value, w - Ui.width(shownLabel, Ui.Font.BODY) - 16 - pad * 2,
                    Ui.Font.BODY);
            Ui.textRight(g, shown, x + w - pad, ty, 0xFFEEF2F8, Ui.Font.BODY);
            if (!grouped) Ui.hline(g, x, x + w, y + 15, 0x16FFFFFF);
        }
    }

    // Module name, description and an on/off toggle; a click toggles the module.
    private final class ModuleHeader implements Row {
        private final dev.priderix.module.Module module;

        ModuleHeader(dev.priderix.module.Module module) {
            this.module = module;
        }

        @Override
        public int height(int width) {
            return 48;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            boolean on = module.isEnabled();
            float t = animate(module, on ? 1f : 0f);
            // Green accent when the module has a source, blue otherwise.
            int accent = module.source() != null ? 0xFF34D399 : 0xFF3B82F6;
            Ui.rect(g, x, y, w, 48, 10, Ui.lerp(0x0DFFFFFF, (accent & 0xFFFFFF) | 0x1A000000, t));
            Ui.outline(g, x, y, w, 48, 10, Ui.lerp(0x16FFFFFF, (accent & 0xFFFFFF) | 0x66000000, t));
            Ui.rect(g, x + 10, y + 9, 30, 30, 8, Ui.lerp(0x1AFFFFFF, accent, t));
            Ui.icon(g, module.icon(), x + 17, y + 16, 16, Ui.lerp(0xFF9BA6B8, -1, t));
            // 50 px on the left for the icon tile, 70 px on the right for state text and toggle.
            int textW = w - 50 - 70;
            Ui.text(g, Ui.ellipsize(module.name(), textW, Ui.Font.LABEL), x + 50, y + 12, 0xFFEEF2F8,
                    Ui.Font.LABEL);
            Ui.text(g, Ui.ellipsize(module.description(), textW, Ui.Font.SMALL), x + 50, y + 26, 0xFF9BA6B8,
                    Ui.Font.SMALL);
            String state = on ? "Aktiv" : "Aus";
            Ui.textRight(g, state, x + w - 36, y + 20, on ? 0xFF93C5FD : 0xFF667186, Ui.Font.SMALL);
            Ui.toggle(g, x + w - 30, y + 19, t);
        }

        @Override
        public boolean click(double mouseX, double mouseY, int x, int y, int w) {
            // Any click on the header toggles the module, not just the toggle switch.
            HeldixMenuScreen.this.click();
            module.toggle();
            return true;
        }

        @Override
        public int gapAfter() {
            return 10;
        }
    }

    // Setting rendered according to its type, elevated inside its group.
    private final class SettingRow implements Row, Groupable {
        private final Setting setting;
        private boolean grouped;
        private static final int SWATCH = 16, SWATCH_GAP = 6;

        SettingRow(Setting setting) {
            this.setting = setting;
        }

        @Override
        public void grouped() {
            grouped = true;
        }

        private boolean hasDescription() {
            return setting.description() != null && !setting.description().isEmpty();
        }

        @Override
        public int height(int width) {
            // Grouped rows are 2 px taller in every variant; paletteY and rowHeight add the same
            // amount.
            int extra = grouped ? 2 : 0;
            // Header row (label + optional description), then a full-width control row.
            if (setting instanceof Setting.Slider) return (hasDescription() ? 44 : 34) + extra;
            if (setting instanceof Setting.Text) return (hasDescription() ? 54 : 44) + extra;
            int base = (hasDescription() ? 34 : 26) + extra;
            // The expanded palette is matched by label, so color settings sharing a label open
            // together.
            if (setting instanceof Setting.Color c && c.label().equals(colorOpen))
                base += paletteHeight(c, width) + 6;
            return base;
        }

        private int controlWidth() {
            // No default branch, so every Setting subtype needs its own case here.
            return switch (setting) {
                case Setting.Toggle t -> 18;
                case Setting.Choice c -> {
                    int max = 0;
                    for (String option : c.options()) max = Math.max(max, Ui.width(option, Ui.Font.LABEL));
                    yield max + 34;
                }
                case Setting.Action a -> Ui.width(a.button(), Ui.Font.LABEL) + 20;
                case Setting.Color c -> 40;
                case Setting.Slider s -> 0;
                case Setting.Text t -> 0;
                // The extra 24 px holds the reset button, which only exists while the mapping is
                // not on its default key.
                case Setting.Key k -> keyChipWidth(k) + (k.mapping().isDefault() ? 0 : 24);
            };
        }

        private int keyChipWidth(Setting.Key key) {
            return Math.max(64, Ui.width(keyText(key), Ui.Font.LABEL) + 22);
        }

        private void drawKey(GuiGraphicsExtractor g, Setting.Key key, int x, int y, int w, int h, int mouseX, int mouseY) {
            KeyMapping mapping = key.mapping();
            boolean capturing = mapping == keyCapture;
            int cw = keyChipWidth(key), cx = x + w - 12 - cw, cy = y + (h - 18) / 2;
            boolean over = Ui.inside(mouseX, mouseY, cx, cy, cw, 18);
            String conflict = keyConflict(mapping);
            // Sine over nanoseconds / 1.6e8 gives one pulse roughly every 1.0 s (2π × 0.16 s). It
            // stays 0 when not capturing; fill alpha then scales between 0.6 and 1.0.
            float pulse = capturing ? 0.5f + 0.5f * (float) Math.sin(System.nanoTime() / 1.6E8) : 0f;
            int fill = capturing ? Ui.withAlpha(0x553B82F6, 0.6f + 0.4f * pulse) : (over ? 0x22FFFFFF : 0x14FFFFFF);
            Ui.rect(g, cx, cy, cw, 18, 6, fill);
            Ui.outline(g, cx, cy, cw, 18, 6, capturing ? 0xFF3B82F6 : (conflict != null ? 0x99FBBF24 : 0x2AFFFFFF));
            int textColor = capturing ? -1 : (mapping.isUnbound() ? 0xFF667186 : 0xFFEEF2F8);
            if (conflict != null && !capturing) {
                Ui.icon(g, "warning", cx + 6, cy + 4, 10, 0xFFFBBF24);
                Ui.text(g, keyText(key), cx + 19, cy + 5, textColor, Ui.Font.LABEL);
            } else {
                Ui.textCentered(g, keyText(key), cx + cw / 2, cy + 5, textColor, Ui.Font.LABEL);
            }
            if (over) Ui.requestTooltip(capturing
                            ? "Neue Taste drücken · Entf = nicht belegt · Esc = abbrechen"
                            : (conflict != null ? "Auch belegt: " + conflict + " · Klick zum Ändern"
                               : "Klick, dann die neue Taste drücken"),
                    mouseX, mouseY);
            if (!mapping.isDefault() && !capturing) {
                int rx = cx - 22;
                boolean overReset = Ui.inside(mouseX, mouseY, rx, cy, 18, 18);
                if (overReset) {
                    Ui.rect(g, rx, cy, 18, 18, 6, 0x22FFFFFF);
                    Ui.requestTooltip("Standard: " + defaultKeyText(mapping), mouseX, mouseY);
                }
                Ui.icon(g, "reset", rx + 4, cy + 4, 10, overReset ? 0xFFEEF2F8 : 0xFF9BA6B8);
            }
            // Remembers the center of the reset button.
            settingCenters.put(key.label() + "#reset", new int[]{cx - 13, cy + 9});
        }

        private boolean clickKey(Setting.Key key, double mouseX, double mouseY, int x, int y, int w, int h) {
            KeyMapping mapping = key.mapping();
            int cw = keyChipWidth(key), cx = x + w - 12 - cw, cy = y + (h - 18) / 2;
            // Same 18 px square that drawKey paints 22 px left of the chip, and only when drawKey
            // shows it (non-default and not capturing).
            if (!mapping.isDefault() && mapping != keyCapture && Ui.inside(mouseX, mouseY, cx - 22, cy, 18, 18)) {
                bindKey(mapping, mapping.getDefaultKey());
                return true;
            }
            // A click on the mapping recorded in captureCancelled is consumed without restarting
            // capture.
            if (mapping == captureCancelled) return true;
            HeldixMenuScreen.this.click();
            // Clicking the chip that is already capturing ends the capture; clicking another chip
            // moves the capture to it.
            keyCapture = mapping == keyCapture ? null : mapping;
            return true;
        }

        // Color palette: width-bound grid of swatches below the header.
        private int paletteColumns(int w) {
            // Usable width leaves 12 px padding per side; one gap is added back because the last
            // swatch has none after it. Example: w=200 gives (200 - 24 + 6) / 22 = 8 columns.
            // Never less than 1, so narrow rows cannot divide by zero.
            return Math.max(1, (w - 24 + SWATCH_GAP) / (SWATCH + SWATCH_GAP));
        }

        private int paletteHeight(Setting.Color color, int w) {
            // Ceiling division for rows. Example: 10 colors in 8 columns give 2 rows, so 2 * 22 -
            // 6 = 38 px. An empty palette gives -6, which the +6 in height() cancels.
            int rows = (color.palette().size() + paletteColumns(w) - 1) / paletteColumns(w);
            return rows * (SWATCH + SWATCH_GAP) - SWATCH_GAP;
        }

        private int paletteY(int y) {
            // Must match the header height used in height() and rowHeight(), or swatches drift off
            // the area reserved for them.
            return y + (hasDescription() ? 34 : 26) + (grouped ? 2 : 0);
        }

        private int[] swatch(int index, int x, int y, int w) {
            int columns = paletteColumns(w);
            return new int[]{x + 12 + (index % columns) * (SWATCH + SWATCH_GAP),
                    paletteY(y) + (index / columns) * (SWATCH + SWATCH_GAP)};
        }

        // Row slice for hit testing / rendering – without a palette it is the full height.
        private int rowHeight(int w) {
            // For a color setting only the header counts, so hits on the palette below are not
            // taken as header hits.
            return setting instanceof Setting.Color ? (hasDescription() ? 34 : 26) + (grouped ? 2 : 0) : height(w);
        }

    }
}
