/*
 * Builds the cape and cosmetic panels of the menu as stacked rows: each row reports its height for
 * a width, draws itself at an origin and may consume clicks. The cape grid sets out its tiles in
 * three to eight columns and, while drawing, writes the tile under the pointer into capeHover. A
 * click on a tile either equips it or sets capeMessage with the reason it is gated. The two
 * showcases draw an animated avatar and a text column. They preview capeHoverShown or
 * cosmeticHoverShown when it is not NO_HOVER, and otherwise the equipped choice. Both take their
 * animation time from capeStart.
 */
package dev.priderix.screen;

import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

/**
 * The rows share the hover, message and dress fields below, so a grid and a showcase drawn in the
 * same frame see the same state.
 */
public class HeldixMenuScreen extends ShellScreen {

    /** One vertically-stacked, self-laying-out panel. */
    private interface Row {
        /** Height of the row when drawn across {@code width}. */
        int height(int width);

        /** Draws the row with its top-left corner at ({@code x}, {@code y}). */
        void draw(GuiGraphicsExtractor g, int x, int y, int width, int mx, int my);

        /** A click inside the row; return {@code true} if consumed. */
        default boolean click(double mx, double my, int x, int y, int width) {
            return false;
        }

        /** A right click inside the row; return {@code true} if consumed. */
        default boolean secondaryClick(double mx, double my, int x, int y, int width) {
            return false;
        }

        /** Extra space below the row inside its card. */
        default int gapAfter() {
            return 6;
        }

        /** Search: the bounds of a widget matching {@code match}, laid out within this {@code width}. */
        default int[] find(Predicate<Row> match, int width) {
            // A matching row reports bounds relative to its own origin: for example {0, 0, width,
            // height(width)}. Null means no match, so callers must check for null before using the
            // array.
            return match.test(this) ? new int[] {0, 0, width, height(width)} : null;
        }
    }

    // Stand-ins for "nothing hovered" and "no cape equipped", so null stays a valid "equip none".
    private static final Object NO_HOVER = new Object();
    /**
     * NO_CAPE is the grid entry for the empty tile; NO_HOVER means no tile at all, so the two must
     * stay distinct objects.
     */
    private static final Object NO_CAPE = new Object();
    /** What the cape grid says the pointer covers right now. */
    private Object capeHover = NO_HOVER;
    /** What the cape showcase previews. */
    private Object capeHoverShown = NO_HOVER;
    /**
     * Taken when the screen is created; both showcases subtract it from the current nanoTime and
     * divide by 1e9 to get seconds of animation.
     */
    private final long capeStart = System.nanoTime();
    /** A locked or team-only tile was clicked: say why instead of silently equipping it. */
    private String capeMessage;
    /**
     * Each gated click sets this to false and records the time in capeMessageAt alongside the
     * text.
     */
    private boolean capeMessageOk;
    private long capeMessageAt;
    /** What the cosmetic showcase previews. */
    private Object cosmeticHoverShown = NO_HOVER;
    /**
     * One reusable outfit that CosmeticShowcase rewrites before every draw instead of allocating a
     * new one per frame.
     */
    private final dev.priderix.cosmetic.Cosmetics.Dress cosmeticDress =
            new dev.priderix.cosmetic.Cosmetics.Dress();

    /** The player avatar and the panel listing every capability of what you wear. */
    private final class CapeShowcase implements Row {
        private static final int H = 124;

        @Override
        public int height(int width) {
            return H;
        }

