/*
 * Static drawing helpers for the mod's screens: colors, per-scale fonts, rounded panels, outlines,
 * soft shadows, icons, images from resources or disk, tooltips and hit-testing. Callers pass
 * coordinates in GUI points. Every shape method multiplies them by scale(), rounds to whole pixels
 * and draws inside a pose pushed with a 1/s scale, so edges land on pixel boundaries. Corners,
 * shadows and icons are blits from resource masks, which linear() registers with linear filtering
 * on first use. reload() clears that set and the icon index so both rebuild. Disk images go
 * through a small access-ordered cache with timed modification checks, and tooltips requested
 * during a frame are drawn last by drawTooltip.
 */
package dev.priderix.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.priderix.PrideRix;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Zeichenhilfen der Oberfläche: Farben, Schrift, abgerundete Flächen, Schatten, Symbole
 * und Bilder. Koordinaten in Guipunkten; gezeichnet wird in ganzen Bildpunkten, damit
 * Kanten scharf bleiben. Abgerundete Ecken kommen aus der Maske
 * {@code textures/gui/heldix/shapes.png}.
 */
public final class Ui {

	// Farbwerte als ARGB.
	public static final int SCRIM = 0xA6060A13;
	public static final int WINDOW = 0xEE0F1420;
	public static final int SIDEBAR = 0x5C05080F;
	public static final int SURFACE = 0x0DFFFFFF;
	public static final int SURFACE_HOVER = 0x18FFFFFF;
	public static final int SURFACE_STRONG = 0x22FFFFFF;
	public static final int LINE = 0x16FFFFFF;
	public static final int LINE_STRONG = 0x2AFFFFFF;
	public static final int TEXT = 0xFFEEF2F8;
	public static final int MUTED = 0xFF9BA6B8;
	public static final int FAINT = 0xFF667186;
	public static final int ACCENT = 0xFF3B82F6;
	public static final int ACCENT_HOVER = 0xFF5A97F8;
	public static final int ACCENT_SOFT = 0x2B3B82F6;
	public static final int ACCENT_LINE = 0x993B82F6;
	public static final int ACCENT_TEXT = 0xFF93C5FD;
	public static final int SUCCESS = 0xFF34D399;
	public static final int WARNING = 0xFFFBBF24;
	public static final int DANGER = 0xFFF87171;

	/**
	 * Corner mask with one 40-pixel band for each of three kinds (fill, 1-pixel ring, 2-pixel
	 * ring) and each of four corners; inside a band, the tile for radius r starts at u = r(r-1)/2.
	 */
	private static final Identifier SHAPES = tex("shapes.png");
	/**
	 * Nine-slice shadow mask read by shadow(), which lists the region layout.
	 */
	private static final Identifier SHADOW = tex("shadow.png");
	// Symbole stehen in fester Ordnung in der Datei; Namen liegen in {@code icons.json}
	// daneben, unbekannte Namen zeigen den Cube.
	private static final Identifier ICONS = tex("icons.png");
	/**
	 * Same icon layout at half the cell size, used by icon() for icons at most 36 pixels wide.
	 */
	private static final Identifier ICONS_SMALL = tex("icons_small.png");
	private static final Identifier BACKGROUND = tex("background.png");
	private static final Identifier LOGO = tex("logo.png");

	/**
	 * Largest corner radius in pixels that the mask holds; rect() and outline() cap their radius
	 * here.
	 */
	private static final int MAX_R = 40;
	/**
	 * Tiles for radii 1 to 40 sit side by side, so the width is 1+2+…+39 = 780 plus the last
	 * 40-wide tile; corner() computes the same offsets.
	 */
	private static final int SHAPES_W = MAX_R * (MAX_R - 1) / 2 + MAX_R; // 820
	private static final int SHAPES_H = MAX_R * 4 * 3; // 3 Arten × 4 Ecken × 40 = 480
	/**
	 * Resource textures already re-registered with linear filtering. An id enters the set before
	 * loading, so a failed load is not retried until reload() clears the set.
	 */
	private static final java.util.Set<Identifier> LINEAR = new java.util.HashSet<>();

	/**
	 * Maps an icon name to its position in the atlas; built lazily by loadIconIndex(), and null
	 * means not loaded yet.
	 */
	private static Map<String, Integer> iconIndex;
	/**
	 * Atlas geometry read from icons.json; these defaults stay in effect if the file cannot be
	 * read.
	 */
	private static int iconCell = 64;
	private static int iconColumns = 8, iconRows = 1;

	private Ui() {
	}

	/**
	 * All UI textures live under textures/gui/heldix/, with the namespace supplied by PrideRix.id.
	 */
	private static Identifier tex(String name) {
		return PrideRix.id("textures/gui/heldix/" + name);
	}

	/** Vorgegebene Bildpunkte je Guipunkt; 0 heißt: Guiskala des Fensters. */
	private static int scaleOverride;

	/** Ganze Bildpunkte je Guipunkt. */
	public static int scale() {
		// A pushed override wins over the window's GUI scale, and the window value is raised to at
		// least 1 so dividing by the scale stays defined.
		if (scaleOverride > 0) return scaleOverride;
		return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
	}

	/** Setzt eine feste Skala (1–12); liefert die vorige zum Rückstellen. */
	public static int pushScale(int pixels) {
		// Callers hand the returned value to popScale, so nested overrides unwind in order; a
		// previous value of 0 restores the window scale.
		int prev = scaleOverride;
		scaleOverride = Math.clamp(pixels, 1, 12);
		return prev;
	}

	public static void popScale(int prev) {
		scaleOverride = prev;
	}

	// --- Schrift -----------------------------------------------------------------------

