/*
 * Shows the player's position in a HUD panel, either compact (an X Y Z line plus an optional line
 * for direction and biome) or as label/value rows, chosen by the "layout" option. place() collects
 * the data into one record. draw, onHover and onClick each call place() anew and stop early when
 * it returns null, which happens when there is no player and no preview. A left click puts the
 * block coordinates into the chat input; if shift is held or insertion fails, it copies them and
 * shows a notification instead.
 */
package dev.priderix.module.impl;

import dev.priderix.api.HudClick;
import dev.priderix.api.HudHover;
import dev.priderix.hud.HudInteraction;
import dev.priderix.hud.HudPointer;
import dev.priderix.hud.HudStyles;
import dev.priderix.hud.Notifications;
import dev.priderix.module.HudModule;
import dev.priderix.module.Setting;
import dev.priderix.ui.Draw;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Schwebt griffbereit am Bildrand: immer die eigenen Koordinaten,
 * optional Himmelsrichtung und Biom. Klick kopiert oder fügt ein.
 */
public class CoordinatesModule extends HudModule {
    private static final java.util.List<String> LAYOUTS = java.util.List.of("Kompakt", "Zeilen");
    /**
     * Indexed by the yaw sector computed in place(): entry 0 covers yaw around 0°, entry 2 around
     * 90° and entry 4 around ±180°.
     */
    private static final String[] EIGHT = {"S", "SW", "W", "NW", "N", "NO", "O", "SO"};

    public CoordinatesModule() {
        super("coordinates", "Koordinaten", "Position, Richtung, Biom", true, 4, 58);
    }

    /**
     * Snapshot for one call: x, y and z are the exact coordinates shown with decimals, block is
     * the integer position used for the click text, and yaw is wrapped to the -180..180 range.
     */
    private record Place(double x, double y, double z, BlockPos block,
                         String direction, String shortDirection, float yaw, String biome) {}

