package dev.priderix.screen;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import dev.priderix.PrideRix;
import dev.priderix.config.HeldixConfig;
import dev.priderix.ui.Draw;
import dev.priderix.ui.Tips;
import dev.priderix.ui.Ui;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

/** Eigener Ladebildschirm: Hintergrundverlauf, Logo mit pulsierendem Glanz, runder Fortschrittsbalken und rotierende Tipps.
 *  Der Fortschritt wird per Reflection aus dem LoadingOverlay gelesen. */
public final class LoadingScreen {
	/**
	 * Both textures are registered under these ids in registerTextures and drawn only through
	 * them.
	 */
	private static final Identifier LOGO = PrideRix.id("loading/logo");
	private static final Identifier GLOW = PrideRix.id("loading/glow");

	// Pixelmaße der beiden Texturen.
	private static final int LOGO_W = 1024;
	private static final int LOGO_H = 263;
	private static final int GLOW_SIZE = 256;

	private static final int BACKGROUND = 0xFF050B18;
	private static final int TOP = 0x0B1A36;
	private static final int BOTTOM = 0x02060F;

	/** Zugriff auf LoadingOverlay#currentProgress; null, wenn das Feld nicht gefunden wird. */
	private static final VarHandle PROGRESS = progressHandle();

	/**
	 * Set only after both textures were registered. If either fails it stays false, and active()
	 * falls back to the vanilla screen.
	 */
	private static boolean texturesReady;

	/** Wird gesetzt, sobald die Schriften geladen sind; erst dann werden Tipps gezeichnet. */
	public static volatile boolean fontsReady;

	/**
	 * Static, so the shown value carries over from one overlay to the next. A lower new target
	 * makes it snap down.
	 */
	private static float shownProgress;

	private LoadingScreen() {}

	private static VarHandle progressHandle() {
		try {
			return MethodHandles.privateLookupIn(LoadingOverlay.class, MethodHandles.lookup())
					.findVarHandle(LoadingOverlay.class, "currentProgress", float.class);
		} catch (ReflectiveOperationException e) {
			PrideRix.LOGGER.warn("Ladefortschritt nicht lesbar, Ladebalken bleibt leer", e);
			return null;
		}
	}

	/** Nur zeichnen, wenn die Bilder da sind und der Nutzer den Stil nicht abgewählt hat. */
	public static boolean active() {
		return texturesReady && HeldixConfig.get().customLoadingScreen;
	}

	public static void registerTextures(TextureManager textures) {
		try {
			textures.register(LOGO, smoothTexture("logo", "/assets/priderix/textures/gui/loading_logo.png"));
			textures.register(GLOW, smoothTexture("glow", "/assets/priderix/textures/gui/loading_glow.png"));
			texturesReady = true;
		} catch (Exception e) {
			PrideRix.LOGGER.warn("Bilder f\u00fcr den Ladebildschirm fehlen, nutze den von Mojang", e);
		}
	}

	private static DynamicTexture smoothTexture(String name, String path) throws Exception {
		try (InputStream in = LoadingScreen.class.getResourceAsStream(path)) {
			// getResourceAsStream returns null for a missing resource. Throwing here lets
			// registerTextures catch it and fall back.
			if (in == null) throw new IllegalStateException(path + " fehlt");
			NativeImage image = NativeImage.read(in);
			// Linearer Filter, damit die Bilder beim Skalieren nicht gezackt aussehen.
			return new DynamicTexture(() -> "PrideRix " + name, image) {
				{
					// Set in the initializer of the anonymous subclass, so the sampler replaces
					// the default as soon as the texture is built. Clamp-to-edge keeps scaled
					// borders from picking up pixels from the opposite side.
					this.sampler = RenderSystem.getSamplerCache()
							.getClampToEdge(FilterMode.LINEAR);
				}
			};
		}
	}

	/** Hintergrundfarbe: die eigene, wenn aktiv, sonst die von vanilla. */
	public static int background(IntSupplier vanilla) {
		return active() ? BACKGROUND : vanilla.getAsInt();
	}

	private static int logoWidth(GuiGraphicsExtractor g) {
		// 60% of the GUI width, but at most 420 and 1.5 times the height. For example, 640x360
		// gives min(384, 420, 540) = 384.
		return Math.round(Math.min(g.guiWidth() * 0.6f, Math.min(420, g.guiHeight() * 1.5f)));
	}

	private static int logoY(GuiGraphicsExtractor g, int logoH) {
		return Math.round(g.guiHeight() * 0.45f) - logoH / 2;
	}