	public enum Font {
		SMALL("small", 8),
		BODY("body", 9),
		LABEL("label", 9),
		TITLE("title", 12),
		HERO("hero", 22);

		/**
		 * Forms part of the font resource name built in font().
		 */
		final String key;
		public final int height;

		Font(String key, int height) {
			this.key = key;
			this.height = height;
		}
	}

	/** Eine Schriftbeschreibung je Guiskala (1–6). */
	private static final Map<Font, FontDescription[]> FONTS = new EnumMap<>(Font.class);

	/**
	 * Fonts are cached per style and per scale: at scale 2 the BODY style resolves to the resource
	 * ui_body_2 through PrideRix.id. Scales above 6 reuse the scale-6 font, and slot 0 of the
	 * seven-slot array is never used.
	 */
	private static FontDescription font(Font style) {
		FontDescription[] perScale = FONTS.computeIfAbsent(style, s -> new FontDescription[7]);
		int s = Math.clamp(scale(), 1, 6);
		if (perScale[s] == null) {
			perScale[s] = new FontDescription.Resource(PrideRix.id("ui_" + style.key + "_" + s));
		}
		return perScale[s];
	}

	public static Component text(String text, Font style) {
		FontDescription font = font(style);
		// The font sits in the component's style, so width(), wrap() and drawing all measure the
		// same glyphs.
		return Component.literal(text).withStyle(s -> s.withFont(font));
	}

	public static Component styled(Component text, Font style) {
		FontDescription font = font(style);
		// The given component goes inside a new empty parent that carries the font, so the
		// argument itself is not restyled.
		return Component.empty().append(text).withStyle(s -> s.withFont(font));
	}

	public static void text(GuiGraphicsExtractor g, String text, int x, int y, int color, Font style) {
		// Null and empty strings draw nothing; text is drawn without the drop shadow.
		if (text == null || text.isEmpty()) return;
		g.text(Minecraft.getInstance().font, text(text, style), x, y, color, false);
	}

	public static void textCentered(GuiGraphicsExtractor g, String text, int centerX, int y, int color, Font style) {
		// Centers by subtracting half the measured width; integer division rounds odd widths down.
		text(g, text, centerX - width(text, style) / 2, y, color, style);
	}

	public static void textRight(GuiGraphicsExtractor g, String text, int right, int y, int color, Font style) {
		text(g, text, right - width(text, style), y, color, style);
	}

	public static int width(String text, Font style) {
		return Minecraft.getInstance().font.width(text(text, style));
	}

	/** Kürzt mit {@code …}, bis der Text passt. */
	public static String ellipsize(String text, int maxWidth, Font style) {
		if (text == null) return "";
		if (maxWidth <= 0) return "";
		// Text that already fits comes back unchanged. Otherwise characters are dropped from the
		// end one at a time until the prefix plus the ellipsis fits.
		if (width(text, style) <= maxWidth) return text;
		int dots = width("\u2026", style);
		int end = text.length();
		while (end > 0 && width(text.substring(0, end), style) + dots > maxWidth) end--;
		// Whitespace before the ellipsis is stripped. If not even one character fits, the result
		// is the ellipsis alone, which can still be wider than maxWidth.
		return text.substring(0, end).stripTrailing() + "\u2026";
	}

	/** Bricht passend zum Schriftschnitt um. */
	public static List<FormattedCharSequence> wrap(String text, int maxWidth, Font style) {
		// Widths below 1 are raised to 1, so the splitter always gets a positive limit.
		return Minecraft.getInstance().font.split(text(text, style), Math.max(1, maxWidth));
	}

	// --- Flächen -----------------------------------------------------------------------

	/** Gefülltes, abgerundetes Rechteck; die Ecken kommen aus der Maske. */
	public static void rect(GuiGraphicsExtractor g, float x, float y, float w, float h, float r, int color) {
		// Nothing is drawn for an empty size or a fully transparent color (alpha byte 0).
		if (w <= 0 || h <= 0 || color >>> 24 == 0) return;
		int s = scale();
		int x0 = Math.round(x * s), y0 = Math.round(y * s);
		int x1 = Math.round((x + w) * s), y1 = Math.round((y + h) * s);
		// The pixel radius is capped by the mask size and by half the shorter side, so opposite
		// corners never overlap. Example at scale 2: 20×8 points with r 5 gives 40×16 pixels and
		// pr = min(10, 40, 8) = 8.
		int pr = Math.min(Math.round(r * s), Math.min(MAX_R, Math.min(x1 - x0, y1 - y0) / 2));

		g.pose().pushMatrix();
		// Coordinates already multiplied by s are scaled back by 1/s, so drawing happens in pixel
		// units and every edge lands on a whole pixel.
		g.pose().scale(1f / s, 1f / s);
		if (pr <= 0) {
			g.fill(x0, y0, x1, y1, color);
		} else {
			// A full-height center band and two side strips between the corners, then one pr×pr
			// mask tile per corner tinted with the color. Corner indices 0–3 are top-left,
			// top-right, bottom-left and bottom-right.
			g.fill(x0 + pr, y0, x1 - pr, y1, color);
			g.fill(x0, y0 + pr, x0 + pr, y1 - pr, color);
			g.fill(x1 - pr, y0 + pr, x1, y1 - pr, color);
			corner(g, 0, 0, pr, x0, y0, color);
			corner(g, 0, 1, pr, x1 - pr, y0, color);
			corner(g, 0, 2, pr, x0, y1 - pr, color);
			corner(g, 0, 3, pr, x1 - pr, y1 - pr, color);
		}
		g.pose().popMatrix();
	}