    /**
     * Returns null when there is no player outside the preview; in the preview a fixed sample
     * place fills the panel, so it can be laid out without a world.
     */
    private Place place(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) {
            if (!isPreviewing()) return null;
            return new Place(128.5, 64.0, -342.3, new BlockPos(128, 64, -343), "Nord (-Z)", "N", 180f,
                    "Ebene");
        }
        // Wrapping makes the tooltip show e.g. -90 rather than 270. The sector rounds yaw/45 and
        // floorMod folds negatives into 0..7: -100° rounds -2.22 to -2 and gives index 6, while
        // 170° and -170° round to 4 and -4 and both give index 4.
        float yaw = Mth.wrapDegrees(player.getYRot());
        // 8 Sektoren à 45°; 0° ist Süd.
        int sector = Math.floorMod(Math.round(yaw / 45f), 8);
        return new Place(player.getX(), player.getY(), player.getZ(), player.blockPosition(),
                direction(player), EIGHT[sector], yaw, biome(mc, player.blockPosition()));
    }

    /**
     * The decimal count comes from "decimals", clamped to 0..2 with 1 as fallback, so -342.3
     * prints as "-342.3" at 1 and "-342" at 0. String.format follows the default locale, so the
     * separator may be a comma.
     */
    private String format(double value) {
        int decimals = Math.clamp((int) option("decimals", 1.0), 0, 2);
        return String.format("%." + decimals + "f", value);
    }

    @Override
    protected long draw(GuiGraphicsExtractor g, Minecraft mc, int x, int y) {
        Place place = place(mc);
        if (place == null) return size(0, 0);

        boolean showDirection = option("direction", true);
        boolean showBiome = option("biome", true);

        int layout = (int) option("layout", 0.0);
        // Rows layout: the XYZ row always appears, and the direction and biome rows only when
        // their toggles are on.
        if (layout == 1) {
            java.util.List<String[]> rows = new java.util.ArrayList<>();
            rows.add(new String[]{"XYZ", format(place.x()) + "  " + format(place.y()) + "  "
                    + format(place.z())});
            if (showDirection) rows.add(new String[]{"Richtung", place.direction()});
            if (showBiome) rows.add(new String[]{"Biom", place.biome()});
            return drawLabelValues(g, mc.font, x, y, rows.toArray(new String[0][]));
        }

        // Kompakt: eine Zeile X Y Z, darunter Richtung und Biom.
        HudStyles.Resolved s = HudStyles.current();
        String[] labels = {"X", "Y", "Z"};
        String[] values = {format(place.x()), format(place.y()), format(place.z())};
        // Mirrors the drawing loop below: each group is bold label width + 3 + value width, with 7
        // px between groups but none after the last. With labels 6 wide and values 20 wide that is
        // 3 × 29 + 2 × 7 = 101.
        int line1Width = 0;
        for (int i = 0; i < 3; i++) {
            line1Width += HudStyles.width(labels[i], true) + 3 + HudStyles.width(values[i], false)
                    + (i < 2 ? 7 : 0);
        }
        java.util.List<String> second = new java.util.ArrayList<>();
        if (showDirection) second.add(place.direction());
        if (showBiome) second.add(place.biome());
        // The second line joins the enabled parts; with both toggles off it is empty, so it adds
        // no height and is not drawn.
        String line2 = String.join(" · ", second);
        int line2Width = HudStyles.width(line2, false);

        int content = Math.max(line1Width, line2Width);
        int width = stable(s.padLeft + content + s.padRight);
        // Height is top and bottom padding plus 8 px for the first line, and 11 more when a second
        // line exists, matching its draw offset of ty + 11.
        int height = s.padY * 2 + 8 + (line2.isEmpty() ? 0 : 11);
        background(g, x, y, width, height);

        // Each line is aligned on its own within the inner width, so the narrower line is offset
        // by alignOffset while the wider one fills it.
        int inner = width - s.padLeft - s.padRight;
        int tx = x + s.padLeft + alignOffset(inner, line1Width);
        int ty = y + s.padY;
        for (int i = 0; i < 3; i++) {
            HudStyles.text(g, labels[i], tx, ty, s.labelColor(), true);
            tx += HudStyles.width(labels[i], true) + 3;
            HudStyles.text(g, values[i], tx, ty, s.textColor(), false);
            tx += HudStyles.width(values[i], false) + 7;
        }
        if (!line2.isEmpty()) {
            int dim = Draw.lerp(s.textColor(), 0xFF8B95A7, 0.35f);
            HudStyles.text(g, line2, x + s.padLeft + alignOffset(inner, line2Width), ty + 11, dim, false);
        }
        return size(width, height);
    }

    @Override
    public void onHover(Minecraft mc, HudPointer pointer) {
        Place place = place(mc);
        if (place == null) return;
        // The last tooltip line matches onClick: with chat open a plain click inserts and shift
        // copies, otherwise a click copies.
        pointer.tooltip(
                "X " + format(place.x()) + " · Y " + format(place.y()) + " · Z " + format(place.z()),
                "Blickrichtung " + place.direction() + " · " + Math.round(place.yaw()) + "°",
                "Biom " + place.biome(),
                pointer.chatOpen() ? "Klick: in den Chat einfügen · Shift+Klick: kopieren"
                        : "Klick: kopieren");
        pointer.cursor(HudHover.Cursor.HAND);
    }

    @Override
    public boolean onClick(Minecraft mc, HudPointer pointer) {
        // Only the left button is handled; other buttons, and the case without a place, return
        // false.
        if (pointer.button() != HudClick.LEFT) return false;
        Place place = place(mc);
        if (place == null) return false;
        // The text uses the block position, so it holds whole numbers: the preview's z of -342.3
        // becomes -343.
        String text = place.block().getX() + " " + place.block().getY() + " " + place.block().getZ();
        // Without shift, chat insertion is tried first; if insertIntoChat returns false, or shift
        // is held, the text is copied and a notification confirms it.
        if (!pointer.shift() && pointer.insertIntoChat(text)) {
            HudInteraction.action("coordinates:chat");
            return true;
        }
        pointer.copyToClipboard(text);
        HudInteraction.action("coordinates:copy");
        Notifications.show("coordinates", "Koordinaten kopiert", text, null);
        return true;
    }

    @Override
    public java.util.List<Setting> styleOptions() {
        java.util.List<Setting> options = super.styleOptions();
        options.add(choice("layout", "Darstellung", "", LAYOUTS, 0));
        options.add(toggle("direction", "Richtung", "", true));
        options.add(toggle("biome", "Biom", "", true));
        return options;
    }

    @Override
    public java.util.List<Setting> settings() {
        java.util.List<Setting> settings = super.settings();
        // Inserted at indices 0 to 3, so these four come first and in this order; their defaults
        // match the fallbacks passed to option() in draw and format.
        settings.add(0, choice("layout", "Darstellung", "Kompakt in zwei Zeilen oder als Liste", LAYOUTS, 0));
        settings.add(1, choice("decimals", "Nachkommastellen",
                "Genauigkeit der Position", java.util.List.of("0", "1", "2"), 1));
        settings.add(2, toggle("direction", "Richtung", "Himmelsrichtung anzeigen", true));
        settings.add(3, toggle("biome", "Biom", "Aktuelles Biom anzeigen", true));
        return settings;
    }

    private static String direction(LocalPlayer player) {
        // Four cases get a German name with axis and sign; any other value falls back to the
        // direction's own name.
        return switch (player.getDirection()) {
            case NORTH -> "Nord (-Z)";
            case SOUTH -> "Süd (+Z)";
            case EAST -> "Ost (+X)";
            case WEST -> "West (-X)";
            default -> player.getDirection().getName();
        };
    }

    /** Übersetzter Biom-Name; ohne Übersetzung der Pfad mit Leerzeichen statt Unterstrichen. */
    private static String biome(Minecraft mc, BlockPos pos) {
        if (mc.level == null) return "–";
        // Yields "–" when there is no level or the biome holder has no key; otherwise the key's
        // namespace and path form the translation key biome.<namespace>.<path>.
        return mc.level.getBiome(pos).unwrapKey().map(key -> {
            Identifier id = key.identifier();
            String translationKey = "biome." + id.getNamespace() + "." + id.getPath();
            String name = Component.translatable(translationKey).getString();
            // Fehlt die Übersetzung, gibt Component den Schlüssel selbst zurück.
            return name.equals(translationKey) ? id.getPath().replace('_', ' ') : name;
        }).orElse("–");
    }

    /**
     * Reads the same option and fallback as draw: 0 means compact and 1 means rows.
     */
    public int layout() { return (int) option("layout", 0.0); }
}
