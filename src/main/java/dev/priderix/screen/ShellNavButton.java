/*
 * A navigation-bar entry drawn in one of two styles. The category style is a pill with an icon, an
 * optional label and a dot when the section has a badge. The page style is a tab with an optional
 * icon, an ellipsized title and a badge chip. The static factories fix the kind and whether the
 * icon and label show, and the width helpers repeat the drawing code's measurements so callers can
 * size an entry before building it. Each frame eases the hover value, then draws in the entry's
 * style.
 */
package dev.priderix.screen;

import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Ein Eintrag der Navigationsleiste: entweder eine Hauptkategorie oder eine
 * Seite im Stil schmaler Tabs.
 */
public class ShellNavButton extends AbstractButton {

  public enum Kind {
    CATEGORY,
    PAGE
  }

  /**
   * Edge length of every icon in pixels; the width helpers and the drawing code both add it plus a
   * 5-pixel gap.
   */
  private static final int ICON = 10;

  private final Kind kind;
  private final Shell.Section section;
  private final Shell.Page page;
  private final boolean selected;
  private final boolean showIcon;
  private final boolean showLabel;
  private final Runnable action;
  /**
   * Eased highlight between 0 and 1, kept across frames; its target stays 0 while the entry is
   * selected.
   */
  private float hover;

  private ShellNavButton(
      Kind kind,
      int x,
      int y,
      int w,
      int h,
      Shell.Section section,
      Shell.Page page,
      boolean selected,
      boolean showIcon,
      boolean showLabel,
      Runnable action) {
    // Categories show the section label, pages the page title; this text also feeds the default
    // narration.
    super(
        x,
        y,
        w,
        h,
        Component.literal(kind == Kind.CATEGORY ? section.label : page.title()));
    this.kind = kind;
    this.section = section;
    this.page = page;
    this.selected = selected;
    this.showIcon = showIcon;
    this.showLabel = showLabel;
    this.action = action;
  }

  public static ShellNavButton category(
      int x,
      int y,
      int w,
      int h,
      Shell.Section section,
      Shell.Page target,
      boolean selected,
      boolean showLabel,
      Runnable action) {
    // Categories always show their icon; the page argument is the target that the action opens.
    return new ShellNavButton(
        Kind.CATEGORY, x, y, w, h, section, target, selected, true, showLabel, action);
  }

  public static ShellNavButton page(
      int x,
      int y,
      int w,
      int h,
      Shell.Page page,
      boolean selected,
      boolean showIcon,
      Runnable action) {
    // Pages always show their label, and their section comes from the page itself.
    return new ShellNavButton(
        Kind.PAGE, x, y, w, h, page.section, page, selected, showIcon, true, action);
  }

  /** Breite einer Kategorie: Icon + Abstand + Label. */
  public static int categoryWidth(Shell.Section section, boolean showLabel) {
    // With a label 40 pixels wide: 10 + 5 + 40 + 18 = 73; icon-only categories are a fixed 24.
    return showLabel ? ICON + 5 + Ui.width(section.label, Ui.Font.LABEL) + 18 : 24;
  }

  /** Breite eines Seiten-Tabs je nach Platz. */
  public static int pageWidth(Shell.Page page, boolean showIcon, int pad) {
    // Example: title 30, pad 9, icon shown, one-character badge: 30 + 18 + 15 + 13 + 5 = 81.
    int w = Ui.width(page.title(), Ui.Font.LABEL) + pad * 2;
    if (showIcon) w += ICON + 5;
    String badge = Shell.badge(page);
    if (badge != null) w += badgeWidth(badge) + 5;
    return w;
  }

  private static int badgeWidth(String badge) {
    // A badge is never narrower than 13: a text width of 3 gives 13, a width of 10 gives 18.
    return Math.max(13, Ui.width(badge, Ui.Font.SMALL) + 8);
  }

  public Kind kind() {
    return kind;
  }

  public Shell.Section section() {
    return section;
  }

  public Shell.Page page() {
    return page;
  }

  public boolean selected() {
    return selected;
  }

  /** Ausloesen ohne Sound (Tastatur-Schnellsprung). */
  public void activate() {
    if (!selected) action.run();
  }

  @Override
  public void onPress(InputWithModifiers input) {
    // A selected entry ignores presses, so clicking the current page runs nothing.
    if (!selected) action.run();
  }

  @Override
  public void playDownSound(SoundManager soundManager) {
    soundManager.play(
        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
  }

  @Override
  protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    boolean interactive = this.active && isHoveredOrFocused();
    // Each frame closes 35% of the gap to the target: starting from 0, it goes 0.35, then about
    // 0.58, then 0.73.
    hover += ((interactive && !selected ? 1f : 0f) - hover) * 0.35f;

    if (kind == Kind.CATEGORY) {
      drawCategory(g, mouseX, mouseY, interactive);
    } else {
      drawPage(g, mouseX, mouseY, interactive);
    }
    // The focus ring is drawn only when Ui.keyboardFocus accepts the focus state.
    if (Ui.keyboardFocus(isFocused())) {
      Ui.focusRing(g, getX(), getY(), getWidth(), getHeight(), 7f, alpha);
    }
  }