        @Override
        public int gapAfter() {
            return 10;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int width, int mx, int my) {
            // Read fresh each frame, so an equip made by a click shows on the next draw without
            // extra wiring.
            dev.priderix.cosmetic.Capes.Cape selected =
                    dev.priderix.cosmetic.Capes.selected();
            // A hovered tile wins over the equipped cape. Hovering the empty "no cape"
            // tile is a choice to preview a plain avatar, not to keep this cape.
            Object shown =
                    capeHoverShown != NO_HOVER
                            ? capeHoverShown
                            : selected == null ? NO_CAPE : selected;
            dev.priderix.cosmetic.Capes.Cape cape =
                    shown instanceof dev.priderix.cosmetic.Capes.Cape c ? c : null;
            // Hovering the empty tile while a cape is worn gives cape null and selected non-null,
            // so this is a preview. With no cape worn, the same hover compares null with null and
            // is not a preview.
            boolean preview = capeHoverShown != NO_HOVER && cape != selected;

            // The avatar panel takes a third of the row, kept between 84 and 128: width 300 gives
            // 100, width 450 gives 150 and is cut to 128.
            int pw = Math.clamp(width / 3, 84, 128);
            Ui.rect(g, x, y, pw, H, 12f, 318767103);
            Ui.outline(g, x, y, pw, H, 12f, 385875967);
            Ui.rect(g, x + pw / 2f - 24, y + H - 17, 48, 7, 3.5f, 805306368);

            dev.priderix.cosmetic.Capes.drawPlayer(
                    g,
                    Shell.skin(minecraft).get(),
                    cape,
                    x + 4,
                    y + 6,
                    x + pw - 4,
                    y + H - 8,
                    (System.nanoTime() - capeStart) / 1_000_000_000f);

            // The text column starts 14 px right of the panel and takes the rest of the row width.
            int tx = x + pw + 14;
            int tw = width - pw - 14;
            // The eyebrow says what the avatar shows, so a preview can never be
            // mistaken for the choice that is actually equipped.
            Ui.text(
                    g,
                    preview ? "VORSCHAU" : "DEIN CAPE",
                    tx,
                    y + 6,
                    preview ? -7092739 : -10063482,
                    Ui.Font.SMALL);
            String name = cape != null ? cape.name() : "Kein Cape";
            Ui.text(g, Ui.ellipsize(name, tw, Ui.Font.TITLE), tx, y + 25, -1117448, Ui.Font.TITLE);
            // A named nothing says what it stands for instead of dangling bare.
            String description = cape != null
                    ? cape.description()
                    : "Ohne Heldix-Cape. Ein Cape deines Minecraft-Kontos bleibt sichtbar.";
            int ly = y + 45;
            List<FormattedCharSequence> lines = Ui.wrap(description, tw, Ui.Font.BODY);
            // At most three wrapped lines, 11 px apart from y+45, so the text ends near y+78 and
            // clears the pill row at H-20.
            for (int i = 0; i < Math.min(3, lines.size()); i++) {
                g.text(minecraft.font, lines.get(i), tx, ly, -6576456, false);
                ly += 11;
            }
            // The hint sits 3 px below the last drawn description line, so it follows however many
            // lines were drawn.
            if (preview) {
                Ui.text(g, "Klicken zum Ausw\u00e4hlen", tx, ly + 3, -10063482, Ui.Font.SMALL);
            }

            // Every gate a cape passes through, laid out as one row of pills.
            int px = tx;
            int py = y + H - 20;
            dev.priderix.config.HeldixConfig.Data config =
                    dev.priderix.config.HeldixConfig.get();
            List<String[]> pills = new ArrayList<>();
            // A custom cape is never reported as shared, even when online with social visibility
            // on.
            boolean shared =
                    cape != null
                            && !cape.custom()
                            && dev.priderix.social.Social.online()
                            && config.socialVisible;
            // The visibility pill is always added, even with no cape, so at least one pill is
            // listed.
            pills.add(new String[] {"eye", shared ? "Andere Heldix-Spieler sehen es" : "Nur für dich sichtbar"});
            if (cape != null && cape.glows() && config.capeGlow) {
                pills.add(new String[] {"sparkles", "Leuchtet im Dunkeln"});
            }
            if (cape != null && cape.animated() && config.capeAnimation) {
                pills.add(new String[] {"play", "Animiert"});
            }
            if (cape != null && config.capeElytra) {
                pills.add(new String[] {"check", "Auch auf der Elytra"});
            }
            // Pills are placed left to right, 6 px apart. The loop stops at the first pill that
            // would cross the row's right edge, so later and shorter pills are not tried.
            for (String[] p : pills) {
                // This must match the width pill() computes, or the fit test and the drawn pill
                // would disagree.
                int pillW = Ui.width(p[1], Ui.Font.SMALL) + 24;
                if (px + pillW > x + width) {
                    break;
                }
                px += pill(g, px, py, p[0], p[1]) + 6;
            }
        }