	/** Rahmen eines abgerundeten Rechtecks, 1 oder 2 Bildpunkte stark. */
	public static void outline(GuiGraphicsExtractor g, float x, float y, float w, float h, float r, int color) {
		if (w <= 0 || h <= 0 || color >>> 24 == 0) return;
		int s = scale();
		int t = s >= 3 ? 2 : 1;                                // Linienstärke in Pixeln
		int x0 = Math.round(x * s), y0 = Math.round(y * s);
		int x1 = Math.round((x + w) * s), y1 = Math.round((y + h) * s);
		// Same radius cap as rect(). The thickness t doubles as the mask kind passed to corner(),
		// so the arcs match the straight strips.
		int pr = Math.min(Math.round(r * s), Math.min(MAX_R, Math.min(x1 - x0, y1 - y0) / 2));

		g.pose().pushMatrix();
		g.pose().scale(1f / s, 1f / s);
		if (pr < t) { // Ränder zu schmal für Bögen: vier Striche
			g.fill(x0, y0, x1, y0 + t, color);
			g.fill(x0, y1 - t, x1, y1, color);
			// The side strips start and end t pixels in, so they don't overlap the top and bottom
			// strips and translucent colors are not drawn twice.
			g.fill(x0, y0 + t, x0 + t, y1 - t, color);
			g.fill(x1 - t, y0 + t, x1, y1 - t, color);
		} else {
			g.fill(x0 + pr, y0, x1 - pr, y0 + t, color);       // oben
			g.fill(x0 + pr, y1 - t, x1 - pr, y1, color);       // unten
			g.fill(x0, y0 + pr, x0 + t, y1 - pr, color);       // links
			g.fill(x1 - t, y0 + pr, x1, y1 - pr, color);       // rechts
			corner(g, t, 0, pr, x0, y0, color);
			corner(g, t, 1, pr, x1 - pr, y0, color);
			corner(g, t, 2, pr, x0, y1 - pr, color);
			corner(g, t, 3, pr, x1 - pr, y1 - pr, color);
		}
		g.pose().popMatrix();
	}

	/** Eine Ecke aus der Maske; {@code kind} 0 füllt, 1 und 2 sind die Linienstärken. */
	private static void corner(GuiGraphicsExtractor g, int kind, int corner, int r, int x, int y, int color) {
		// The tile for radius r begins after all smaller tiles: for r = 5, u = 10 (widths
		// 1+2+3+4). Bands stack by kind and corner, so kind 1, corner 2 starts at v = 6×40 = 240.
		// The tile is drawn 1:1 and tinted by the color.
		int u = r * (r - 1) / 2;
		int v = (kind * 4 + corner) * MAX_R;
		g.blit(RenderPipelines.GUI_TEXTURED, SHAPES, x, y, u, v, r, r, r, r, SHAPES_W, SHAPES_H, color);
	}

	public static void circle(GuiGraphicsExtractor g, float cx, float cy, float radius, int color) {
		// The radius is half the side. Past 40 pixels of radius, rect() caps the corners, so the
		// shape becomes a rounded square.
		rect(g, cx - radius, cy - radius, radius * 2, radius * 2, radius, color);
	}

	/** Trennlinien in ganzen Bildpunkten. */
	public static void hline(GuiGraphicsExtractor g, float x0, float x1, float y, int color) {
		int s = scale();
		// Same thickness rule as outline(): 2 pixels from scale 3 up, otherwise 1. The line starts
		// at y and grows downward.
		int t = s >= 3 ? 2 : 1;
		g.pose().pushMatrix();
		g.pose().scale(1f / s, 1f / s);
		int py = Math.round(y * s);
		g.fill(Math.round(x0 * s), py, Math.round(x1 * s), py + t, color);
		g.pose().popMatrix();
	}

	public static void vline(GuiGraphicsExtractor g, float x, float y0, float y1, int color) {
		int s = scale();
		// Mirrors hline(): the t-pixel line starts at x and grows to the right.
		int t = s >= 3 ? 2 : 1;
		g.pose().pushMatrix();
		g.pose().scale(1f / s, 1f / s);
		int px = Math.round(x * s);
		g.fill(px, Math.round(y0 * s), px + t, Math.round(y1 * s), color);
		g.pose().popMatrix();
	}

