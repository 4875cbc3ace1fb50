/*
 * Redraws vanilla widget sprites and menu textures in a flat, rounded look while the customMenus
 * setting is on. sprite and texture take a resource id and a draw area. They return true when they
 * drew a replacement and false when the caller should draw the vanilla version. Only ids in the
 * "minecraft" namespace with a known path are replaced. Both read the config on every call, so
 * toggling the setting takes effect on the next call.
 */
package dev.priderix.ui;

import dev.priderix.config.HeldixConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Zeichnet die Vanilla-Widget-Sprites und Menütexturen im Heldix-Stil, sodass auch Vanilla-Screens
 * ohne eigene Anpassung im Heldix-Stil erscheinen.
 */
public final class WidgetStyle {

	private static final String MINECRAFT = "minecraft";

	private WidgetStyle() {
	}

	public static boolean enabled() {
		return HeldixConfig.get().customMenus;
	}

	/**
	 * Zeichnet die Atlas-Sprites der Widgets und liefert {@code true}, wenn das Menüsystem eine
	 * Vanilla-Darstellung ersetzt hat.
	 */
	public static boolean sprite(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h, int color) {
		if (!enabled() || !MINECRAFT.equals(id.getNamespace())) {
			return false;
		}
		String path = id.getPath();
		if (!path.startsWith("widget/")) {
			return false;
		}
		// The sprite colour's alpha byte becomes a 0–1 factor applied to every replacement colour,
		// so faded widgets stay faded: 0x80FFFFFF gives 128/255 ≈ 0.5.
		float a = ((color >>> 24) & 0xFF) / 255f;
		switch (path) {
			case "widget/button" -> button(g, x, y, w, h, a, false, true);
			case "widget/button_highlighted" -> button(g, x, y, w, h, a, true, true);
			case "widget/button_disabled" -> button(g, x, y, w, h, a, false, false);
			// EditBox und Slider zeichnen dieselbe abgerundete Fläche – sie sehen danach gleich aus.
			case "widget/text_field", "widget/slider" -> field(g, x, y, w, h, a, false);
			case "widget/text_field_highlighted", "widget/slider_highlighted" -> field(g, x, y, w, h, a, true);
			case "widget/slider_handle" -> handle(g, x, y, w, h, a, false);
			case "widget/slider_handle_highlighted" -> handle(g, x, y, w, h, a, true);
			// A 2-pixel vertical track centred in the given area.
			case "widget/scroller_background" -> g.fill(x + w / 2 - 1, y, x + w / 2 + 1, y + h,
					Draw.withAlpha(0x26FFFFFF, a));
			// The thumb is inset 1 pixel on each side, is at least 2 wide and has a radius of half
			// its width. With w = 6 it is 4 wide with radius 2.
			case "widget/scroller" -> Ui.rect(g, x + 1, y, Math.max(2, w - 2), h, Math.max(1.0F, (w - 2) / 2f),
					Draw.withAlpha(0x88FFFFFF, a));
			default -> {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ersetzt auch die großen Hintergrund- und Trennlinien-Texturen.
	 */
	public static boolean texture(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h) {
		if (!enabled() || !MINECRAFT.equals(id.getNamespace())) {
			return false;
		}
		switch (id.getPath()) {
			case "textures/gui/menu_background.png" -> menuBackground(g, x, y, w, h);
			case "textures/gui/inworld_menu_background.png" ->
					g.fillGradient(x, y, x + w, y + h, 0x400A1628, 0x90050B16);
			case "textures/gui/menu_list_background.png",
					"textures/gui/inworld_menu_list_background.png" ->
					g.fill(x, y, x + w, y + h, 0x12FFFFFF);
			case "textures/gui/header_separator.png",
					"textures/gui/inworld_header_separator.png" -> {
				// A 1-pixel line runs along the bottom row, with an accent over its middle half: w
				// = 200 starts the accent at x+50, 100 wide.
				g.fill(x, y + h - 1, x + w, y + h, 0x30FFFFFF);
				Draw.accentLine(g, x + w / 4, y + h - 1, w / 2, 1);
			}
			case "textures/gui/footer_separator.png",
					"textures/gui/inworld_footer_separator.png" ->
					g.fill(x, y, x + w, y + 1, 0x30FFFFFF);
			default -> {
				return false;
			}
		}
		return true;
	}

	/** Auswahl-Fläche für Listeneinträge. */
	public static void selection(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean focused) {
		// Translucent blue fill. A focused entry gets a fully opaque outline, any other entry a
		// lighter one.
		Ui.rect(g, x, y, w, h, 6f, 0x1F3B82F6);
		Ui.outline(g, x, y, w, h, 6f, focused ? 0xFF3B82F6 : 0x993B82F6);
	}

	/** Im Hauptmenü (ohne Welt) liegt der Heldix-Hintergrund unter dem Verlauf. */
	private static void menuBackground(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		// Outside a world the background covers the whole GUI size regardless of the given area,
		// and the gradient then darkens only that area.
		if (HeldixConfig.get().heldixBackground && Minecraft.getInstance().level == null) {
			Ui.background(g, g.guiWidth(), g.guiHeight(), 1.0F);
		}
		g.fillGradient(x, y, x + w, y + h, 0x8C060A13, 0xC7060A13);
	}

	private static void button(GuiGraphicsExtractor g, int x, int y, int w, int h, float a,
			boolean hovered, boolean enabled) {
		// The radius is capped at half the height so short buttons become pills: h = 20 gives 6, h
		// = 8 gives 4.
		float r = Math.min(6f, h / 2f);
		if (!enabled) {
			Ui.rect(g, x, y, w, h, r, Draw.withAlpha(0x0CFFFFFF, a));
			Ui.outline(g, x, y, w, h, r, Draw.withAlpha(0x12FFFFFF, a));
			// Disabled buttons ignore hover and get only a faint fill and outline.
			return;
		}
		Ui.rect(g, x, y, w, h, r, Draw.withAlpha(hovered ? 0x2EFFFFFF : 0x1AFFFFFF, a));
		Ui.outline(g, x, y, w, h, r, Draw.withAlpha(hovered ? 0x993B82F6 : 0x2AFFFFFF, a));
	}

	private static void field(GuiGraphicsExtractor g, int x, int y, int w, int h, float a, boolean focused) {
		float r = Math.min(6f, h / 2f);
		Ui.rect(g, x, y, w, h, r, Draw.withAlpha(0x99060A13, a));
		Ui.outline(g, x, y, w, h, r, Draw.withAlpha(focused ? 0x993B82F6 : 0x2AFFFFFF, a));
	}

	private static void handle(GuiGraphicsExtractor g, int x, int y, int w, int h, float a, boolean hovered) {
		// Two overlapping rectangles, one 1 pixel narrower and one 1 pixel shorter on each side,
		// leave the four corner pixels empty.
		Ui.rect(g, x + 1, y, w - 2, h, 0f, Draw.withAlpha(hovered ? 0xFFFFFFFF : 0xFFDCE6F5, a));
		Ui.rect(g, x, y + 1, w, h - 2, 0f, Draw.withAlpha(hovered ? 0xFFFFFFFF : 0xFFDCE6F5, a));
	}
}