        /**
         * Draws a 16 px high rounded pill with the icon at +6 and the text at +17. It returns the
         * pill's width so the caller can advance its x.
         */
        private int pill(GuiGraphicsExtractor g, int x, int y, String icon, String text) {
            int pw = Ui.width(text, Ui.Font.SMALL) + 24;
            Ui.rect(g, x, y, pw, 16, 8, 234881023);
            Ui.outline(g, x, y, pw, 16, 8, 385875967);
            Ui.icon(g, icon, x + 6, y + 4, 8, -6576456);
            Ui.text(g, text, x + 17, y + 5, -6576456, Ui.Font.SMALL);
            return pw;
        }
    }

    private final class CapeGrid implements Row {
        private static final int MIN_W = 58;

        private static final int TILE = 84;
        private final List<Object> capes;

        CapeGrid(List<Object> capes) {
            this.capes = capes;
        }

        /**
         * For example, width 300 gives 308 / 66 = 4 columns, and width 120 gives 1, which is
         * raised to 3.
         */
        private int columns(int width) {
            // As many columns as fit at the minimum tile width, between 3 and 8.
            return Math.clamp((width + 8) / (MIN_W + 8), 3, 8);
        }

        /** {x, y, width} of the tile at {@code index}. */
        int[] cell(int index, int x, int y, int width) {
            int c = columns(width);
            // Tile width is the row width minus the 8 px gaps, split evenly: with 4 columns across
            // 300, (300 - 24) / 4 = 69.
            int cw = (width - 8 * (c - 1)) / c;
            // Index 5 with 4 columns lands at column 1, row 1, which is x + 77 and y + 92 when
            // tiles are 69 wide.
            return new int[] {x + (index % c) * (cw + 8), y + (index / c) * (TILE + 8), cw};
        }

        @Override
        public int height(int width) {
            int c = columns(width);
            // Rows are rounded up, and the trailing 8 px gap is dropped: 10 capes in 4 columns
            // make 3 rows, 3 * 92 - 8 = 268.
            return ((capes.size() + c - 1) / c) * (TILE + 8) - 8;
        }

