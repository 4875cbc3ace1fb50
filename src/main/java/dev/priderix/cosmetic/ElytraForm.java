package dev.priderix.cosmetic;

import com.mojang.blaze3d.platform.NativeImage;

/** Umriss der Flügel auf der Elytra-Textur: alles außerhalb wird transparent. */
public final class ElytraForm {

    /**
     * Der Umriss als Texturmuster, 24 Spalten pro Zeile ab Texturspalte 22,
     * zeilenweise von oben. {@code #} bleibt stehen, alles andere wird transparent.
     */
    static final String[] NORMAL = {
            ".........#########......",
            "..........##............",
            "............########....",
            "............#########...",
            ".............#########..",
            ".............#########..",
            ".............#########..",
            ".............##########.",
            ".............##########.",
            ".............##########.",
            ".............##########.",
            "#.............##########",
            "#.............##########",
            "#.............##########",
            "#.............##########",
            "#.............##########",
            "#..............#########",
            "#..............#########",
            "#..............#########",
            "#...............########",
            "#...............########",
            "#................#######",
    };

    private ElytraForm() {
    }

    /** Skalierungsfaktor einer 64×32-Textur (oder eines Vielfachen),
     *  {@code 0}, wenn das Format nicht passt. */
    private static int scale(NativeImage image) {
        // Example: 128×64 gives 2; 64×64 gives 0 because the height does not match.
        int s = image.getWidth() / 64;
        return s >= 1 && image.getWidth() == 64 * s && image.getHeight() == 32 * s ? s : 0;
    }

    /** Ob im Bereich der Flügelvorderseite sichtbare Pixel liegen. */
    public static boolean frontPainted(NativeImage image) {
        int s = scale(image);
        if (s == 0) return false;
        // In 64×32 units, the area spans columns 24–33 and rows 2–21.
        for (int y = 2 * s; y < 22 * s; y++) {
            for (int x = 24 * s; x < 34 * s; x++) {
                // The top byte is alpha; any value other than 0 counts as painted.
                if (image.getPixel(x, y) >>> 24 != 0) return true;
            }
        }
        return false;
    }

    /** Macht alle Pixel außerhalb des Umrisses transparent. */
    public static void applyNormal(NativeImage image) {
        int s = scale(image);
        if (s == 0) return;
        // NORMAL has 22 rows, so rows 22–31 of the texture stay untouched.
        for (int ty = 0; ty < NORMAL.length; ty++) {
            for (int tx = 0; tx < 24; tx++) {
                if (NORMAL[ty].charAt(tx) == '#') continue;
                // *s … *s + s: die Zelle füllt ihre s×s Bildpixel lückenlos.
                for (int y = ty * s; y < (ty + 1) * s; y++) {
                    // 0 is a fully transparent pixel. Example: for s = 2, cell (0,0) clears x
                    // 44–45 and y 0–1.
                    for (int x = (22 + tx) * s; x < (23 + tx) * s; x++) image.setPixel(x, y, 0);
                }
            }
        }
    }

    /** Wendet den Umriss an, wenn die Vorderseite bemalt ist; liefert, ob die Textur geändert wurde. */
    public static boolean ensure(NativeImage image) {
        // Unpainted textures remain completely unchanged.
        if (!frontPainted(image)) return false;
        applyNormal(image);
        return true;
    }
}