	/** Verlauf über den ganzen Bildschirm, darauf Glanz und Logo. */
	public static void logo(GuiGraphicsExtractor g, int color) {
		int w = g.guiWidth();
		int h = g.guiHeight();
		// Nur die Deckkraft der übergebenen Farbe übernehmen.
		int alpha = ARGB.alpha(color);
		g.fillGradient(0, 0, w, h, alpha << 24 | TOP, alpha << 24 | BOTTOM);

		int logoW = logoWidth(g);
		// Keeps the image's aspect ratio with integer division. For example, 420 wide gives
		// 420*263/1024 = 107.
		int logoH = logoW * LOGO_H / LOGO_W;
		int logoX = (w - logoW) / 2;
		int logoY = logoY(g, logoH);
		// Ranges from 0.7 to 1.0, with one period of about 4.4 s (2π·700 ms).
		float pulse = 0.85f + 0.15f * (float) Math.sin(System.currentTimeMillis() / 700.0);
		int glowSize = Math.round(logoW * 1.5f);
		int glowAlpha = Math.round(alpha * pulse);
		// A square 1.5 times the logo width, centred on the logo's centre.
		g.blit(RenderPipelines.GUI_TEXTURED, GLOW, (w - glowSize) / 2, logoY + logoH / 2 - glowSize / 2, 0, 0, glowSize, glowSize,
				GLOW_SIZE, GLOW_SIZE, GLOW_SIZE, GLOW_SIZE, ARGB.color(glowAlpha, 0xFF, 0xFF, 0xFF));
		g.blit(RenderPipelines.GUI_TEXTURED, LOGO, logoX, logoY, 0, 0, logoW, logoH, LOGO_W, LOGO_H, LOGO_W, LOGO_H, color);
	}

	/** Der Ladebalken unter dem Logo, darunter ein Tipp. */
	public static void progress(LoadingOverlay overlay, GuiGraphicsExtractor g, float opacity) {
		// Without the handle the target stays 0 and the bar stays empty.
		float target = PROGRESS == null ? 0f : (float) PROGRESS.get(overlay);
		// Sanft nachziehen; fällt der Wert, sofort folgen.
		shownProgress += (target - shownProgress) * 0.2f;
		if (target < shownProgress) shownProgress = target;

		int logoW = logoWidth(g);
		int logoH = logoW * LOGO_H / LOGO_W;
		int barW = Math.round(logoW * 0.62f);
		int barH = 4;
		int x = (g.guiWidth() - barW) / 2;
		int y = logoY(g, logoH) + logoH + Math.max(8, Math.round(g.guiHeight() * 0.05f));
		int alpha = Math.round(Math.clamp(opacity, 0f, 1f) * 255);
		// Checked after the easing, so shownProgress keeps moving while the bar is invisible.
		if (alpha <= 4) return;

		// Spur: runder, halbtransparenter Träger.
		Draw.rounded(g, x, y, barW, barH, Draw.withAlpha(0x33FFFFFF, alpha / 255f));
		int fill = Math.round(barW * Math.clamp(shownProgress, 0f, 1f));
		// Below 2 px the highlight line from x+1 to x+fill-1 would be empty.
		if (fill >= 2) {
			Draw.rounded(g, x, y, fill, barH, Draw.withAlpha(0xFF38BDF8, alpha / 255f));
			g.fill(x + 1, y, x + fill - 1, y + 1, Draw.withAlpha(0x80FFFFFF, alpha / 255f));
			// Ein schmaler glänzender Streifen wandert durch den gefüllten Teil.
			int shine = Math.max(6, barW / 8);
			// Moves 1 px every 4 ms and starts fully left of the bar. The from/to clamp below clips it
			// to the filled part.
			int shineX = x + (int) ((System.currentTimeMillis() / 4) % (fill + shine)) - shine;
			int from = Math.max(x, shineX);
			int to = Math.min(x + fill, shineX + shine);
			if (to > from) g.fill(from, y, to, y + barH, Draw.withAlpha(0x66E0F2FE, alpha / 255f));
		}

		if (fontsReady) {
			Tips.Tip tip = Tips.rotating(6);
			// The text may use at least 120 px, even on very narrow screens.
			String text = Ui.ellipsize(tip.text(), Math.max(120, g.guiWidth() - 40), Ui.Font.SMALL);
			int tw = Ui.width(text, Ui.Font.SMALL) + 14;
			int tx = (g.guiWidth() - tw) / 2;
			int ty = y + barH + 12;
			float a = alpha / 255f;
			Ui.icon(g, tip.icon(), tx, ty - 1, 9f, Draw.withAlpha(0xFF7DD3FC, a));
			Ui.text(g, text, tx + 14, ty, Draw.withAlpha(0xFFB9CBE6, a), Ui.Font.SMALL);
		}
	}
}