	/**
	 * Weicher Schatten aus der Neunfeld-Maske {@code shadow.png} (96², Ecken 40, Mitte 16
	 * Texel), um 3 Guipunkte nach unten versetzt; {@code strength} ist die Deckkraft.
	 */
	public static void shadow(GuiGraphicsExtractor g, float x, float y, float w, float h, float strength) {
		if (strength <= 0) return;
		linear(SHADOW);
		int s = scale();
		// At scale 2 a texel covers 0.75 pixels, so the margin e is 24 pixels (12 points) and each
		// corner tile c is 30 pixels.
		float texel = 12f * s / 32; // 32 Texel Unschärfe entsprechen 12 Guipunkten
		int e = Math.round(32 * texel); // Rand ca. 12 Guipunkte je Seite
		int c = Math.round(40 * texel); // Kachelmaß der Ecken
		// The box grows by e on every side and moves 3 points down, so the shadow falls mostly
		// below the panel.
		int x0 = Math.round(x * s) - e, y0 = Math.round((y + 3) * s) - e;
		int x1 = Math.round((x + w) * s) + e, y1 = Math.round((y + h + 3) * s) + e; // um 3 Guipunkte nach unten
		// Only alpha is set and RGB stays 0, so the mask is tinted black; strength 0.35 gives
		// alpha round(89.25) = 89.
		int color = Math.round(Math.clamp(strength, 0, 1) * 255) << 24;
		int midW = x1 - x0 - 2 * c, midH = y1 - y0 - 2 * c;

		g.pose().pushMatrix();
		g.pose().scale(1f / s, 1f / s);
		// Corners are the 40-texel squares at 0 and 56, and edges are the 16-texel strips at 40;
		// each is stretched to c pixels or to the middle span. The center region is never drawn,
		// so the inside of the box stays untouched.
		g.blit(RenderPipelines.GUI_TEXTURED, SHADOW, x0, y0, 0, 0, c, c, 40, 40, 96, 96, color);
		g.blit(RenderPipelines.GUI_TEXTURED, SHADOW, x1 - c, y0, 56, 0, c, c, 40, 40, 96, 96, color);
		g.blit(RenderPipelines.GUI_TEXTURED, SHADOW, x0, y1 - c, 0, 56, c, c, 40, 40, 96, 96, color);
		g.blit(RenderPipelines.GUI_TEXTURED, SHADOW, x1 - c, y1 - c, 56, 56, c, c, 40, 40, 96, 96, color);
		// When the box is narrower or shorter than two corner tiles, the matching edge strips are
		// skipped and only the corners are drawn.
		if (midW > 0) {
			g.blit(RenderPipelines.GUI_TEXTURED, SHADOW, x0 + c, y0, 40, 0, midW, c, 16, 40, 96, 96, color);
			g.blit(RenderPipelines.GUI_TEXTURED, SHADOW, x0 + c, y1 - c, 40, 56, midW, c, 16, 40, 96, 96, color);
		}
		if (midH > 0) {
			g.blit(RenderPipelines.GUI_TEXTURED, SHADOW, x0, y0 + c, 0, 40, c, midH, 40, 16, 96, 96, color);
			g.blit(RenderPipelines.GUI_TEXTURED, SHADOW, x1 - c, y0 + c, 56, 40, c, midH, 40, 16, 96, 96, color);
		}
		g.pose().popMatrix();
	}

	// --- Komponenten -------------------------------------------------------------------

	public static void toggle(GuiGraphicsExtractor g, float x, float y, float t, float alpha) {
		// The track is an 18×10-point pill whose color moves from translucent white to ACCENT as t
		// goes from 0 to 1. The knob center slides from x+5 to x+13, and alpha fades both parts
		// together.
		rect(g, x, y, 18, 10, 5, withAlpha(lerp(0x3DFFFFFF, ACCENT, t), alpha));
		circle(g, x + 5 + t * 8, y + 5, 3.5f, withAlpha(0xFFFFFFFF, alpha));
	}

	public static void toggle(GuiGraphicsExtractor g, float x, float y, float t) {
		toggle(g, x, y, t, 1.0F);
	}

	public static void scrollbar(GuiGraphicsExtractor g, int x, int y, int h, double scroll, int max) {
		if (max <= 0) {
			return;
		}
		// Thumb length follows the visible share h/(h+max), with a minimum of 18. Example: h 100
		// and max 300 give 10000/400 = 25; at scroll 150 the thumb top sits at y + 75×0.5 = y +
		// 37.5.
		int barH = Math.max(18, h * h / (h + max));
		float barY = y + (float)((h - barH) * (scroll / max));
		rect(g, x, y, 3.0f, h, 1.5f, 0x0FFFFFFF);
		rect(g, x, barY, 3.0f, barH, 1.5f, 0x55FFFFFF);
	}

	// --- Symbole -----------------------------------------------------------------------

	/** Symbol aus dem Atlas; unbekannte Namen zeigen {@code cube}. */
	public static void icon(GuiGraphicsExtractor g, String name, float x, float y, float size, int color) {
		// Loads the name table lazily. An unknown name falls back to cube, and to cell 0 if cube
		// is missing too.
		loadIconIndex();
		Integer index = iconIndex.get(name);
		if (index == null) {
			index = iconIndex.getOrDefault("cube", 0);
		}
		int s = scale();
		int ps = Math.round(size * s);
		// Bis 36 Bildpunkte aus dem halb so großen Atlas.
		boolean small = ps <= 36;
		// The small atlas is read at half the cell size with half the atlas dimensions, so an
		// index maps to the same icon in both. Example: index 10 with 8 columns reads column 2,
		// row 1.
		Identifier atlas = small ? ICONS_SMALL : ICONS;
		int cell = small ? iconCell / 2 : iconCell;
		linear(atlas);
		g.pose().pushMatrix();
		g.pose().scale(1f / s, 1f / s);
		g.blit(RenderPipelines.GUI_TEXTURED, atlas, Math.round(x * s), Math.round(y * s),
				index % iconColumns * cell, index / iconColumns * cell,
				ps, ps, cell, cell, iconColumns * cell, iconRows * cell, color);
		g.pose().popMatrix();
	}

	public static boolean hasIcon(String name) {
		loadIconIndex();
		// Loads the index first, so an unreadable icons.json makes every name report false.
		return iconIndex.containsKey(name);
	}

	/** -1 für unbekannte Namen. */
	public static int iconIndex(String name) {
		loadIconIndex();
		Integer index = iconIndex.get(name);
		return index == null ? -1 : index;
	}

	private static void loadIconIndex() {
		// The map is created before reading, so a failed load leaves an empty index instead of
		// retrying every frame; reload() resets it to null.
		if (iconIndex != null) return;
		iconIndex = new java.util.HashMap<>();
		try (InputStream in = Minecraft.getInstance().getResourceManager().open(tex("icons.json"));
			 InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
			// cell and columns come from the file; if parsing fails partway, values read before
			// the failure stay in effect.
			iconCell = json.get("cell").getAsInt();
			iconColumns = json.get("columns").getAsInt();
			JsonArray names = json.getAsJsonArray("names");
			for (int i = 0; i < names.size(); i++) {
				// A name's position in the names array is its index in the atlas.
				iconIndex.put(names.get(i).getAsString(), i);
			}
			// Rows round up: 20 names in 8 columns need 3 rows, which sets the atlas height passed
			// to blit.
			iconRows = (names.size() + iconColumns - 1) / iconColumns;
		} catch (Exception e) {
			PrideRix.LOGGER.warn("Icons der Oberfläche fehlen", e);
		}
	}