  private void drawCategory(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean interactive) {
    int x = getX();
    int y = getY();
    int w = getWidth();
    int h = getHeight();
    // A radius of half the height rounds the ends into a full pill.
    float r = h / 2f;

    if (selected) {
      Ui.rect(g, x, y, w, h, r, Ui.withAlpha(0x2B3B82F6, alpha));
      Ui.outline(g, x, y, w, h, r, Ui.withAlpha(0x403B82F6, alpha));
    } else if (hover > 0.01f) {
      Ui.rect(g, x, y, w, h, r, Ui.withAlpha(0x18FFFFFF, hover * alpha));
    }

    int color = selected ? 0xFFEEF2F8 : Ui.lerp(0xFF9BA6B8, 0xFFEEF2F8, hover);
    int iconC = selected ? 0xFF93C5FD : color;
    // The category badge depends on whether a level is loaded.
    String chip = Shell.badge(section, Minecraft.getInstance().level != null);
    float iy = y + (h - ICON) / 2f;

    // Icon-only mode centres the icon and puts the dot at its upper right. A tooltip then stands
    // in for the hidden label and includes the badge text.
    if (!showLabel) {
      float ix = x + (w - ICON) / 2f;
      Ui.icon(g, section.icon, ix, iy, ICON, Ui.withAlpha(iconC, alpha));
      if (chip != null) {
        Ui.circle(g, ix + ICON, iy, 2.5f, Ui.withAlpha(0xFF3B82F6, alpha));
      }
      if (isHovered()) {
        Ui.requestTooltip(
            section.label + (chip != null ? " (" + chip + ")" : ""), mouseX, mouseY);
      }
      return;
    }

    int ix = x + 9;
    Ui.icon(g, section.icon, ix, iy, ICON, Ui.withAlpha(iconC, alpha));
    Ui.text(g, section.label, ix + ICON + 5, y + (h - 8) / 2, Ui.withAlpha(color, alpha), Ui.Font.LABEL);
    if (chip != null) {
      // A dark 3-pixel disc under the 2.2-pixel blue dot keeps the dot apart from the icon.
      Ui.circle(g, ix + ICON, iy, 3f, Ui.withAlpha(0xFF0F1420, alpha));
      Ui.circle(g, ix + ICON, iy, 2.2f, Ui.withAlpha(0xFF3B82F6, alpha));
    }
  }

  private void drawPage(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean interactive) {
    int x = getX();
    int y = getY();
    int w = getWidth();
    int h = getHeight();
    boolean danger = page == Shell.Page.QUIT; // beim Hover rot hervorgehoben

    // Keine Dauer-Umrandung, nur der Hover-Schimmer; die gemeinsame
    // Gleitlinie markiert die Auswahl.
    if (hover > 0.01f)
      Ui.rect(g, x + 1, y + 2, w - 2, h - 5, 6f, Ui.withAlpha(0x18FFFFFF, hover * alpha));

    int color = selected
        ? 0xFFEEF2F8
        : interactive ? (danger ? 0xFFF87171 : 0xFFEEF2F8) : 0xFF9BA6B8;
    int iconC = selected ? 0xFF93C5FD : color;
    String label = page.title();
    String chip = Shell.badge(page);
    // Same sum as pageWidth without padding, so the content can be centred in the given width.
    int content = Ui.width(label, Ui.Font.LABEL)
        + (showIcon ? ICON + 5 : 0)
        + (chip != null ? badgeWidth(chip) + 5 : 0);
    // With w = 80 and content 60 the content starts at x + 10. If the content is wider than w, it
    // starts 4 pixels in.
    int cx = x + Math.max(4, (w - content) / 2);
    int textY = y + (h - 8) / 2 - 1;

    if (showIcon) {
      Ui.icon(g, page.icon, cx, textY - 1, ICON, Ui.withAlpha(iconC, alpha));
      cx += ICON + 5;
    }
    // Room for the title leaves the badge width plus 9 pixels when a chip is present, otherwise 4.
    int room = (x + w) - cx - (chip != null ? badgeWidth(chip) + 9 : 4);
    String shown = Ui.ellipsize(label, room, Ui.Font.LABEL);
    Ui.text(g, shown, cx, textY, Ui.withAlpha(color, alpha), Ui.Font.LABEL);
    cx += Ui.width(shown, Ui.Font.LABEL) + 5;

    if (chip != null) {
      int bw = badgeWidth(chip);
      Ui.rect(g, cx, textY - 1, bw, 11, 5.5f, Ui.withAlpha(0xFF3B82F6, alpha));
      Ui.textCentered(g, chip, cx + bw / 2, textY + 1, Ui.withAlpha(0xFFFFFFFF, alpha), Ui.Font.SMALL);
    }
    // The full title appears as a tooltip only when it was shortened.
    if (!shown.equals(label) && isHovered()) {
      Ui.requestTooltip(label, mouseX, mouseY);
    }
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput narration) {
    defaultButtonNarrationText(narration);
  }
}