        private boolean isSelected(Object entry, dev.priderix.cosmetic.Capes.Cape selected) {
            // The empty tile counts as selected only when nothing is equipped; any other entry is
            // compared by identity with the equipped cape.
            return entry == NO_CAPE ? selected == null : entry == selected;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int width, int mx, int my) {
            dev.priderix.cosmetic.Capes.Cape selected =
                    dev.priderix.cosmetic.Capes.selected();
            for (int i = 0; i < capes.size(); i++) {
                Object entry = capes.get(i);
                int[] cell = cell(i, x, y, width);
                int cx = cell[0], cy = cell[1], cw = cell[2];
                boolean on = isSelected(entry, selected);
                // The hover test uses the same cell bounds as click(), so a highlighted tile is
                // the one a click would hit.
                boolean hover = Ui.inside(mx, my, cx, cy, cw, TILE);
                // t and hv are the values animate returns for the selected and hovered targets.
                // They blend the colours, lift the image and fade the check badge. The hover key
                // adds the entry's identity hash so it cannot clash with the key used for the
                // selected state.
                float t = animate(entry, on ? 1 : 0);
                float hv = animate("cape-hover#" + System.identityHashCode(entry), hover ? 1 : 0);
                if (hover) {
                    // Only written while drawing, so the reported hover reflects the last drawn
                    // frame. It is not cleared here when the pointer leaves every tile.
                    capeHover = entry; // reports onto the showcase
                }
                Ui.rect(
                        g,
                        cx,
                        cy,
                        cw,
                        TILE,
                        10f,
                        Ui.lerp(Ui.lerp(0x0DFFFFFF, 0x18FFFFFF, hv), 0x2B3B82F6, t));
                Ui.outline(
                        g,
                        cx,
                        cy,
                        cw,
                        TILE,
                        10f,
                        Ui.lerp(0x16FFFFFF, 0x993B82F6, t));

                float ih = 46;
                // With a height of 46 this gives a width of 28.75, centred in the tile and raised
                // up to 1.5 px on hover.
                float iw = ih * 10f / 16f; // real front proportions
                float ix = cx + (cw - iw) / 2;
                float iy = cy + 9 - hv * 1.5f;
                String name;
                if (entry instanceof dev.priderix.cosmetic.Capes.Cape cape) {
                    Ui.shadow(g, ix, iy, iw, ih, 0.35f);
                    dev.priderix.cosmetic.Capes.drawFront(g, cape, ix, iy, iw, ih, 1);
                    Ui.outline(g, ix, iy, iw, ih, 0, 0x33000000);
                    name = cape.name();
                    // Custom capes show their description as a tooltip.
                    if (hover && cape.custom()) {
                        Ui.requestTooltip(cape.description(), mx, my);
                    }
                    // Only one corner badge is drawn: team-only comes first, then invitation
                    // unlocks, then glow. A glowing team cape therefore shows the lock or shield
                    // and not the sparkles.
                    if (cape.teamOnly()) {
                        // Locked for anyone outside the team.
                        boolean locked = !dev.priderix.cosmetic.Cosmetics.team();
                        Ui.circle(g, cx + 10, cy + 10, 6, 0x66000000);
                        Ui.icon(
                                g,
                                locked ? "lock" : "shield",
                                cx + 5,
                                cy + 5,
                                10,
                                locked ? 0xFFFBBF24 : 0xFFFDE68A);
                        if (hover) {
                            Ui.requestTooltip(
                                    locked
                                            ? "Nur für das PrideRix-Team"
                                            : "Nur fürs Team \u2013 du darfst es tragen",
                                    mx,
                                    my);
                        }
                    } else if (cape.unlockOnly()) {
                        // Earned through invitations.
                        boolean locked = cape.lockReason() != null;
                        Ui.circle(g, cx + 10, cy + 10, 6, 0x66000000);
                        Ui.icon(
                                g,
                                locked ? "lock" : "star",
                                cx + 5,
                                cy + 5,
                                10,
                                locked ? 0xFFFBBF24 : 0xFFFDE68A);
                        if (hover) {
                            Ui.requestTooltip(
                                    locked
                                            ? "Belohnung für Einladungen \u2013 lade Freunde ein (Freunde \u2192 Freunde einladen)"
                                            : "Belohnung für Einladungen \u2013 freigeschaltet",
                                    mx,
                                    my);
                        }
                    } else if (cape.glows() && dev.priderix.config.HeldixConfig.get().capeGlow) {
                        Ui.circle(g, cx + 10, cy + 10, 6, 0x66000000);
                        Ui.icon(g, "sparkles", cx + 5, cy + 5, 10, 0xFFFDE68A);
                    }
                } else {
                    Ui.outline(g, ix, iy, iw, ih, 4, 0x2AFFFFFF);
                    Ui.icon(
                            g,
                            "close",
                            ix + iw / 2 - 6,
                            iy + ih / 2 - 6,
                            12,
                            -10063482);
                    // The empty tile draws an outline with a close icon in place of a cape front.
                    name = "Ohne";
                }
                Ui.textCentered(
                        g,
                        Ui.ellipsize(name, cw - 8, Ui.Font.SMALL),
                        cx + cw / 2,
                        cy + TILE - 18,
                        on ? -1117448 : -6576456,
                        Ui.Font.SMALL);

                // The badge fades with t and is skipped once t is below 0.01, so a deselected tile
                // loses its check gradually.
                if (t > 0.01f) {
                    Ui.circle(g, cx + cw - 10, cy + 10, 6, Ui.withAlpha(0xFF3B82F6, t));
                    Ui.icon(g, "check", cx + cw - 14, cy + 6, 8, Ui.withAlpha(0xFFFFFFFF, t));
                }
            }
        }

