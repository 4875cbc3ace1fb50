package dev.priderix.share;

import com.mojang.blaze3d.platform.NativeImage;

import dev.priderix.PrideRix;
import dev.priderix.social.Social;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;

/**
 * Kennzeichnet eine geteilte Welt in der Serverliste: Motd und Symbol tragen die
 * PrideRix-Marke. Das Symbol zeigt das Welt-Vorschaubild mit dem Logo in der
 * Ecke, ohne Vorschaubild das reine Logo auf einer dunklen Fläche. Der
 * Originalzustand wird mitgegeben und mit restore zurückgesetzt.
 */
public final class ShareBranding {
    private static final int SIZE = 64;
    private static final int BACKGROUND = 0xFF0F1420;
    /** Markenblau: der Rand der kleinen Logo-Karte am Welt-Symbol. */
    private static final int ACCENT = 0xFF3B82F6;

    /** Originalzustand, der nach dem Teilen zurückkommt. */
    public record Original(String motd, ServerStatus.Favicon icon, boolean iconChanged) {}

    private ShareBranding() {}

    /**
     * Der Motd: erste Zeile Weltname und Gastgeber, zweite Zeile die Marke und,
     * falls vorhanden, die Internetadresse. Lange Weltnamen werden gekürzt.
     * Legacy-Farbcodes.
     */
    public static String motd(String world, String host, String site) {
        String name = world == null || world.isBlank() ? "Welt" : world.strip();
        // Keeps at most 22 characters: a 30-character name becomes its first 21 characters plus
        // "…", or fewer if whitespace is stripped at the cut.
        if (name.length() > 22) name = name.substring(0, 21).strip() + "…";
        String line1 = "§f" + name + " §8· §7von §f" + host;
        String line2 = "§3Geteilt mit §bPrideRix" + (site != null && !site.isBlank() ? " §8· §7" + site : "");
        return line1 + "\n" + line2;
    }

    /** Die Internetadresse für die zweite Motd-Zeile, ohne das Protokoll. */
    static String site() {
        String url = Social.websiteUrl();
        return url == null ? null : url.replaceFirst("^https?://", "");
    }

    /**
     * Setzt Motd und Symbol für die geteilte Welt und gibt den Originalzustand
     * zurück. Das Symbol wird aus dem Vorschaubild der Welt erzeugt; scheitert
     * das, bleibt der Motd trotzdem gesetzt.
     */
    public static Original apply(IntegratedServer server, String host) {
        String motd = server.getMotd();
        String world = server.getWorldData().getLevelName();
        // The motd is set before the icon attempt, so it stays changed even when the icon fails.
        server.setMotd(motd(world, host, site()));
        ServerStatus.Favicon icon = null;
        boolean iconChanged = false;
        try {
            Field field = iconField();
            // The current icon is read before anything is written, so restore can put it back.
            icon = (ServerStatus.Favicon) field.get(server);
            byte[] png = favicon(server.getWorldScreenshotFile());
            if (png != null) {
                field.set(server, new ServerStatus.Favicon(png));
                // Only set once the field has actually been written. restore touches the field
                // only in that case.
                iconChanged = true;
            }
        } catch (Exception | LinkageError e) {
            // Das Symbol ist optional; ohne es bleibt nur der Motd geändert.
            PrideRix.LOGGER.debug("Welt teilen: Symbol in der Serverliste bleibt das der Welt ({})", e.toString());
        }
        // Runs even when the icon failed, because the motd has changed either way.
        server.invalidateStatus();
        return new Original(motd, icon, iconChanged);
    }

    /** Setzt den Originalzustand zurück. */
    public static void restore(IntegratedServer server, Original original) {
        if (original == null) return;
        // A null original motd is never written back.
        if (original.motd() != null) server.setMotd(original.motd());
        if (original.iconChanged()) {
            try {
                iconField().set(server, original.icon());
            } catch (Exception | LinkageError e) {
                PrideRix.LOGGER.debug("Welt teilen: Symbol nicht zurückgesetzt ({})", e.toString());
            }
        }
        server.invalidateStatus();
    }

    /** Das zwischengespeicherte Status-Symbol des Servers. */
    private static Field iconField() throws NoSuchFieldException {
        // The field is found by name. If it is absent, NoSuchFieldException reaches the callers,
        // which leave the icon as it is.
        Field field = MinecraftServer.class.getDeclaredField("statusIcon");
        field.setAccessible(true);
        return field;
    }

