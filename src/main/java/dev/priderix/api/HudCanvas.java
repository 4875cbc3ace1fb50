package dev.priderix.api;

import java.nio.file.Path;
import java.util.List;

/**
 * Drawing surface passed to HudRenderer.render. Colors are ARGB ints, as in HeldixColors; several
 * methods document their positions in HUD pixels.
 */
public interface HudCanvas {
    /**
     * Width in the default text size; the overload with TextStyle measures in a chosen size.
     */
    int textWidth(String text);

    /**
     * Line height of the default text size; lineHeight(TextStyle) gives it for a chosen one.
     */
    int lineHeight();

    /**
     * Integer position in the default size; the float overload adds a style and an optional
     * shadow.
     */
    void text(String text, int x, int y, int color);

    /**
     * Plain filled rectangle; roundedRect takes float coordinates and a corner radius.
     */
    void rect(int x, int y, int width, int height, int color);

    /** Zeichnet ein {@code Label – Wert}-Paar. */
    void labelValue(String label, String value);

    /** Zeichnet mehrere {@code [Label, Wert]}-Paare wie {@link #labelValue(String, String)}. */
    void labelValues(String[][] pairs);

    /**
     * Screen size, for placing content within the visible area.
     */
    int screenWidth();

    int screenHeight();

    /** Textgröße, in der gezeichnet wird. */
    enum TextStyle {
        /**
         * Line heights in HUD pixels: SMALL 8, TITLE 12, all others 9.
         */
        MINECRAFT(9), SMALL(8), BODY(9), BOLD(9), TITLE(12);

        /** Zeilenhöhe in HUD-Pixeln. */
        public final int height;

        TextStyle(int height) {
            this.height = height;
        }
    }

    /** Breite von {@code text} in der übergebenen Textgröße. */
    int textWidth(String text, TextStyle style);

    /** {@link #text} in der übergebenen Textgröße. */
    void text(String text, int x, int y, int color, TextStyle style);

    /** Kürzt {@code text} auf höchstens {@code maxWidth} Pixel in der übergebenen Textgröße. */
    String ellipsize(String text, int maxWidth, TextStyle style);

    /** Abgerundetes Rechteck mit Radius {@code radius}. */
    void roundedRect(float x, float y, float width, float height, float radius, int color);

    /** Nur der Rahmen eines abgerundeten Rechtecks. */
    void roundedOutline(float x, float y, float width, float height, float radius, int color);

    /**
     * Zeichnet eine Bilddatei in die Ziel-Box. Liefert {@code false}, wenn das Bild nicht gezeichnet wurde.
     */
    boolean image( Path file, int x, int y, int width, int height);

    /** Zeichnet ein Icon in der Größe {@code size} mit Farbe {@code tint}. */
    void icon(String name, int x, int y, int size, int tint);

    boolean isPreview();

    /** Fortschrittsbalken für einen Anteil {@code fraction}. */
    void progressBar(float x, float y, float width, float height, float fraction, int track, int fill);

    /** Rechteck mit Farbverlauf von {@code c1} nach {@code c2}. */
    void gradientRect(int x, int y, int width, int height, int c1, int c2, boolean vertical);

    /** Einzelne Linie. */
    void line(float x1, float y1, float x2, float y2, float strokeWidth, int color);

    /** Gefüllter Kreis. */
    void circle(float cx, float cy, float radius, int color);

    /** Zeichnet ein Item. Liefert {@code false}, wenn das Item nicht gezeichnet wurde. */
    boolean item(String itemId, int x, int y, int size);

    /** Zeichnet den Kopf eines Spielers. Liefert {@code false}, wenn er nicht gezeichnet wurde. */
    boolean playerHead(String playerName, int x, int y, int size);

    /** Text, der innerhalb von {@code width} durchläuft. */
    void scrollingText(String text, int x, int y, int width, int color, TextStyle style);

    /** Durchschnittsfarbe (ARGB) eines Bildes. */
    int imageColor( Path file);

    /** Stil dieses Moduls. */
    HudStyle style();

    /** Zeichnet eine Platte im Stil von {@link #style()}. */
    void panel(float x, float y, float width, float height);

    /** Text an frei positionierbarer Stelle, optional mit Schatten. */
    void text(String text, float x, float y, int color, TextStyle style, boolean shadow);

    /** Zeilenhöhe in HUD-Pixeln der übergebenen Textgröße. */
    int lineHeight(TextStyle style);

    /** Bricht den Text auf höchstens {@code maxWidth} HUD-Pixel je Zeile um. */
    List<String> wrap(String text, int maxWidth, TextStyle style);

    /** Wie {@link #text(String, float, float, int, TextStyle, boolean)}, begrenzt auf {@code maxWidth}. */
    void clippedText(String text, float x, float y, int maxWidth, int color, TextStyle style);

    /** Begrenzt das Zeichnen auf das Rechteck. */
    void pushClip(float x, float y, float width, float height);

    /**
     * Pairs with pushClip; keep pushes and pops balanced so later drawing is not left clipped.
     */
    void popClip();

    /** Ob das Icon {@code name} vorhanden ist. */
    boolean hasIcon(String name);

    /** Ob das HUD gerade Eingaben annimmt. */
    boolean interactive();

    /** Ob der Mauszeiger über dem Rechteck liegt. */
    boolean hovered(float x, float y, float width, float height);

    /**
     * Registriert einen klickbaren Bereich mit der Id {@code id}.
     *
     * @param tooltip Hinweistext für den Bereich.
     */
    void hotspot(String id, float x, float y, float width, float height, String tooltip);

    /** Zeichnet eine Schaltfläche mit Icon. */
    boolean iconButton(String name, String id, float x, float y, float width, int color, String tooltip);

    /** Zeichnet ein {@link HudImage}. */
    void image(HudImage image, float x, float y, float width, float height);

    /** Größe eines HUD-Pixels. */
    float pixelScale();
}