        @Override
        public boolean click(double mx, double my, int x, int y, int width) {
            // The first tile containing the point wins and the method returns at once; a point in
            // a gap or below the grid falls through to false.
            for (int i = 0; i < capes.size(); i++) {
                int[] cell = cell(i, x, y, width);
                if (Ui.inside(mx, my, cell[0], cell[1], cell[2], TILE)) {
                    // Runs for every hit tile, gated or not, before any of the checks below.
                    HeldixMenuScreen.this.click();
                    Object entry = capes.get(i);
                    // Gated capes say why and never equip.
                    if (entry instanceof dev.priderix.cosmetic.Capes.Cape gate
                            && gate.teamOnly()
                            && !dev.priderix.cosmetic.Cosmetics.team()) {
                        capeMessage =
                                "\u201e" + gate.name() + "\u201c gibt es nur für das PrideRix-Team.";
                        capeMessageOk = false;
                        capeMessageAt = System.currentTimeMillis();
                        return true;
                    }
                    if (entry instanceof dev.priderix.cosmetic.Capes.Cape gate
                            && gate.lockReason() != null) {
                        capeMessage = unlockText(gate.name());
                        capeMessageOk = false;
                        capeMessageAt = System.currentTimeMillis();
                        return true;
                    }
                    // The empty tile maps to null here, which equips no cape.
                    dev.priderix.cosmetic.Capes.select(
                            entry instanceof dev.priderix.cosmetic.Capes.Cape cape ? cape : null);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The 3D mirror of the cape showcase for the cosmetics pages: the player avatar
     * wearing the hovered item (else the one you chose), and what that item means.
     */
    private final class CosmeticShowcase implements Row {
        private static final int H = 150;

        private final String slot;

        CosmeticShowcase(String slot) {
            this.slot = slot;
        }

        @Override
        public int height(int width) {
            return H;
        }

        @Override
        public int gapAfter() {
            return 10;
        }

        @Override
        public void draw(GuiGraphicsExtractor g, int x, int y, int width, int mx, int my) {
            String chosen = dev.priderix.cosmetic.Cosmetics.mine(slot);
            dev.priderix.cosmetic.CosmeticCatalog.Item selected =
                    dev.priderix.cosmetic.CosmeticCatalog.item(chosen, slot);
            boolean hovering = cosmeticHoverShown != NO_HOVER;
            // Any hovered value that is not a catalog item, such as an empty tile, becomes null,
            // which shows the avatar without this slot.
            dev.priderix.cosmetic.CosmeticCatalog.Item item =
                    hovering
                            ? cosmeticHoverShown
                                    instanceof dev.priderix.cosmetic.CosmeticCatalog.Item hovered
                                            ? hovered
                                            : null
                            : selected;
            // Hovering another item previews it; hovering the current one keeps it.
            boolean preview = hovering && item != selected;
            // Dress the avatar in your own cosmetics with this slot swapped for the shown item.
            cosmeticDress.copyOwn();
            // This runs after copyOwn on every frame, so the shown item is set on top of the
            // copied outfit and a previous preview never lingers.
            cosmeticDress.set(slot, item == null ? null : item.id());

            // Two fifths of the row, kept between 104 and 150, or 190 for companions: width 300
            // gives 120, and width 500 gives 200, cut to 150 or 190.
            int pw = Math.clamp(width * 2 / 5, 104, slot.equals("companion") ? 190 : 150);
            Ui.rect(g, x, y, pw, H, 12f, 318767103);
            Ui.outline(g, x, y, pw, H, 12f, 385875967);
            Ui.rect(g, x + pw / 2f - 26, y + H - 17, 52, 7, 3.5f, 805306368);

            float seconds = (System.nanoTime() - capeStart) / 1_000_000_000f;

            // Each slot turns its avatar its own way.
            float bodyRot =
                    switch (slot) {
                        // A steady spin of 24 degrees per second from 180: at 5 seconds the body
                        // is at 300 degrees.
                        case "aura" -> 180f + (seconds * 24) % 360f;
                        // Swings 38 degrees either side of 0. The other slots sway around 215 or
                        // 208.
                        case "back" -> (float) Math.sin(seconds * 0.6) * 38f;
                        case "companion" -> 215f + (float) Math.sin(seconds * 0.5) * 15f;
                        default -> 208f + (float) Math.sin(seconds * 0.6) * 30f;
                    };
            // Companion zooms out the most (0.72) and head uses 0.92; the same three-way split
            // picks the focus value below.
            float zoom = slot.equals("companion") ? 0.72f : slot.equals("head") ? 0.92f : 0.9f;
            float focus = slot.equals("companion") ? 1.2f : slot.equals("head") ? 1.05f : -1f;
            dev.priderix.cosmetic.Capes.drawFigure(
                    g,
                    Shell.skin(minecraft).get(),
                    dev.priderix.cosmetic.Capes.own(),
                    cosmeticDress,
                    x + 4,
                    y + 6,
                    x + pw - 4,
                    y + H - 8,
                    seconds,
                    bodyRot,
                    zoom,
                    focus);

            int tx = x + pw + 14;
            int tw = width - pw - 14;
            Ui.text(
                    g,
                    preview ? "VORSCHAU" : "DU TRÄGST",
                    tx,
                    y + 6,
                    preview ? -7092739 : -10063482,
                    Ui.Font.SMALL);
            // Hovering the empty tile says wearing nothing; otherwise nothing is chosen.
            String name =
                    item != null
                            ? item.name()
                            : hovering ? "Ohne" : "Nichts gewählt";
            Ui.text(g, Ui.ellipsize(name, tw, Ui.Font.TITLE), tx, y + 25, -1117448, Ui.Font.TITLE);

            // An item with an empty description falls back to the slot's name, so the text column
            // is never blank.
            String description =
                    item != null
                            ? (item.description().isEmpty()
                                    ? dev.priderix.cosmetic.Cosmetics.slotName(slot)
                                    : item.description())
                            : "In \u201e" + dev.priderix.cosmetic.Cosmetics.slotName(slot) + "\u201c trägst du nichts.";
            int ly = y + 45;
            List<FormattedCharSequence> lines = Ui.wrap(description, tw, Ui.Font.BODY);
            // Up to four lines here, one more than the cape showcase, since this panel is 26 px
            // taller.
            for (int i = 0; i < Math.min(4, lines.size()); i++) {
                g.text(minecraft.font, lines.get(i), tx, ly, -6576456, false);
                ly += 11;
            }
            // The lock check runs only for previews, so an item already worn never shows a lock
            // line.
            if (preview) {
                // A locked item says why instead of offering the click.
                String lock = dev.priderix.cosmetic.Cosmetics.lockReason(item);
                Ui.text(
                        g,
                        lock != null ? lock : "Klicken zum Anlegen",
                        tx,
                        ly + 3,
                        lock != null ? -278748 : -10063482,
                        Ui.Font.SMALL);
            }

            // Pills: who sees the item, then its flags.
            int px = tx;
            int py = y + H - 20;
            dev.priderix.config.HeldixConfig.Data config =
                    dev.priderix.config.HeldixConfig.get();
            List<String[]> pills = new ArrayList<>();
            // Unlike the cape version, this does not depend on the item, because catalog items
            // have no custom flag.
            boolean shared = dev.priderix.social.Social.online() && config.socialVisible;
            // With no item, the list stays empty and no pills are drawn.
            if (item != null) {
                pills.add(
                        new String[] {
                            "eye",
                            shared ? "Andere Heldix-Spieler sehen es" : "Nur für dich sichtbar"
                        });
                if (item.teamOnly()) {
                    pills.add(new String[] {"lock", "Nur fürs Team"});
                }
                if (item.unlockOnly()) {
                    pills.add(
                            new String[] {
                                dev.priderix.cosmetic.Cosmetics.unlocked(item.id()) ? "star" : "lock",
                                "Belohnung"
                            });
                }
                // An item counts as glowing when its manifest declares a glow, whatever the glow
                // setting in the config.
                if (item.manifest().glow() != null) {
                    pills.add(new String[] {"sparkles", "Leuchtet"});
                }
                if (item.animated()) {
                    pills.add(new String[] {"play", "Animiert"});
                }
            }
            for (String[] p : pills) {
                int pillW = Ui.width(p[1], Ui.Font.SMALL) + 24;
                // This uses the same fit rule as the cape pills: stop at the first pill that would
                // pass the right edge.
                if (px + pillW > x + width) {
                    break;
                }
                Ui.rect(g, px, py, pillW, 16, 8, 234881023);
                Ui.outline(g, px, py, pillW, 16, 8, 385875967);
                Ui.icon(g, p[0], px + 6, py + 4, 8, -6576456);
                Ui.text(g, p[1], px + 17, py + 5, -6576456, Ui.Font.SMALL);
                // Pills are drawn inline with the same geometry as CapeShowcase.pill; here the x
                // advances by the width plus the 6 px gap.
                px += pillW + 6;
            }
        }
    }
}
