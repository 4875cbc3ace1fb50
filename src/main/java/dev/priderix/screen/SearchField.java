/*
 * A single-line search box that keeps its text as a plain string with no cursor position, so
 * typing and paste append at the end and Backspace removes from the end. Every user edit goes
 * through changed, which truncates to maxLength and calls the responder only when the text really
 * differs. Rendering eases a hover factor, then draws the pill, icon, hint or the visible tail of
 * the text, a clear button and a blinking caret. A click in the rightmost 16 px clears the text,
 * Enter runs the optional callback, and Escape clears unless keepOnEscape was called.
 */
package dev.priderix.screen;

import dev.priderix.ui.Ui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/** Client custom search box — dark rounded pill, icon, hint, caret, clear button. */
public class SearchField extends AbstractWidget {
	/**
	 * Enforced only in changed, so a longer value given to setValue stays until the next edit
	 * truncates it.
	 */
	private int maxLength = 48;
	private final String hint;
	private String value = "";
	private Consumer<String> responder = s -> {};
	/**
	 * Blend factor in 0..1 that moves toward 1 while hovered or focused and back toward 0
	 * otherwise.
	 */
	private float hover;
	private String icon = "search";
	private Runnable onEnter;
	private boolean clearOnEscape = true;

	public SearchField(int x, int y, int width, int height, String hint) {
		super(x, y, width, height, Component.literal(hint));
		this.hint = hint;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		// Neither truncates nor calls the responder.
		this.value = value == null ? "" : value;
	}

	public void setResponder(Consumer<String> responder) {
		this.responder = responder;
	}

	public SearchField withIcon(String icon) {
		this.icon = icon;
		return this;
	}

	public SearchField withMaxLength(int maxLength) {
		this.maxLength = maxLength;
		return this;
	}

	public SearchField keepOnEscape() {
		this.clearOnEscape = false;
		return this;
	}

	/** Runs when Enter is pressed in the focused field. */
	public void setOnEnter(Runnable onEnter) {
		this.onEnter = onEnter;
	}

	/**
	 * Pasting 60 characters with the default limit of 48 keeps the first 48; an unchanged result
	 * returns early, so the responder never sees duplicates.
	 */
	private void changed(String newValue) {
		if (newValue.length() > maxLength) {
			newValue = newValue.substring(0, maxLength);
		}
		if (newValue.equals(this.value)) {return;}
		this.value = newValue;
		this.responder.accept(this.value);
	}

	@Override
	protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		// Each frame closes 35% of the remaining gap, e.g. 0 → 0.35 → 0.5775 after focusing.
		hover += ((isHovered() || isFocused() ? 1f : 0f) - hover) * 0.35f;
		int x = getX();
		int y = getY();
		int w = getWidth();
		int h = getHeight();
		float r = h / 2f;
		float a = this.alpha;
		Ui.rect(g, x, y, w, h, r, Ui.withAlpha(Ui.lerp(0x12FFFFFF, 0x1CFFFFFF, hover), a));
		Ui.outline(g, x, y, w, h, r, Ui.withAlpha(isFocused() ? 0x993B82F6 : 0x16FFFFFF, a));

		int iconSize = 10;
		Ui.icon(g, icon, x + 7, y + (h - iconSize) / 2f, iconSize, Ui.withAlpha(isFocused() ? 0xFF93C5FD : 0xFF667186, a));
		int textX = x + 7 + iconSize + 5;
		// Reserves 8 px on the right, or 18 px when the clear button is drawn; with w=120 and
		// text, textW = 120 − 22 − 18 = 80.
		int textW = w - (textX - x) - (value.isEmpty() ? 8 : 18);
		int textY = y + (h - 8) / 2;

		if (value.isEmpty()) {
			Ui.text(g, Ui.ellipsize(hint, textW, Ui.Font.BODY), textX, textY, Ui.withAlpha(0xFF667186, a), Ui.Font.BODY);
		} else {
			String shown = value;
			// Drops leading characters until the text fits, so the end where typing happens stays
			// visible.
			while (shown.length() > 1 && Ui.width(shown, Ui.Font.BODY) > textW) {shown = shown.substring(1);}
			Ui.text(g, shown, textX, textY, Ui.withAlpha(0xFFEEF2F8, a), Ui.Font.BODY);
			textX += Ui.width(shown, Ui.Font.BODY);
			// Clear button.
			boolean overClear = Ui.inside(mouseX, mouseY, x + w - 16, y, 16, h);
			Ui.icon(g, "close", x + w - 13, y + (h - 8) / 2f, 8, Ui.withAlpha(overClear ? 0xFFEEF2F8 : 0xFF667186, a));
		}
		// Caret.
		if (isFocused() && (System.currentTimeMillis() / 530L) % 2 == 0) {
			// The caret blinks by toggling every 530 ms and sits just after the shown text.
			Ui.rect(g, textX + 1, textY - 1, 1, 10, 0, Ui.withAlpha(0xFF93C5FD, a));
		}
	}

	@Override
	public void setFocused(boolean focused) {
		// A repeated unfocus is ignored, so the focus-change notice only fires on a real change or
		// a focus request.
		if (!isFocused() && !focused) {return;}
		super.setFocused(focused);
		Minecraft.getInstance().onTextInputFocusChange(this, focused);
	}

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		// The 16 px strip matches the hover test of the clear icon.
		if (!value.isEmpty() && event.x() >= getX() + getWidth() - 16) {
			changed("");
		}
	}

	@Override
	public void playDownSound(SoundManager soundManager) {}

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (!isFocused() || !event.isAllowedChatCharacter()) {return false;}
		changed(value + event.codepointAsString());
		return true;
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!isFocused()) {return false;}
		int key = event.key();
		// Backspace.
		if (key == 42) {
			if (value.isEmpty()) {return true;}
			if (event.hasControlDown()) {
				// Trailing spaces are stripped before searching, so "red stone  " becomes "red "
				// and "stone" becomes "".
				String trimmed = value.stripTrailing();
				int cut = trimmed.lastIndexOf(' ');
				changed(cut < 0 ? "" : trimmed.substring(0, cut + 1));
			} else {
				// Removes a whole code point, so a surrogate pair goes in one press.
				changed(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
			}
			return true;
		}
		if (event.isPaste()) {
			// Line breaks and tabs become spaces to keep the value on one line.
			String clip = Minecraft.getInstance().keyboardHandler.getClipboard().replaceAll("[\\r\\n\\t]", " ");
			changed(value + clip);
			return true;
		}
		// Enter / keypad Enter.
		if ((key == 40 || key == 88) && onEnter != null) {
			// Without a callback the key falls through and returns false.
			onEnter.run();
			return true;
		}
		// Escape.
		if (key == 41 && !value.isEmpty() && clearOnEscape) {
			// Escape is consumed only when it actually clears, leaving it to the screen otherwise.
			changed("");
			return true;
		}
		return false;
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) {
		output.add(NarratedElementType.TITLE, Component.literal(hint + (value.isEmpty() ? "" : ": " + value)));
	}
}