    /**
     * Das Symbol als PNG, 64x64. Mit Vorschaubild füllt dieses das Bild und das
     * Logo sitzt auf einer kleinen Karte mit blauem Rand in der Ecke; ohne
     * Vorschaubild das Logo auf einer dunklen, abgerundeten Fläche.
     * Null, wenn das Logo nicht lesbar ist oder etwas scheitert.
     */
    public static byte[] favicon(Optional<Path> worldIcon) {
        try (NativeImage logo = logo()) {
            // Without a readable logo there is no icon at all, even if a world preview exists.
            if (logo == null) return null;
            NativeImage world = null;
            if (worldIcon.isPresent() && Files.isRegularFile(worldIcon.get())) {
                // Ein unlesbares Vorschaubild führt zum Symbol ohne Vorschau.
                try (InputStream in = Files.newInputStream(worldIcon.get())) {
                    world = NativeImage.read(in);
                } catch (Exception e) {
                    world = null;
                }
            }
            try (NativeImage out = new NativeImage(SIZE, SIZE, true)) {
                // A preview with zero width or height is treated like having no preview.
                if (world != null && world.getWidth() > 0 && world.getHeight() > 0) {
                    // Vorschau randlos, darauf die Logo-Karte in der Ecke.
                    drawScaled(out, world, 0, 0, SIZE, false);
                    // The 26 px card at offset 36 ends at 62, leaving 2 px to the edge. The 18 px
                    // logo inset by 4 leaves 4 px on each side of the card.
                    int cardSize = 26, cardOffset = 36;
                    roundRect(out, cardOffset, cardOffset, cardSize, cardSize, 7, 0xF20F1420);
                    roundOutline(out, cardOffset, cardOffset, cardSize, cardSize, 7, ACCENT);
                    drawScaled(out, logo, cardOffset + 4, cardOffset + 4, 18, true);
                } else {
                    roundRect(out, 0, 0, SIZE, SIZE, 10, BACKGROUND);
                    // 12 + 40 + 12 = 64, so the logo sits centred.
                    drawScaled(out, logo, 12, 12, 40, true);
                }
                if (world != null) world.close();
                // Die PNG-Bytes entstehen über eine temporäre Datei.
                Path temp = Files.createTempFile("heldix-welt-symbol", ".png");
                try {
                    out.writeToFile(temp);
                    return Files.readAllBytes(temp);
                } finally {
                    // The temporary file is removed even when writing or reading it fails.
                    Files.deleteIfExists(temp);
                }
            }
        } catch (Exception e) {
            PrideRix.LOGGER.debug("Welt teilen: Symbol nicht erzeugt ({})", e.toString());
            return null;
        }
    }

