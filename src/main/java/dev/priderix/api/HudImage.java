package dev.priderix.api;

/**
 * Beschreibbares Bild, zeichenbar mit {@link HudCanvas#image(HudImage, float, float, float, float)}.
 */
public interface HudImage {
    /**
     * Size given to HeldixApi.createImage; call close once the image is no longer drawn.
     */
    int width();

    int height();

    /** Setzt alle Pixel (ARGB). */
    void setPixels(int[] argbPixels);

    /** Setzt ein Pixel ({@code x,y}). */
    void setPixel(int x, int y, int argbColor);

    /** Gibt das Bild frei. */
    void close();
}
