package dev.priderix.screen;

import dev.priderix.ui.Ui;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * One row of a recently-visited list (a world or a server). A whole-row button —
 * the row *is* the action, so it reads as a button, not a checkbox. It shows the
 * entry's preview image when one is loaded; otherwise a subtle icon tile stands
 * in. Fed by a supplier; while the supplier returns null the row draws nothing
 * and can't be pressed.
 */
public class RecentRow extends AbstractButton {
	/**
	 * One entry ready to draw: title, detail line, a fallback icon, an optional
	 * loaded preview {@code image} (a 64x64 texture) and the click {@code action}.
	 */
	public record Entry(String title, String detail, String icon, Identifier image, Runnable action) {}

	/**
	 * Read on every frame and every press, so the row follows a list that changes while shown.
	 */
	private final Supplier<Entry> entry;
	private float hover;

	public RecentRow(int x, int y, int width, int height, Supplier<Entry> entry) {
		super(x, y, width, height, Component.empty());
		this.entry = entry;
	}

	@Override
	public void onPress(InputWithModifiers input) {
		// Checked again because the entry may have gone since the last frame.
		var e = entry.get();
		if (e != null) {
			e.action().run();
		}
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		var e = entry.get();
		// An empty row renders nothing and can't be pressed.
		active = e != null;
		if (e == null) {
			return;
		}
		setMessage(Component.literal(e.title()));
		boolean hovered = isHoveredOrFocused();
		// Moves 35% of the remaining distance per frame: 0, 0.35, 0.58, and so on.
		hover += ((hovered ? 1f : 0f) - hover) * 0.35f;
		int x = getX(), y = getY(), w = getWidth(), h = getHeight();
		if (hover > 0.01f) {
			Ui.rect(g, x, y, w, h, 8f, Ui.withAlpha(0x18FFFFFF, hover * alpha));
		}
		// Tile size is at most 24 and leaves 4 px above and below. For example, height 20 gives
		// 12.
		int size = Math.min(24, h - 8);
		int ix = x + 6;
		int iy = y + (h - size) / 2;
		if (e.image() != null) {
			// Loaded preview: a 64x64 texture.
			g.blit(RenderPipelines.GUI_TEXTURED, e.image(), ix, iy, 0f, 0f, size, size, 64, 64, 64, 64,
					Ui.withAlpha(-1, alpha));
			Ui.outline(g, ix, iy, size, size, 3f, Ui.withAlpha(0x2AFFFFFF, alpha));
		} else {
			Ui.rect(g, ix, iy, size, size, 6f, Ui.withAlpha(0x1AFFFFFF, alpha));
			Ui.icon(g, e.icon(), ix + (size - 12) / 2f, iy + (size - 12) / 2f, 12f, Ui.withAlpha(0xFF9BA6B8, alpha));
		}
		int textX = ix + size + 9;
		// Keeps 20 px at the right for the play arrow.
		int textW = w - (textX - x) - 20;
		String title = Ui.ellipsize(e.title(), textW, Ui.Font.LABEL);
		Ui.text(g, title, textX, y + h / 2 - 10, Ui.withAlpha(0xFFEEF2F8, alpha), Ui.Font.LABEL);
		String detail = Ui.ellipsize(e.detail(), textW, Ui.Font.SMALL);
		Ui.text(g, detail, textX, y + h / 2 + 2, Ui.withAlpha(0xFF667186, alpha), Ui.Font.SMALL);
		if (hover > 0.01f) {
			int ar = 9;
			Ui.icon(g, "play", x + w - 16, y + (h - ar) / 2f, ar, Ui.withAlpha(0xFF93C5FD, hover * alpha));
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		defaultButtonNarrationText(output);
	}
}