	// --- Grafiken ----------------------------------------------------------------------

	/** Das Logo aus {@code logo.png} (128²). */
	public static void logo(GuiGraphicsExtractor g, float x, float y, float size, float alpha) {
		// Registers the logo with linear filtering on first use, then draws the whole 128-texel
		// image scaled to a size×size pixel square.
		linear(LOGO);
		int s = scale();
		int ps = Math.round(size * s);
		g.pose().pushMatrix();
		g.pose().scale(1f / s, 1f / s);
		g.blit(RenderPipelines.GUI_TEXTURED, LOGO, Math.round(x * s), Math.round(y * s),
				0, 0, ps, ps, 128, 128, 128, 128, withAlpha(0xFFFFFFFF, alpha));
		g.pose().popMatrix();
	}

	/** Füllt die Fläche mit {@code background.png} (1600×1000), seitengerecht mittig beschnitten. */
	public static void background(GuiGraphicsExtractor g, int width, int height, float alpha) {
		linear(BACKGROUND);
		int s = scale();
		int w = width * s, h = height * s;
		// Cover fit: the larger ratio fills both axes and the excess is cut evenly. At 1920×1080
		// pixels, fit = max(1.2, 1.08) = 1.2, so the image is 1920×1200 and starts 60 pixels above
		// the top.
		float fit = Math.max(w / 1600f, h / 1000f);
		int dw = Math.round(1600 * fit), dh = Math.round(1000 * fit);
		g.pose().pushMatrix();
		g.pose().scale(1f / s, 1f / s);
		g.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, (w - dw) / 2, (h - dh) / 2,
				0, 0, dw, dh, 1600, 1000, 1600, 1000, withAlpha(0xFFFFFFFF, alpha));
		g.pose().popMatrix();
	}

	/** Zeichnet ein Bild von der Platte; false, wenn es nicht lesbar ist. */
	public static boolean image(GuiGraphicsExtractor g, java.nio.file.Path file, float x, float y, float w, float h, float alpha) {
		// Missing or unreadable files draw nothing and report false.
		FileTexture texture = fileTexture(file);
		if (texture == null) return false;
		int s = scale();
		int x0 = Math.round(x * s), y0 = Math.round(y * s);
		int x1 = Math.round((x + w) * s), y1 = Math.round((y + h) * s);
		g.pose().pushMatrix();
		g.pose().scale(1f / s, 1f / s);
		// The whole texture is stretched into the rectangle; its aspect ratio is not kept.
		g.blit(RenderPipelines.GUI_TEXTURED, texture.id, x0, y0, 0, 0, x1 - x0, y1 - y0,
				texture.width, texture.height, texture.width, texture.height, withAlpha(0xFFFFFFFF, alpha));
		g.pose().popMatrix();
		return true;
	}

	/** Bereits geladene Textur ins Rechteck; die Lebensdauer verwaltet der Aufrufer. */
	public static void texture(GuiGraphicsExtractor g, Identifier id, float x, float y, float w, float h, int textureW, int textureH) {
		int s = scale();
		int x0 = Math.round(x * s), y0 = Math.round(y * s);
		int x1 = Math.round((x + w) * s), y1 = Math.round((y + h) * s);
		g.pose().pushMatrix();
		g.pose().scale(1f / s, 1f / s);
		// Drawn opaque and untinted; the texture must already be registered under id.
		g.blit(RenderPipelines.GUI_TEXTURED, id, x0, y0, 0, 0, x1 - x0, y1 - y0, textureW, textureH, textureW, textureH, 0xFFFFFFFF);
		g.pose().popMatrix();
	}

	/** Typische Farbe eines Bildes von der Platte; 0, wenn es nicht lesbar ist. */
	public static int imageColor(java.nio.file.Path file) {
		FileTexture texture = fileTexture(file);
		// Shares the cache with image(), so asking for the color also loads and registers the
		// texture.
		return texture == null ? 0 : texture.color;
	}

	/**
	 * Sättigungsgewichteter Durchschnitt der deckenden Pixel; sehr dunkle zählen weniger.
	 * Ist das Bild fast grau, gilt der einfache Mittelwert.
	 */
	private static int typicalColor(com.mojang.blaze3d.platform.NativeImage image) {
		int w = image.getWidth(), h = image.getHeight();
		if (w <= 0 || h <= 0) return 0;
		// Samples a grid of about 32×32 pixels, starting half a step in so the samples are
		// centered; pixels with alpha below 128 are skipped.
		int stepX = Math.max(1, w / 32), stepY = Math.max(1, h / 32);
		double r = 0, g = 0, b = 0, weight = 0, pr = 0, pg = 0, pb = 0, plain = 0;
		for (int y = stepY / 2; y < h; y += stepY) {
			for (int x = stepX / 2; x < w; x += stepX) {
				int argb = image.getPixel(x, y);
				if (argb >>> 24 < 128) continue;
				int cr = argb >> 16 & 0xFF, cg = argb >> 8 & 0xFF, cb = argb & 0xFF;
				int max = Math.max(cr, Math.max(cg, cb));
				int min = Math.min(cr, Math.min(cg, cb));
				double saturation = max == 0 ? 0 : (max - min) / (double) max;
				double value = max / 255.0;
				// Weight grows with the square of saturation; pixels with value below 0.2 are
				// scaled by value×2; and 0.002 is added so gray pixels still count a little. Pure
				// red weighs 1.002, dark red (40,0,0) about 0.316, and any gray 0.002.
				double wgt = saturation * saturation * (value < 0.2 ? value * 2 : 1) + 0.002;
				r += cr * wgt;
				g += cg * wgt;
				b += cb * wgt;
				weight += wgt;
				pr += cr;
				pg += cg;
				pb += cb;
				plain++;
			}
		}
		if (plain == 0) return 0;
		// When the average weight is below 0.01 the image is nearly gray, and the plain mean of
		// the sampled pixels is used instead.
		if (weight < plain * 0.01) {
			r = pr; g = pg; b = pb; weight = plain;
		}
		// The result is always opaque; an image with no opaque samples yields 0.
		return 0xFF000000 | (int) Math.round(r / weight) << 16 | (int) Math.round(g / weight) << 8
				| (int) Math.round(b / weight);
	}

	/**
	 * Cache entry holding the registered texture id, the file time it was loaded from, its size,
	 * its typical color and when the file was last checked.
	 */
	private static final class FileTexture {
		final Identifier id;
		final long modified;
		final int width, height;
		int color;
		long checkedAt;

		FileTexture(Identifier id, long modified, int width, int height) {
			this.id = id;
			this.modified = modified;
			this.width = width;
			this.height = height;
		}
	}

	/** Zuletzt benutzte Bildtexturen; Änderungen auf der Platte werden alle zwei Sekunden geprüft. */
	private static final int MAX_FILE_TEXTURES = 24;
	/**
	 * Within this many milliseconds a cached entry is returned without touching the disk.
	 */
	private static final long FILE_CHECK_MS = 2000;
	/**
	 * Access order is on, so get() moves an entry to the end and the first entry is always the
	 * least recently used one.
	 */
	private static final LinkedHashMap<java.nio.file.Path, FileTexture> FILE_TEXTURES = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * Maps a path to the modification time of a failed load; that file is retried only after its
	 * time changes.
	 */
	private static final Map<java.nio.file.Path, Long> FILE_FAILED = new java.util.HashMap<>();
	/**
	 * Increments on every load, so a reloaded file gets a fresh texture id instead of the released
	 * one.
	 */
	private static int fileTextureCounter;

	private static FileTexture fileTexture(java.nio.file.Path file) {
		if (file == null) return null;
		long now = System.currentTimeMillis();
		FileTexture cached = FILE_TEXTURES.get(file);                  // LRU: Treffer wandern ans Ende
		if (cached != null && now - cached.checkedAt < FILE_CHECK_MS) return cached;
		long modified;
		try {
			// A missing or unreadable file returns null but leaves any existing cache entry in
			// place.
			modified = Files.getLastModifiedTime(file).toMillis();
		} catch (Exception e) {
			return null;
		}
		// Unchanged file: only the check time moves forward.
		if (cached != null && cached.modified == modified) {
			cached.checkedAt = now;
			return cached;
		}
		// Bereits als fehlerhaft erkannte Dateien werden nicht bei jedem Frame neu gelesen.
		Long failed = FILE_FAILED.get(file);
		if (failed != null && failed == modified) return null;
		// The file changed, so the old texture is dropped from the cache and released before the
		// new one loads.
		if (cached != null) {
			FILE_TEXTURES.remove(file);
			Minecraft.getInstance().getTextureManager().release(cached.id);
		}
		try (InputStream in = Files.newInputStream(file)) {
			com.mojang.blaze3d.platform.NativeImage image = com.mojang.blaze3d.platform.NativeImage.read(in);
			Identifier id = PrideRix.id("dynamic/file_" + (++fileTextureCounter));
			FileTexture texture = new FileTexture(id, modified, image.getWidth(), image.getHeight());
			// The typical color is computed from the decoded image before the image is handed to
			// the texture.
			texture.color = typicalColor(image);
			Minecraft.getInstance().getTextureManager().register(id, new LinearTexture(id, image));
			texture.checkedAt = now;
			FILE_TEXTURES.put(file, texture);
			// Evicts least recently used entries beyond 24, releasing each one's texture from the
			// texture manager.
			while (FILE_TEXTURES.size() > MAX_FILE_TEXTURES) {
				java.util.Map.Entry<java.nio.file.Path, FileTexture> eldest = FILE_TEXTURES.entrySet().iterator().next();
				FILE_TEXTURES.remove(eldest.getKey());
				Minecraft.getInstance().getTextureManager().release(eldest.getValue().id);
			}
			return texture;
		} catch (Exception e) {
			// Recording the modification time makes the failure check above skip this file until
			// it changes.
			if (FILE_FAILED.size() > 64) FILE_FAILED.clear();          // gegen unbegrenztes Wachsen
			FILE_FAILED.put(file, modified);
			PrideRix.LOGGER.warn("Bild {} nicht ladbar: {}", file, e.toString());
			return null;
		}
	}

	/** Ausschnitt aus einer Texturatlasdatei; UV, Darstellungsmaß und Atlasmaß in ganzen Pixeln. */
	public static void region(GuiGraphicsExtractor g, Identifier texture, float x, float y, float w, float h,
							  float u, float v, int uw, int vh, int texW, int texH, float alpha) {
		int s = scale();
		int x0 = Math.round(x * s), y0 = Math.round(y * s);
		int x1 = Math.round((x + w) * s), y1 = Math.round((y + h) * s);
		g.pose().pushMatrix();
		g.pose().scale(1f / s, 1f / s);
		g.blit(RenderPipelines.GUI_TEXTURED, texture, x0, y0, u, v, x1 - x0, y1 - y0,
				uw, vh, texW, texH, withAlpha(0xFFFFFFFF, alpha));
		g.pose().popMatrix();
	}

	/** Schaltet eine Ressourcentextur auf lineares Filtern, wie das Logo. */
	public static void linearTexture(Identifier id) {
		linear(id);
	}

	/** Registriert ein Bild als linear gefilterte Textur. */
	public static void registerLinear(Identifier id, com.mojang.blaze3d.platform.NativeImage image) {
		Minecraft.getInstance().getTextureManager().register(id, new LinearTexture(id, image));
	}

	/** Linear gefilterte Textur mit Mip-Ebenen für stark verkleinert gezeichnete Bilder. */
	public static void registerMipmapped(Identifier id, com.mojang.blaze3d.platform.NativeImage image) {
		Minecraft.getInstance().getTextureManager().register(id, new MipTexture(id, image));
	}

	private static final class MipTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
		/** Alle Ebenen samt Ausgangsbild; beim Schließen freigegeben. */
		private final List<com.mojang.blaze3d.platform.NativeImage> levels = new java.util.ArrayList<>();

		/**
		 * The level count grows while the next level stays at least 8 wide and 4 high, up to 7. A
		 * 256×128 image gets 6 levels, down to 8×4.
		 */
		MipTexture(Identifier id, com.mojang.blaze3d.platform.NativeImage image) {
			int levels = 1;
			while (levels < 7 && image.getWidth() >> levels >= 8 && image.getHeight() >> levels >= 4) levels++;
			com.mojang.renderpearl.api.device.GpuDevice device = com.mojang.blaze3d.systems.RenderSystem.getDevice();
			texture = device.createTexture(id::toString, 5,
					com.mojang.renderpearl.api.GpuFormat.RGBA8_UNORM,
					image.getWidth(), image.getHeight(), 1, levels);
			textureView = device.createTextureView(texture);
			// Linear clamp-to-edge sampler with the extra flag set, unlike the plain linear
			// sampler in LinearTexture.
			sampler = com.mojang.blaze3d.systems.RenderSystem.getSamplerCache().getClampToEdge(
					com.mojang.renderpearl.api.textures.FilterMode.LINEAR, true);
			com.mojang.renderpearl.api.commands.CommandEncoder encoder = device.createCommandEncoder();
			com.mojang.blaze3d.platform.NativeImage level = image;
			// Each level is halved from the previous one and uploaded as mip level i. All levels,
			// including the passed image, stay in the list and are closed with the texture, so the
			// texture owns the image.
			for (int i = 0; i < levels; i++) {
				if (i > 0) level = halve(level);
				this.levels.add(level);                        // Ebene 0 ist das übergebene Bild
				encoder.writeToTexture(texture, level, i, 0, 0, 0);
			}
		}

		@Override
		public void close() {
			for (com.mojang.blaze3d.platform.NativeImage level : levels) level.close();
			levels.clear();
			super.close();
		}

		/** Halbiert das Bild per 2×2-Mittelwert. */
		private static com.mojang.blaze3d.platform.NativeImage halve(com.mojang.blaze3d.platform.NativeImage source) {
			// Odd sizes truncate, and a 1-pixel side stays 1 and reads its clamped edge pixel
			// twice. Each channel, alpha included, is the plain average of four pixels, rounded
			// down.
			int w = Math.max(1, source.getWidth() / 2), h = Math.max(1, source.getHeight() / 2);
			com.mojang.blaze3d.platform.NativeImage out = new com.mojang.blaze3d.platform.NativeImage(w, h, false);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int a = 0, r = 0, g = 0, b = 0;
					for (int dy = 0; dy < 2; dy++) {
						for (int dx = 0; dx < 2; dx++) {
							int argb = source.getPixel(Math.min(source.getWidth() - 1, x * 2 + dx),
									Math.min(source.getHeight() - 1, y * 2 + dy));
							a += argb >>> 24;
							r += argb >> 16 & 0xFF;
							g += argb >> 8 & 0xFF;
							b += argb & 0xFF;
						}
					}
					out.setPixel(x, y, a / 4 << 24 | r / 4 << 16 | g / 4 << 8 | b / 4);
				}
			}
			return out;
		}
	}

	/** Textur mit linearem Filtern registrieren, falls noch nicht geschehen. */
	private static void linear(Identifier id) {
		// Set.add returns false for a known id, so each texture is loaded at most once until
		// reload().
		if (!LINEAR.add(id)) return;
		Minecraft minecraft = Minecraft.getInstance();
		try (InputStream in = minecraft.getResourceManager().open(id)) {
			com.mojang.blaze3d.platform.NativeImage image = com.mojang.blaze3d.platform.NativeImage.read(in);
			// Registered under the resource's own id, so later blits of that id sample this
			// linearly filtered copy.
			minecraft.getTextureManager().register(id, new LinearTexture(id, image));
		} catch (Exception e) {
			PrideRix.LOGGER.warn("Grafik {} fehlt", id, e);
		}
	}

	/** Verwirft Linearfilter und Symbolindex, damit sie nach einem Neuladen neu aufgebaut werden. */
	public static void reload() {
		// File textures and cached fonts are left as they are.
		LINEAR.clear();
		iconIndex = null;
	}

	private static final class LinearTexture extends net.minecraft.client.renderer.texture.DynamicTexture {
		LinearTexture(Identifier id, com.mojang.blaze3d.platform.NativeImage image) {
			super(id::toString, image);
			sampler = com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
					.getClampToEdge(com.mojang.renderpearl.api.textures.FilterMode.LINEAR);
		}
	}

	// --- Tooltips ----------------------------------------------------------------------

	private static String tooltip;
	/**
	 * One pending request: each requestTooltip call overwrites it, and drawTooltip clears it when
	 * it consumes it.
	 */
	private static int tooltipX, tooltipY;

	/**
	 * Tooltips dürfen ausstehende Rechtecke der Screens überstreichen, darum malen sie
	 * auf einem eigenen Stratum zuletzt. Pro Bild genau eine Anforderung, der letzte Aufruf
	 * gewinnt.
	 */
	public static void requestTooltip(String text, int mouseX, int mouseY) {
		tooltip = text;
		tooltipX = mouseX;
		tooltipY = mouseY;
	}

	public static void drawTooltip(GuiGraphicsExtractor g, int screenWidth, int screenHeight) {
		String text = tooltip;
		// Cleared before drawing, so a tooltip shows only in frames that request it again.
		tooltip = null;
		if (text == null) return;
		// A new stratum puts the tooltip above everything drawn so far this frame.
		g.nextStratum();
		int w = width(text, Font.BODY) + 12, h = 16;
		// Starts 8 points right of the cursor and is clamped to a 2-point margin.
		int x = Math.clamp(tooltipX + 8, 2, Math.max(2, screenWidth - w - 2));
		// Placed above the cursor when that leaves 2 points to spare, otherwise 14 points below.
		// Example: mouse y 30 gives 30 − 16 − 6 = 8, so it goes above.
		int y = tooltipY - h - 6 >= 2 ? tooltipY - h - 6 : tooltipY + 14;
		shadow(g, x, y, w, h, 0.35f);
		rect(g, x, y, w, h, 5, 0xF51B2232);
		outline(g, x, y, w, h, 5, LINE_STRONG);
		text(g, text, x + 6, y + 4, TEXT, Font.BODY);
	}

	/** Mehrzeiliger Tooltip, die erste Zeile als Titel; überlange Zeilen werden gekürzt. */
	public static void drawTooltipLines(GuiGraphicsExtractor g, List<String> lines, int mouseX, int mouseY, int screenWidth, int screenHeight) {
		if (lines == null || lines.isEmpty()) return;
		// Line width limit is the screen width minus 16, kept between 60 and 220.
		int maxText = Math.max(60, Math.min(220, screenWidth - 16));
		List<String> shown = new java.util.ArrayList<>();
		int w = 0;
		for (int i = 0; i < lines.size(); i++) {
			Font style = i == 0 ? Font.LABEL : Font.BODY;
			String line = ellipsize(lines.get(i), maxText, style);
			shown.add(line);
			w = Math.max(w, width(line, style));
		}
		w += 12;
		// 11 points per line plus 6 for padding. The first line uses LABEL in full text color, the
		// rest BODY in MUTED.
		int h = shown.size() * 11 + 6;
		int x = mouseX + 10;
		// Flips to the left of or above the cursor when it would overflow, then clamps to a
		// 2-point margin.
		if (x + w > screenWidth - 2) x = mouseX - w - 6;
		x = Math.clamp(x, 2, Math.max(2, screenWidth - w - 2));
		int y = mouseY + 12;
		if (y + h > screenHeight - 2) y = mouseY - h - 6;
		y = Math.clamp(y, 2, Math.max(2, screenHeight - h - 2));
		g.nextStratum();
		shadow(g, x, y, w, h, 0.35f);
		rect(g, x, y, w, h, 5, 0xF51B2232);
		outline(g, x, y, w, h, 5, LINE_STRONG);
		for (int i = 0; i < shown.size(); i++) {
			text(g, shown.get(i), x + 6, y + 4 + i * 11, i == 0 ? TEXT : MUTED, i == 0 ? Font.LABEL : Font.BODY);
		}
	}

	// --- Farben ---------------------------------------------------------------------

	public static int withAlpha(int color, float factor) {
		// Scales the existing alpha instead of replacing it: 0xEE (238) at factor 0.5 gives 119.
		// The factor is clamped to 0–1.
		int a = Math.round((color >>> 24 & 255) * Math.clamp(factor, 0f, 1f));
		return a << 24 | (color & 0xFFFFFF);
	}

	public static int lerp(int from, int to, float t) {
		return Draw.lerp(from, to, t);
	}

	/** Treffertest für Klicks; trägt die Fläche zusätzlich in die Zielliste ein, solange gesammelt wird. */
	public static boolean inside(double mouseX, double mouseY, float x, float y, float w, float h) {
		// Half-open test, so the right and bottom edges don't hit. Only areas larger than 3×3
		// points are recorded.
		if (targets != null && w > 3 && h > 3) targets.add(new float[] {x, y, w, h});
		return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
	}

	/** Sammelt die Trefferflächen aus {@link #inside} in {@code list}; null beendet das Sammeln. */
	public static void collectTargets(List<float[]> list) {
		// Called with a list before a pass that calls inside() and with null afterwards; the list
		// is held by reference.
		targets = list;
	}

	private static List<float[]> targets;

	/** Fokus zeigt sich nur, wenn zuletzt die Tastatur benutzt wurde. */
	public static boolean keyboardFocus(boolean focused) {
		return focused && Minecraft.getInstance().getLastInputType().isKeyboard();
	}

	/** Zweifarbiger Fokusring außen um die Fläche. */
	public static void focusRing(GuiGraphicsExtractor g, float x, float y, float w, float h, float r, float alpha) {
		// The outer ring sits 2 points out and the inner ring 1 point out, each radius grown by
		// the same amount so the curves stay concentric.
		outline(g, x - 2, y - 2, w + 4, h + 4, r + 2, withAlpha(0xE693C5FD, alpha));
		outline(g, x - 1, y - 1, w + 2, h + 2, r + 1, withAlpha(0x660F1420, alpha));
	}
}