    /** Das Logo aus dem Modjar lesen. */
    private static NativeImage logo() {
        try (InputStream in = ShareBranding.class.getResourceAsStream("/assets/priderix/icon.png")) {
            return in == null ? null : NativeImage.read(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Zeichnet src bilinear skaliert als Quadrat der Kantenlänge size an (x, y). */
    private static void drawScaled(NativeImage out, NativeImage src, int x, int y, int size, boolean blend) {
        int sw = src.getWidth(), sh = src.getHeight();
        for (int dy = 0; dy < size; dy++) {
            for (int dx = 0; dx < size; dx++) {
                // Mittelpunkt (nicht Ecke) des Zielpixels auf die Quelle abbilden,
                // sonst ist das Bild um ein halbes Pixel versetzt.
                float sx = (dx + 0.5f) * sw / size - 0.5f;
                float sy = (dy + 0.5f) * sh / size - 0.5f;
                int color = sample(src, sx, sy);
                int px = x + dx, py = y + dy;
                if (px < 0 || py < 0 || px >= out.getWidth() || py >= out.getHeight()) continue;
                // Without blending, the alpha is forced to opaque so the preview covers the
                // background completely.
                out.setPixel(px, py, blend ? over(out.getPixel(px, py), color) : color | 0xFF000000);
            }
        }
    }

    /** Bilineares Mittel der vier nächsten Quellpixel an der Stelle (x, y). */
    private static int sample(NativeImage src, float x, float y) {
        // Coordinates left of the first pixel occur when upscaling: 32 to 64 gives -0.25 at dx =
        // 0. These clamp to the edge pixel, and fx clamps to 0.
        int x0 = Math.clamp((int) Math.floor(x), 0, src.getWidth() - 1);
        int y0 = Math.clamp((int) Math.floor(y), 0, src.getHeight() - 1);
        int x1 = Math.min(x0 + 1, src.getWidth() - 1), y1 = Math.min(y0 + 1, src.getHeight() - 1);
        float fx = Math.clamp(x - x0, 0f, 1f), fy = Math.clamp(y - y0, 0f, 1f);
        int c00 = src.getPixel(x0, y0), c10 = src.getPixel(x1, y0);
        int c01 = src.getPixel(x0, y1), c11 = src.getPixel(x1, y1);
        int result = 0;
        // Shifts 0, 8, 16 and 24 cover every byte, alpha included. Channels are interpolated
        // independently, not premultiplied.
        for (int shift = 0; shift <= 24; shift += 8) { // alle vier Kanäle
            float top = ((c00 >>> shift) & 0xff) * (1 - fx) + ((c10 >>> shift) & 0xff) * fx;
            float bot = ((c01 >>> shift) & 0xff) * (1 - fx) + ((c11 >>> shift) & 0xff) * fx;
            // A weighted mean of bytes stays within 0..255, so the channels never overlap.
            result |= Math.round(top * (1 - fy) + bot * fy) << shift;
        }
        return result;
    }

    /** Legt die Farbe above mit ihrer Deckkraft über below. */
    private static int over(int below, int above) {
        // Non-premultiplied "over". Example: half-transparent over opaque gives outA = 0.5 + 1 *
        // 0.5 = 1.
        float a = (above >>> 24) / 255f;
        // A fully transparent colour leaves the pixel unchanged, alpha included.
        if (a <= 0f) return below;
        float b = (below >>> 24) / 255f;
        float outA = a + b * (1 - a);
        int result = Math.round(outA * 255f) << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            float ca = ((above >>> shift) & 0xff) * a;
            float cb = ((below >>> shift) & 0xff) * b * (1 - a);
            // Dividing by outA undoes the premultiplication. outA is 0 only when both inputs are
            // transparent.
            result |= Math.clamp(Math.round(outA > 0 ? (ca + cb) / outA : 0f), 0, 255) << shift;
        }
        return result;
    }

    /** Abgerundetes Rechteck mit weicher Kante, Farbe samt Deckkraft in ARGB. */
    private static void roundRect(NativeImage out, int x, int y, int w, int h, int r, int color) {
        for (int py = y; py < y + h; py++) {
            for (int px = x; px < x + w; px++) {
                float coverage = coverage(px + 0.5f - x, py + 0.5f - y, w, h, r);
                if (coverage <= 0f) continue;
                // Coverage scales the colour's own alpha: 0xF2 (242) at half coverage becomes 121.
                int alpha = Math.round((color >>> 24) * coverage);
                out.setPixel(px, py, over(out.getPixel(px, py), (alpha << 24) | (color & 0xFFFFFF)));
            }
        }
    }

    /**
     * Ein Pixel breiter Rand eines abgerundeten Rechtecks: die Deckkraft der
     * äußeren Fläche abzüglich der um ein Pixel eingerückten inneren.
     */
    private static void roundOutline(NativeImage out, int x, int y, int w, int h, int r, int color) {
        for (int py = y; py < y + h; py++) {
            for (int px = x; px < x + w; px++) {
                float outer = coverage(px + 0.5f - x, py + 0.5f - y, w, h, r);
                // The inner shape is inset by 1 px on every side, and its radius shrinks by 1 but
                // never below 0.
                float inner = coverage(px + 0.5f - x - 1, py + 0.5f - y - 1, w - 2, h - 2, Math.max(0, r - 1));
                float ring = Math.clamp(outer - inner, 0f, 1f);
                if (ring <= 0f) continue;
                int alpha = Math.round((color >>> 24) * ring);
                out.setPixel(px, py, over(out.getPixel(px, py), (alpha << 24) | (color & 0xFFFFFF)));
            }
        }
    }

    /** Deckkraft des Punkts in einem auf Radius r abgerundeten Rechteck. */
    private static float coverage(float px, float py, int w, int h, int r) {
        if (px < 0 || py < 0 || px > w || py > h) return 0f;
        // Requires w and h of at least 2r. Otherwise Math.clamp gets min > max and throws. On
        // straight edges the clamped point equals the point, so dist is 0.
        float cx = Math.clamp(px, r, w - r);
        float cy = Math.clamp(py, r, h - r);
        float dist = (float) Math.hypot(px - cx, py - cy);
        // Gives a one-pixel soft edge. At r = 10, dist 9.5 is fully covered, 10 is half covered
        // and 10.5 is empty.
        return Math.clamp(r + 0.5f - dist, 0f, 1f);
    }
}
