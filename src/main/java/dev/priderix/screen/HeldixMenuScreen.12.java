/*
 * Draws and handles clicks for the settings rows of a menu screen: a grid of cosmetic tiles for
 * one slot, a card per installed addon with an on/off switch, and a read-only card per mod. Each
 * row type implements Row, so a layout can ask for its height at a given column width, draw it at
 * x, y, w and later pass clicks with the same x, y, w. Click handling recomputes the geometry used
 * while drawing, so the hit areas in draw and click must stay in step. While drawing, the rows
 * write screen-wide state: the hovered cosmetic entry and the centre of each addon switch.
 */
package dev.priderix.screen;

import dev.priderix.addon.AddonManager;
import dev.priderix.addon.LoadedAddon;
import dev.priderix.cosmetic.CosmeticCatalog;
import dev.priderix.cosmetic.Cosmetics;
import dev.priderix.loader.api.ModInfo;
import dev.priderix.ui.Ui;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class HeldixMenuScreen extends ShellScreen
{
    /**
     * AddonCard.draw writes an entry under the key "addon:" plus the addon id, holding the {x, y}
     * centre of that card's switch as last drawn.
     */
    private final Map<String,int[]> settingCenters = new HashMap<>();

    /**
     * CosmeticGrid.draw sets this to the entry under the mouse. That entry can be a non-Item
     * object standing for the empty choice.
     */
    private Object cosmeticHover = NO_HOVER;
    /**
     * Compared against slot + ":" + id, with an empty id for the empty tile. While it matches,
     * that tile's label reads "Speichert …" instead of its name.
     */
    private String cosmeticPending;

    /* ===== cosmetic pickers ===== */

    /**
     * A settings row rendered as a grid of square item tiles: icon on top, name below.
     * Locked tiles show why they are locked.
     */
    private final class CosmeticGrid implements Row
    {
        /**
         * MIN_W is the tile width the column count aims for, and TILE is the fixed tile height.
         * Tiles and rows are separated by 8 px gaps.
         */
        private static final int MIN_W = 64;
        private static final int TILE = 90;

        private final String slot;
        private final List<Object> entries; // CosmeticCatalog.Item entries; anything else stands for "Ohne"

        CosmeticGrid(String slot, List<Object> entries)
        {
            this.slot = slot;
            this.entries = entries;
        }

        /**
         * Fits as many MIN_W tiles plus gaps as possible, then clamps the count to between 3 and
         * 8. At w = 400, 408 / 72 gives 5. At w = 100 the result 1 is raised to 3, so tiles become
         * narrower than MIN_W. At w = 1000 the result 14 is capped at 8.
         */
        private int columns(int w)
        {
            return Math.clamp((w + 8) / (MIN_W + 8), 3, 8);
        }

        /**
         * Returns {left, top, width} of tile index. At w = 400 there are 5 columns and the tile
         * width is (400 - 32) / 5 = 73. Index 7 then sits in column 2, row 1, at x + 162, y + 98.
         * Integer division can leave up to cols - 1 pixels unused on the right.
         */
        int[] cell(int index, int x, int y, int w)
        {
            int cols = columns(w);
            int cellW = (w - 8 * (cols - 1)) / cols;
            return new int[]{x + (index % cols) * (cellW + 8),
                y + (index / cols) * (TILE + 8), cellW};
        }

        /**
         * Rounds the row count up and drops the final gap. For example, 7 entries in 5 columns
         * make 2 rows, giving 2 * 98 - 8 = 188. An empty list yields -8.
         */
        @Override public int height(int width)
        {
            int cols = columns(width);
            return ((entries.size() + cols - 1) / cols) * (TILE + 8) - 8;
        }

        @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY)
        {
            // Compared with Objects.equals, so a null choice matches the empty tile, whose id is
            // null, and that tile shows as selected.
            String chosen = Cosmetics.mine(this.slot);
            for (int i = 0; i < this.entries.size(); i++)
            {
                Object entry = this.entries.get(i);
                CosmeticCatalog.Item item = entry instanceof CosmeticCatalog.Item it ? it : null;
                String id = item == null ? null : item.id();
                int[] cell = this.cell(i, x, y, w);
                int cx = cell[0], cy = cell[1], cw = cell[2];
                boolean on = Objects.equals(chosen, id);
                // A non-null reason marks the tile as locked, and the same text becomes its
                // tooltip.
                String lock = Cosmetics.lockReason(item);
                boolean locked = lock != null;
                boolean pending = HeldixMenuScreen.this.cosmeticPending != null
                    && HeldixMenuScreen.this.cosmeticPending.equals(this.slot + ":" + (id == null ? "" : id));
                boolean hover = Ui.inside(mouseX, mouseY, cx, cy, cw, TILE);
                // The animation keys include slot and id. For the empty tile the id is
                // concatenated as "null". The returned value t blends the colours below and fades
                // the check badge.
                float t = HeldixMenuScreen.this.animate("cosmetic:" + this.slot + ":" + id, on ? 1F : 0F);
                float hv = HeldixMenuScreen.this.animate("cosmetic-hover:" + this.slot + ":" + id, hover ? 1F : 0F);

                if (hover)
                    HeldixMenuScreen.this.cosmeticHover = entry;

                // The fill blends from idle to hover tint, then toward the blue selected tint by
                // t. The outline blends toward blue the same way.
                Ui.rect(g, cx, cy, cw, TILE, 10F,
                    Ui.lerp(Ui.lerp(0x0DFFFFFF, 0x18FFFFFF, hv), 0x2B3B82F6, t));
                Ui.outline(g, cx, cy, cw, TILE, 10F,
                    Ui.lerp(0x16FFFFFF, 0x993B82F6, t));

                // Square icon area, lifted slightly while hovered.
                float size = 54F;
                // Centres the 54 px icon horizontally, 7 px below the tile top, and raises it by
                // up to 1.5 px as hover grows.
                float ix = cx + (cw - size) / 2F, iy = cy + 7 - hv * 1.5F;
                String name;

                if (item != null)
                {
                    Identifier icon = item.icon();
                    if (icon != null)
                        Ui.region(g, icon, ix, iy, size, size, 0, 0, 96, 96, 96, 96, locked ? 0.45F : 1F);

                    name = item.name();

                    if (locked)
                    {
                        // Gesperrt: bei Einladungs-Belohnungen zusätzlich zeigen, wie man sie freischaltet.
                        boolean reward = item.unlockOnly() && !item.teamOnly();
                        // Only one top-left badge is drawn. The checks run in order, so locked
                        // beats team-only, team-only beats reward-only, and reward-only beats
                        // glow.
                        Ui.circle(g, cx + 10, cy + 10, 6F, 0x66000000);
                        Ui.icon(g, "lock", cx + 5, cy + 5, 10F, 0xFFFBBF24);
                        if (hover)
                            Ui.requestTooltip(reward ? lock
                                    + " – lade Freunde ein (Freunde → Freunde einladen)"
                                    : lock, mouseX, mouseY);
                    }
                    else if (item.teamOnly())
                    {
                        // Nicht gesperrt, sondern nur fürs Team freigegeben: klar markieren.
                        Ui.circle(g, cx + 10, cy + 10, 6F, 0x66000000);
                        Ui.icon(g, "shield", cx + 5, cy + 5, 10F, 0xFFFDE68A);
                        if (hover)
                            Ui.requestTooltip("Nur fürs Team – du darfst es tragen", mouseX, mouseY);
                    }
                    else if (item.unlockOnly())
                    {
                        // Frei verfügbar, aber nur als Einladungs-Belohnung: verraten, was es heißt.
                        Ui.circle(g, cx + 10, cy + 10, 6F, 0x66000000);
                        Ui.icon(g, "star", cx + 5, cy + 5, 10F, 0xFFFDE68A);
                        if (hover)
                            Ui.requestTooltip("Belohnung für Einladungen – freigeschaltet", mouseX, mouseY);
                    }
                    else if (item.manifest().glow() != null)
                    {
                        Ui.circle(g, cx + 10, cy + 10, 6F, 0x66000000);
                        Ui.icon(g, "sparkles", cx + 5, cy + 5, 10F, 0xFFFDE68A);
                    }
                }
                else
                {
                    Ui.outline(g, ix + 8, iy + 8, size - 16, size - 16, 6F, 0x2AFFFFFF);
                    Ui.icon(g, "close", ix + size / 2F - 6, iy + size / 2F - 6, 12F, 0xFF667186);
                    name = "Ohne";
                }

                // The label colour picks bright for the selected tile, then grey for a locked one,
                // then the default.
                int col = on ? 0xFFEEF2F8 : locked ? 0xFF667186 : 0xFF9BA6B8;
                // The label is ellipsized to the tile width minus 8 px.
                Ui.textCentered(g, Ui.ellipsize(pending ? "Speichert …" : name, cw - 8, Ui.Font.SMALL),
                    cx + cw / 2, cy + TILE - 18, col, Ui.Font.SMALL);

                // The check badge fades in with t and is skipped below 0.01 to avoid drawing an
                // invisible badge.
                if (t > 0.01F)
                {
                    Ui.circle(g, cx + cw - 10, cy + 10, 6F, Ui.withAlpha(0xFF3B82F6, t));
                    Ui.icon(g, "check", cx + cw - 14, cy + 6, 8F, Ui.withAlpha(0xFFFFFFFF, t));
                }
            }
        }

        /**
         * Uses the same cell() geometry as draw, so clicks land on the drawn tiles, and the first
         * hit returns true. The lock state is not consulted here: chooseCosmetic receives whatever
         * item was hit, or null for a non-Item entry.
         */
        @Override public boolean click(double mouseX, double mouseY, int x, int y, int w)
        {
            for (int i = 0; i < this.entries.size(); i++)
            {
                int[] cell = this.cell(i, x, y, w);
                if (Ui.inside(mouseX, mouseY, cell[0], cell[1], cell[2], TILE))
                {
                    HeldixMenuScreen.this.click();
                    Object entry = this.entries.get(i);
                    HeldixMenuScreen.this.chooseCosmetic(this.slot,
                        entry instanceof CosmeticCatalog.Item item ? item : null);
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * One installed addon: icon, name + version, its run state and an on/off switch.
     * Turning off an addon that reaches into Minecraft only takes effect after a restart.
     */
    private final class AddonCard implements Row
    {
        private final LoadedAddon addon;

        AddonCard(LoadedAddon addon)
        {
            this.addon = addon;
        }

        /**
         * A fixed height that matches the 46 px card drawn below.
         */
        @Override public int height(int width)
        {
            return 46;
        }

        /**
         * An id is required because the switch position is stored under "addon:" plus the id.
         * Addons pending removal get no switch.
         */
        private boolean switchable()
        {
            return !this.addon.pendingRemoval() && this.addon.id() != null;
        }

        @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY)
        {
            boolean removing = this.addon.pendingRemoval();
            // The restart hint is suppressed while the addon is being removed.
            boolean restart = !removing && this.addon.restartNeeded();
            boolean disabled = this.addon.state() == LoadedAddon.State.DISABLED;
            var loaderProblems = this.addon.loaderProblems();
            // Since && binds tighter than ||, this is true when the addon is FAILED, or when it is
            // active and has at least one loader problem.
            boolean problem = this.addon.state() == LoadedAddon.State.FAILED
                || this.addon.isActive() && !loaderProblems.isEmpty();
            // The tone is chosen in priority order: amber for removing or restart, grey for
            // disabled, red for a problem, otherwise green.
            int tone = removing || restart ? 0xFFFBBF24 : disabled ? 0xFF667186 : problem ? 0xFFF87171 : 0xFF34D399;

            Ui.rect(g, x, y, w, 46, 10F, 0x0DFFFFFF);
            // Masking keeps the tone's RGB and swaps in a fixed alpha. The same trick tints the
            // icon box and the status pill.
            Ui.outline(g, x, y, w, 46, 10F, (tone & 0x00FFFFFF) | 0x44000000);

            Ui.rect(g, x + 10, y + 10, 26, 26, 8F, (tone & 0x00FFFFFF) | 0x33000000);
            // A warning icon replaces the addon icon on problems, except when a restart is
            // pending.
            Ui.icon(g, problem && !restart ? "warning" : this.addon.icon(), x + 16, y + 16, 14F,
                tone);

            // A cursor that moves left as right-aligned parts are placed. The switch takes 28 px
            // before the status pill is placed.
            int right = x + w - 10;
            if (this.switchable())
            {
                boolean on = this.addon.switchedOn();
                float t = HeldixMenuScreen.this.animate(this.addon, on ? 1F : 0F);
                Ui.toggle(g, right - 20, y + 18, t);
                HeldixMenuScreen.this.settingCenters.put("addon:" + this.addon.id(),
                    new int[]{right - 11, y + 23});
                // This hover box equals the click box in click(), since right - 24 = x + w - 34.
                if (Ui.inside(mouseX, mouseY, right - 24, y + 11, 28, 24))
                    Ui.requestTooltip(on
                            ? (this.addon.minecraftAccess()
                            ? "Ausschalten – wirkt nach dem Neustart"
                            : "Ausschalten")
                            : "Einschalten – wirkt nach dem Neustart",
                        mouseX, mouseY);
                right -= 28;
            }

            // The status ladder follows the tone priority. A FAILED addon whose loader part exists
            // but did not load reads "Nicht geladen". The module count picks singular or plural.
            String status = removing ? "Wird entfernt"
                : restart ? "Wirkt nach dem Neustart"
                : disabled ? "Ausgeschaltet"
                : this.addon.state() == LoadedAddon.State.FAILED
                    ? (this.addon.loaderAddon() != null && !this.addon.loaderAddon().loaded() ? "Nicht geladen" : "Fehler")
                    : problem ? "Problem"
                    : this.addon.moduleCount() == 0 ? "Aktiv" :
                    "Aktiv · " + this.addon.moduleCount() + (this.addon.moduleCount() == 1 ? " Modul" : " Module");
            int statusW = Ui.width(status, Ui.Font.SMALL) + 14;
            int statusX = right - statusW;
            Ui.rect(g, statusX, y + 9, statusW, 14, 7F, (tone & 0x00FFFFFF) | 0x2A000000);
            Ui.text(g, status, statusX + 7, y + 12, tone, Ui.Font.SMALL);

            int textX = x + 46;
            // The room is the space between the text start and the status pill, minus an 8 px
            // margin.
            int room = statusX - textX - 8;
            String title = this.addon.name();
            int verWidth = Ui.width(this.addon.version(), Ui.Font.SMALL) + 6;
            // The title keeps its natural width but yields to leave room for the version, and
            // never drops below 20 px. With room 200 and a version 30 px wide, the title is capped
            // at 200 - 36 = 164.
            int titleW = Math.min(Ui.width(title, Ui.Font.LABEL), Math.max(20, room - verWidth));
            Ui.text(g, Ui.ellipsize(title, titleW, Ui.Font.LABEL), textX, y + 11, disabled ? 0xFF9BA6B8 : 0xFFEEF2F8,
                Ui.Font.LABEL);
            // The version gets what is left after the title and a 6 px gap, clamped at zero.
            Ui.text(g, Ui.ellipsize(this.addon.version(), Math.max(0, room - titleW - 6), Ui.Font.SMALL),
                textX + titleW + 6, y + 12, 0xFF667186, Ui.Font.SMALL);

            int lineX = textX;
            // When shown, the chip pushes the detail line right by its width plus 6.
            if (this.addon.minecraftAccess())
                lineX += HeldixMenuScreen.minecraftChip(g, "Greift in Minecraft ein", textX, y + 23) + 6;

            String line, shown;
            int lineCol;
            if (removing)
            {
                line = "Im Addon-Store entfernt – verschwindet beim nächsten Start";
                lineCol = tone;
            }
            else if (restart)
            {
                line = this.addon.switchedOn()
                    ? "Wird beim nächsten Start geladen"
                    : "Wird beim nächsten Start ausgeschaltet – Eingriffe in Minecraft lassen "
                    + "sich nicht im laufenden Spiel abschalten";
                lineCol = tone;
            }
            else if (this.addon.state() == LoadedAddon.State.FAILED)
            {
                line = this.addon.error();
                lineCol = 0xFFF87171;
            }
            else if (problem)
            {
                // Reaching this branch means the state is not FAILED, so problem came from a
                // non-empty loaderProblems list and getFirst has an element.
                line = loaderProblems.getFirst();
                lineCol = 0xFFF87171;
            }
            else
            {
                line = this.addon.description();
                lineCol = disabled ? 0xFF667186 : 0xFF9BA6B8;
            }
            // A null detail line is drawn as empty text. The width runs up to the switch or card
            // edge, less 4 px.
            shown = Ui.ellipsize(line == null ? "" : line, Math.max(0, right - lineX - 4),
                Ui.Font.SMALL);
            Ui.text(g, shown, lineX, y + 26, lineCol, Ui.Font.SMALL);
            // The full text is shown as a tooltip only when ellipsizing shortened it and the mouse
            // is over the line.
            if (line != null && !shown.equals(line)
                && Ui.inside(mouseX, mouseY, lineX, y + 24, right - lineX, 12))
                Ui.requestTooltip(line, mouseX, mouseY);
        }

        @Override public boolean click(double mouseX, double mouseY, int x, int y, int w)
        {
            // Flips the current switchedOn value through AddonManager. The hit box is the same one
            // the tooltip uses in draw.
            if (this.switchable() && Ui.inside(mouseX, mouseY, x + w - 34, y + 11, 28, 24))
            {
                HeldixMenuScreen.this.click();
                AddonManager.setEnabled(this.addon, !this.addon.switchedOn());
                return true;
            }
            return false;
        }
    }

    /** Draws a small label chip and returns its width. */
    private static int minecraftChip(GuiGraphicsExtractor g, String text, int x, int y)
    {
        // The chip is the text width plus 6 px padding on each side. Callers add the returned
        // width to place text after it.
        int w = Ui.width(text, Ui.Font.SMALL) + 12;
        Ui.rect(g, x, y, w, 13, 6.5F, 0x2B3B82F6);
        Ui.text(g, text, x + 6, y + 3, 0xFF93C5FD, Ui.Font.SMALL);
        return w;
    }

    /** Info card for a Heldix mod found in the mods folder. */
    private final class HeldixModCard implements Row
    {
        private final ModInfo mod;

        HeldixModCard(ModInfo mod)
        {
            this.mod = mod;
        }

        @Override public int height(int width)
        {
            return 46;
        }

        @Override public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY)
        {
            // The tone is always green, and there is no click override, so the card ignores clicks
            // through Row's default.
            int tone = 0xFF34D399;

            Ui.rect(g, x, y, w, 46, 10F, 0x0DFFFFFF);
            Ui.outline(g, x, y, w, 46, 10F, (tone & 0x00FFFFFF) | 0x44000000);

            Ui.rect(g, x + 10, y + 10, 26, 26, 8F, (tone & 0x00FFFFFF) | 0x33000000);
            Ui.icon(g, "modules", x + 16, y + 16, 14F, tone);

            String status = "Aktiv · Heldix-Mod";
            int statusW = Ui.width(status, Ui.Font.SMALL) + 14;
            int statusX = x + w - statusW - 10;
            Ui.rect(g, statusX, y + 9, statusW, 14, 7F, (tone & 0x00FFFFFF) | 0x2A000000);
            Ui.text(g, status, statusX + 7, y + 12, tone, Ui.Font.SMALL);

            int textX = x + 46;
            int room = statusX - textX - 8;
            int verWidth = Ui.width(this.mod.version(), Ui.Font.SMALL) + 6;
            int titleW = Math.min(Ui.width(this.mod.name(), Ui.Font.LABEL),
                Math.max(20, room - verWidth));
            Ui.text(g, Ui.ellipsize(this.mod.name(), titleW, Ui.Font.LABEL), textX, y + 11, 0xFFEEF2F8,
                Ui.Font.LABEL);
            Ui.text(g, Ui.ellipsize(this.mod.version(), Math.max(0, room - titleW - 6), Ui.Font.SMALL),
                textX + titleW + 6, y + 12, 0xFF667186, Ui.Font.SMALL);

            // The chip is always shown for these mods, and the detail line starts after it.
            int lineX = textX + HeldixMenuScreen.minecraftChip(g, "Greift in Minecraft ein", textX, y + 23)
                + 6;
            // The mod description is appended after a separator only when it is not blank.
            String line = "Heldix-Mod aus dem Ordner mods, nur zur Info"
                + (this.mod.description().isBlank() ? "" : " · " + this.mod.description());
            // The line may use the space up to 10 px from the card's right edge.
            String shown = Ui.ellipsize(line, Math.max(0, x + w - 10 - lineX), Ui.Font.SMALL);
            Ui.text(g, shown, lineX, y + 26, 0xFF9BA6B8, Ui.Font.SMALL);
            if (!shown.equals(line)
                && Ui.inside(mouseX, mouseY, lineX, y + 24, x + w - 10 - lineX, 12))
                Ui.requestTooltip(line, mouseX, mouseY);
        }
    }

    /* ===== layout rows ===== */

    private interface Row
    {
        /**
         * Height depends on the column width. The caller passes the same x, y, w to draw and click
         * so rows can recompute their geometry.
         */
        int height(int columnWidth);

        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

        /** Returns true if the row handled the click. */
        default boolean click(double mouseX, double mouseY, int x, int y, int w) { return false; }

        /**
         * A secondary click returns false unless a row overrides it.
         */
        default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) { return false; }

        /**
         * The vertical spacing the layout leaves below this row, 6 px unless overridden.
         */
        default int gapAfter() { return 6; }

        /** The bounds of the row matching the predicate, relative to (0|0). */
        default int[] find(Predicate<Row> match, int width) { return match.test(this) ? new int[]{0, 0, width, this.height(width)} : null; }
    }

    /**
     * Pairs one formatted text line with its ARGB colour.
     */
    private record StoreLine(FormattedCharSequence text, int color) {}
}
