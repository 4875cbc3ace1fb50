package dev.priderix.screen;

import dev.priderix.cosmetic.Capes;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Tips;
import dev.priderix.ui.Ui;
import dev.priderix.ui.WidgetStyle;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

/** Tippkarte am unteren Rand von Ladebildschirmen, bei genug Höhe mit einer Figur im ausgewählten Umhang. */
public final class LoadingTips {
	/** Startzeit für die Animation der Figur. */
	private static final long START = System.nanoTime();

	private LoadingTips() {}

	/** Zeichnet die Tippkarte, wenn der eigene Stil aktiv ist und der Bildschirm groß genug ist. */
	public static void draw(Screen screen, GuiGraphicsExtractor g) {
		if (!WidgetStyle.enabled()) return;

		Minecraft mc = Minecraft.getInstance();
		int w = g.guiWidth();
		int h = g.guiHeight();
		// Below 240x170 no card is drawn at all.
		if (w < 240 || h < 170) return;

		Tips.Tip tip = Tips.rotating(7);
		int cardW = Math.min(440, w - 24);
		// Die Figur nur bei genug Höhe.
		boolean figure = h >= 230;
		int figW = figure ? 46 : 0;
		int textX0 = 14 + (figure ? figW + 6 : 0);
		// Höchstens zwei Zeilen Tipptext.
		List<FormattedCharSequence> lines = Ui.wrap(tip.text(), cardW - textX0 - 14, Ui.Font.BODY);
		// Keeps only the first two lines as a view. Card height is 30 + 11 per line, e.g. 52 for
		// two lines.
		if (lines.size() > 2) lines = lines.subList(0, 2);
		int cardH = 30 + lines.size() * 11;
		int x = (w - cardW) / 2;
		// Leaves a 14 px margin to the bottom edge.
		int y = h - cardH - 14;

		Ui.shadow(g, x, y, cardW, cardH, 0.35f);
		Ui.rect(g, x, y, cardW, cardH, 12f, 0xE00F1420);
		Ui.outline(g, x, y, cardW, cardH, 12f, 0x2AFFFFFF);

		if (figure) {
			// Schatten unter der Figur, die oben über die Karte hinausragt.
			float seconds = (System.nanoTime() - START) / 1e9f;
			Ui.rect(g, x + 10, y + cardH - 10, figW - 4, 6f, 3f, 0x3D3B82F6);
			// The figure area starts 40 px above the card and ends 6 px above its bottom edge.
			Capes.drawShowcase(g, Shell.skin(mc).get(), Capes.selected(), x + 8, y - 40, x + 8 + figW, y + cardH - 6, seconds);
		}

		int tx = x + textX0;
		Ui.rect(g, tx, y + 9, 14f, 14f, 4f, 0x2B3B82F6);
		Ui.icon(g, tip.icon(), tx + 2.5f, y + 11.5f, 9f, 0xFF93C5FD);
		Ui.text(g, "TIPP", tx + 20, y + 13, 0xFF93C5FD, Ui.Font.SMALL);

		int ly = y + 27;
		for (FormattedCharSequence line : lines) {
			g.text(mc.font, line, tx, ly, 0xFFEEF2F8, false);
			ly += 11;
		}
	}
}
