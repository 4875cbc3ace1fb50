package dev.priderix.screen;

import dev.priderix.config.HeldixConfig;
import dev.priderix.ui.Draw;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Basis fuer alle Heldix-Seiten: die gemeinsame Navigationsleiste
 * (Hauptkategorien + Seiten), die Kopfzeile und ein geteilter
 * Inhaltsbereich. Beim Oeffnen gleitet der Inhalt ein.
 */
public abstract class ShellScreen extends Screen {

  protected static final int TOOLBAR_H = 24;
  private int toolbarH = TOOLBAR_H;
  protected static final int TAB_H = 20;
  // Animierte Unterstreichung der Leiste und Auswahlpille der Reiter.
  private static float lineX = -1f;
  private static float lineW;
  private static Shell.Section lineSection;
  private static float pillX = -1f;
  private static float pillW;
  private static Shell.Page pillHead;

  private boolean accountsInNav; // gebaut mit Konten-Eintrag?
  private boolean tabsInline; // Reiter teilen sich die Zeile mit den Aktionen?
  private boolean toolbar; // Koepfe-Zeile vorhanden?

  protected final Shell.Page page;
  protected final long openedAt = Shell.openedAt();
  /**
   * Per instance, so the content slide restarts on every screen, while fade follows
   * Shell.openedAt().
   */
  private final long contentAt = System.nanoTime();

  protected List<ShellNavButton> nav = new ArrayList<>();
  protected List<ShellTab> tabs = new ArrayList<>();

  /** Koepfe-Zeile des Inhalts; folgt der Fenster-Layoutstufe. */
  protected int toolbarY;

  /** Unterkante des Kopfbereichs (Kopfzeile und ggf. eigene Reiterzeile). */
  protected int headerBottom;

  /** Aktuelles Fenster-Rechteck (folgt der Bildschirmgroesse). */
  protected Shell.Rect window;

  // Geteilter Inhaltsbereich; alle Seiten rechnen ihren Inhalt relativ zu
  // diesem Rahmen.
  protected int contentX;
  protected int contentY;
  protected int contentW;
  protected int contentH;
  /** Einblendfortschritt des ganzen Fensters. */
  protected float fade = 1f;

  /** Tastatur-Navigation aktiv; nur dann gilt der Widget-Fokus als Tastatur-Fokus. */
  private boolean tabbed;

  protected ShellScreen(Component title, Shell.Page page) {
    super(title);
    this.page = page;
  }

  /** Ein Level ist geladen. */
  protected boolean inGame() {
    return minecraft != null && minecraft.level != null;
  }

  @Override
  protected final void init() {
    // Order matters: contentX/contentW must be set before placeTabs reads them. initContent runs
    // last, so subclasses see the final contentY/contentH.
    window = Shell.window(width, height);
    Shell.remember(page);
    accountsInNav = Shell.accountsVisible();
    nav = Shell.createNav(this, page, inGame(), widget -> addRenderableWidget(widget));

    Shell.Rect c = Shell.content(window);
    int pad = Shell.pad(window);
    boolean low = Shell.low(window);
    contentX = c.x() + pad;
    contentW = c.w() - pad * 2;
    toolbarY = c.y() + (low ? 4 : 8);
    toolbarH = low ? 22 : TOOLBAR_H;
    tabs = new ArrayList<>();
    tabsInline = false;

    List<ShellTab.Spec> specs = subTabs();
    // Die Kopfzeile erscheint nur bei Detail-Ansicht, Reitern, Aktionen oder
    // (nicht bei niedrigem Fenster) einem Untertitel.
    toolbar = detailHeader() || !specs.isEmpty() || toolbarActionsWidth() > 0 || (!low && subtitle() != null);
    headerBottom = toolbar ? toolbarY + toolbarH : c.y();

    if (!specs.isEmpty()) {
      int trailing = toolbarActionsWidth();
      // Leaves a 12 px gap between the tabs and the action group.
      int cap = contentW - (trailing > 0 ? trailing + 12 : 0);
      // Erst versuchen, die Reiter neben den Aktionen in die Kopfzeile zu
      // legen; sonst bekommen sie eine eigene Zeile darunter.
      if (!detailHeader() && placeTabs(specs, toolbarY + (toolbarH - TAB_H) / 2, cap, true)) {
        tabsInline = true;
      } else {
        // Non-strict placement never returns false, so the tabs get their own row. The header
        // grows by the row plus 4 px above and 2 px below.
        placeTabs(specs, headerBottom + 4, contentW, false);
        headerBottom += TAB_H + 6;
      }
    }
    contentY = headerBottom + (low ? 5 : 8);
    contentH = window.bottom() - (low ? 6 : 10) - contentY;
    initContent();
  }

  /**
   * Baut die Reiter-Zeile: breiteste Ausstattung zuerst, schmaler erst wenn
   * es sonst nicht passt. {@code strict} verweigert das Einzwaengen. Liefert
   * {@code false}, wenn nichts platziert wurde.
   */
  private boolean placeTabs(List<ShellTab.Spec> specs, int y, int cap, boolean strict) {
    // Each entry is {icons ? 1 : 0, padding}, tried from widest to narrowest. The first that fits
    // within cap wins.
    int[][] fits = {{1, 9}, {0, 9}, {0, 6}};
    int[] ft = null;
    for (int[] f : fits)
      if (tabsWidth(specs, f[0] == 1, f[1]) <= cap) {
        ft = f;
        break;
      }
    if (ft == null) {
      if (strict) return false;
      // Last resort: no icons and 5 px padding. Tabs past the cap are cut or dropped below.
      ft = new int[] {0, 5};
    }
    boolean icons = ft[0] == 1;
    int pad = ft[1];
    int x = contentX;
    for (ShellTab.Spec s : specs) {
      int tw = ShellTab.widthFor(s, icons, pad);
      // A tab crossing the cap is cut to the remaining room. Once under 24 px, it and all later
      // specs are skipped, so tabs can hold fewer entries than specs.
      if (x + tw > contentX + cap) tw = contentX + cap - x;
      if (tw < 24) break;
      ShellTab tab = new ShellTab(x, y, tw, TAB_H, s, icons);
      tab.setPadding(pad);
      tabs.add(tab);
      addRenderableWidget(tab);
      x += tw + 2;
    }
    return true;
  }

  /** Berechnet die Reiterbreiten neu, ohne die Reiter neu zu bauen. */
  private void relayoutTabs() {
    if (tabs.isEmpty()) return;
    // Keeps the first tab's x and rewidths each tab every frame, since badge suppliers can change
    // widths. Here tabs are never dropped; the width stays at least 24 even past the cap.
    int x = tabs.getFirst().getX();
    int cap = tabsInline
        ? contentX + contentW - (toolbarActionsWidth() > 0 ? toolbarActionsWidth() + 12 : 0)
        : contentX + contentW;
    for (ShellTab t : tabs) {
      int tw = ShellTab.widthFor(t.spec(), t.showsIcon(), t.padding());
      if (x + tw > cap) tw = Math.max(24, cap - x);
      t.setX(x);
      t.setWidth(tw);
      x += tw + 2;
    }
  }

  private static int tabsWidth(List<ShellTab.Spec> specs, boolean icons, int pad) {
    int total = 0;
    // The +2 matches the 2 px gap used in placement, including one after the last tab.
    for (ShellTab.Spec s : specs) total += ShellTab.widthFor(s, icons, pad) + 2;
    return total;
  }

  /** Reiter der Seite; leer = keine Reiter. */
  protected List<ShellTab.Spec> subTabs() {
    return List.of();
  }

  /** Haupt-Reiter der {@link Shell.Page#group()}-Familie; leer bei Einzelseiten. */
  protected List<ShellTab.Spec> pageTabs(Consumer<Shell.Page> open) {
    List<Shell.Page> g = page.group();
    // A page with no group family gets no tabs.
    if (g.size() < 2) return List.of();
    List<ShellTab.Spec> out = new ArrayList<>();
    for (Shell.Page p : g)
      out.add(new ShellTab.Spec(
          p.name(),
          p.label,
          p.icon,
          () -> p == p.head() ? null : Shell.badge(p),
          true,
          () -> p == page,
          () -> open.accept(p)));
    return out;
  }

  /** Breite der Aktionsgruppe rechts der Koepfe-Zeile (0 = keine). */
  protected int toolbarActionsWidth() {
    return 0;
  }

  /**
   * true = die Kopfzeile zeigt eine Detail-Ansicht mit Symbol, Titel und
   * Untertitel; Reiter bekommen dann eine eigene Zeile.
   */
  protected boolean detailHeader() {
    return false;
  }

  /** Baut Widgets des Inhaltsbereichs; die Shell ist bereits hergerichtet. */
  protected abstract void initContent();

  protected Component headerTitle() {
    return getTitle();
  }

  protected String subtitle() {
    return null;
  }

  /** Detail-Ansichten: Bild links des Titels. */
  protected boolean drawHeaderImage(GuiGraphicsExtractor g, int x, int y, int size) {
    return false;
  }

  /** Fallback-Symbol links des Titels; null = ohne Symbol. */
  protected String headerIcon() {
    return page.head().icon;
  }

  /** Zeichnet den Inhalt unter der Koepfe-Zeile. */
  protected abstract void drawContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);

  protected int headerRight() {
    return contentX + contentW;
  }

  protected int headerButtonY() {
    return toolbarY + (toolbarH - TAB_H) / 2;
  }

  @Override
  public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    // In der Welt unscharf, sonst (ohne Heldix-Hintergrund) Panorama + Unschaerfe;
    // darueber der Shell-Hintergrund.
    if (minecraft.level != null) {
      extractBlurredBackground(g);
    } else if (!HeldixConfig.get().heldixBackground) {
      extractPanorama(g, delta);
      extractBlurredBackground(g);
    }
    Shell.drawBackdrop(g, this.width, this.height, minecraft.level != null, this.fade);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    fade = Shell.frame(openedAt);
    for (ShellNavButton n : nav) n.setAlpha(fade);
    // Runs every frame before alphas and drawing, so tab widths follow live badge text.
    relayoutTabs();
    for (ShellTab t : tabs) t.setAlpha(fade);
    Shell.drawWindow(g, this.width, this.height, inGame(), this.fade);

    drawNavLine(g);
    drawToolbar(g);

    // The argument reaches 1 after 170 ms.
    float entered = Draw.easeOut((System.nanoTime() - contentAt) / 1.7E08F);
    // Der Inhalt gleitet beim Einblenden von unten ein.
    int slide = Math.round((1f - fade) * 8f + (1f - entered) * 4f);
    g.pose().pushMatrix();
    g.pose().translate(0, slide);
    drawContent(g, mouseX, mouseY - slide, delta);
    g.pose().popMatrix();
    // Widgets are drawn after popMatrix, so they do not slide.
    super.extractRenderState(g, mouseX, mouseY, delta); // Widgets der Seite

    // Solange der Inhalt noch einblendet, deckt eine dunkle Schicht die
    // Inhaltsflaeche ab und wird dabei durchsichtiger.
    if (entered < 1f && fade >= 1f) {
      Shell.Rect a = Shell.content(window);
      // The inset of 1 keeps the content border visible. The rect spans the whole window but is
      // clipped to the content area.
      g.enableScissor(a.x() + 1, a.y() + 1, a.right() - 1, a.bottom() - 1);
      Ui.rect(
          g,
          window.x(),
          window.y(),
          window.w(),
          window.h(),
          12f,
          Ui.withAlpha(0xEE0F1420, (1f - entered) * 0.85f));
      g.disableScissor();
    }
    drawOverlay(g, mouseX, mouseY, delta);
    Ui.drawTooltip(g, this.width, this.height);
  }

  private void drawNavLine(GuiGraphicsExtractor g) {
    ShellNavButton hit = null;
    for (ShellNavButton n : nav)
      if (n.kind() == ShellNavButton.Kind.PAGE && n.selected()) hit = n;
    if (hit == null) return;
    float tx = hit.getX() + 7, tw = hit.getWidth() - 14;
    if (lineX < 0 || lineSection != page.section) { // erstes Bild oder neue Sektion: direkt setzen
      lineX = tx;
      lineW = tw;
    }
    lineSection = page.section;
    // Eases 30% per frame and snaps within 0.3 px so the value settles exactly on the target.
    lineX += (tx - lineX) * 0.3f;
    lineW += (tw - lineW) * 0.3f;
    if (Math.abs(tx - lineX) < 0.3f) lineX = tx;
    if (Math.abs(tw - lineW) < 0.3f) lineW = tw;
    // The line sits in the bottom 2 px of the navigation bar.
    int lineY = window.y() + Shell.navHeight(window) - 2;
    Ui.rect(
        g, lineX, lineY, lineW, 2, 1f, Ui.withAlpha(0xFF3B82F6, fade));
  }

  /** Zeichnet die Kopfzeile: Titel, Untertitel und Reitergruppe. */
  private void drawToolbar(GuiGraphicsExtractor g) {
    if (!toolbar) return;
    int trailing = toolbarActionsWidth();
    // Same cap as in init, so the title and subtitle stop before the action group.
    int cap = contentX + contentW - (trailing > 0 ? trailing + 12 : 0);
    int cy = toolbarY + toolbarH / 2;

    if (detailHeader()) {
      // Detail-Kopf: Symbol, Titel, Untertitel.
      int x = contentX;
      String icon = headerIcon();
      if (icon != null) {
        int is = 20;
        if (!drawHeaderImage(g, x, cy - is / 2, is)) {
          Ui.rect(g, x, cy - is / 2f, is, is, 6f, Ui.withAlpha(0x2B3B82F6, fade));
          Ui.icon(g, icon, x + 5, cy - 5, 10, Ui.withAlpha(0xFF93C5FD, fade));
        }
        x += is + 8;
      }
      String sub = subtitle();
      String head = Ui.ellipsize(headerTitle().getString(), cap - x, Ui.Font.LABEL);
      if (sub == null) {
        Ui.text(g, head, x, cy - 4, Ui.withAlpha(0xFFEEF2F8, fade), Ui.Font.LABEL);
      } else {
        Ui.text(g, head, x, cy - 10, Ui.withAlpha(0xFFEEF2F8, fade), Ui.Font.LABEL);
        Ui.text(
            g,
            Ui.ellipsize(sub, cap - x, Ui.Font.SMALL),
            x,
            cy + 2,
            Ui.withAlpha(0xFF667186, fade),
            Ui.Font.SMALL);
      }
      if (!tabs.isEmpty()) drawTabGroup(g);
      return;
    }

    if (!tabs.isEmpty()) {
      drawTabGroup(g);
      if (!tabsInline) {
        String sub = subtitle();
        if (sub != null)
          Ui.text(
              g,
              Ui.ellipsize(sub, cap - contentX, Ui.Font.BODY),
              contentX,
              cy - 4,
              Ui.withAlpha(0xFF9BA6B8, fade),
              Ui.Font.BODY);
      }
      return;
    }

    String sub = subtitle();
    if (sub != null)
      Ui.text(
          g,
          Ui.ellipsize(sub, cap - contentX, Ui.Font.BODY),
          contentX,
          cy - 4,
          Ui.withAlpha(0xFF9BA6B8, fade),
          Ui.Font.BODY);
  }

  /** Reiterkapsel mit gleitender Auswahlpille. */
  private void drawTabGroup(GuiGraphicsExtractor g) {
    ShellTab first = tabs.getFirst();
    ShellTab last = tabs.getLast();
    int groupY = first.getY();
    Ui.rect(g, first.getX() - 2, groupY - 2, last.getX() + last.getWidth() - first.getX() + 4, TAB_H + 4, 12f, Ui.withAlpha(0x0AFFFFFF, fade));
    Ui.outline(g, first.getX() - 2, groupY - 2, last.getX() + last.getWidth() - first.getX() + 4, TAB_H + 4, 12f, Ui.withAlpha(0x16FFFFFF, fade));

    ShellTab sel = null;
    for (ShellTab t : tabs)
      if (t.selected()) sel = t;
    if (sel == null) return;
    float tx = sel.getX(), tw = sel.getWidth();
    // Resets when the tab family changes, so the pill glides only between tabs of the same head.
    if (pillX < 0 || pillHead != page.head()) {
      pillX = tx;
      pillW = tw;
    }
    pillHead = page.head();
    pillX += (tx - pillX) * 0.3f;
    pillW += (tw - pillW) * 0.3f;
    if (Math.abs(tx - pillX) < 0.3f) pillX = tx;
    if (Math.abs(tw - pillW) < 0.3f) pillW = tw;
    Ui.rect(g, pillX, groupY, pillW, TAB_H, TAB_H / 2f, Ui.withAlpha(0x403B82F6, fade));
    Ui.outline(g, pillX, groupY, pillW, TAB_H, TAB_H / 2f, Ui.withAlpha(0x663B82F6, fade));
  }

  protected void drawOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {}

  /** Ein Widget hat den Fokus ueber die Tastatur erhalten. */
  protected boolean widgetKeyFocus() {
    return tabbed && getFocused() != null;
  }

  // Fokussiert ein Widget so, als waere es per Tastatur angesteuert worden.
  protected void keyFocusWidget(GuiEventListener widget) {
    tabbed = true;
    setFocused(widget);
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    // A mouse click ends keyboard mode, so focus gained by clicking does not count as keyboard
    // focus.
    tabbed = false;
    return super.mouseClicked(event, doubleClick);
  }

  @Override
  public boolean keyPressed(KeyEvent event) {
    // Key 43 without Ctrl only starts keyboard navigation and is not consumed; it still reaches
    // super.keyPressed.
    if (event.key() == 43
        && !event.hasControlDown()) {
      tabbed = true; // Tastatur-Navigation beginnt
    }
    // Mit Strg (ohne Alt): Schnellsuche, Reiter/Seiten reihum blaettern oder
    // eine Sektion direkt oeffnen.
    if ((event.hasControlDown() || event.hasControlDownWithQuirk())
        && !event.hasAltDown()) {
      int key = event.key();
      if (key == 14) {
        QuickSearchScreen.open(this);
        return true;
      }
      if (key == 43) {
        cycle(event.hasShiftDown() ? -1 : 1);
        return true;
      }
      // Keys 30–33 map to indexes 0–3. The key is consumed even when the index is missing or names
      // the current section.
      if (key >= 30 && key <= 33) { // Sektion 1-4
        List<Shell.Section> sections = Shell.sections(inGame());
        int idx = key - 30;
        if (idx < sections.size() && sections.get(idx) != page.section)
          Shell.open(minecraft, Shell.target(sections.get(idx), inGame()), this);
        return true;
      }
    }
    return super.keyPressed(event);
  }

  /** Blaettert reihum: erst durch die Reiter der Seite, sonst durch die Seiten der Leiste. */
  private void cycle(int dir) {
    // Tabs take precedence when there are at least two. With none selected, at stays 0. floorMod
    // wraps, e.g. at 0, dir -1 and 3 tabs give 2.
    if (tabs.size() > 1) {
      int at = 0;
      for (int i = 0; i < tabs.size(); i++) if (tabs.get(i).selected()) at = i;
      tabs.get(Math.floorMod(at + dir, tabs.size())).spec().action().run();
      return;
    }
    List<ShellNavButton> pages = new ArrayList<>();
    for (ShellNavButton n : nav)
      if (n.kind() == ShellNavButton.Kind.PAGE && !n.page().leavesShell()) pages.add(n);
    if (pages.size() < 2) return;
    int at = 0;
    for (int i = 0; i < pages.size(); i++) if (pages.get(i).selected()) at = i;
    pages.get(Math.floorMod(at + dir, pages.size())).activate(); // ohne Sound
  }

  @Override
  public boolean isPauseScreen() {
    return true;
  }

  @Override
  public void tick() {
    super.tick();
    // Leiste neu bauen, wenn der Konten-Eintrag ein- oder ausgeblendet werden muss.
    if (Shell.accountsVisible() != accountsInNav) this.rebuildWidgets();
  }

  @Override
  public void onClose() {
    Shell.close(minecraft);
  }

  /** Kennungen der Leisteneintraege. */
  public List<String> navIds() {
    return Shell.navPages(inGame()).stream().map(Enum::name).toList();
  }

  public List<String> sectionIds() {
    return nav.stream()
        .filter(b -> b.kind() == ShellNavButton.Kind.CATEGORY)
        .map(b -> b.section().name())
        .toList();
  }

  public List<String> pageBarIds() {
    return nav.stream()
        .filter(b -> b.kind() == ShellNavButton.Kind.PAGE)
        .map(b -> b.page().name())
        .toList();
  }

  public boolean tabsInline() {
    return tabsInline;
  }

  /** Mittelpunkt eines Seiten-Eintrags (Reiter, Leistenseite oder Kategorie); wirft, wenn er fehlt. */
  public int[] tabCenter(String name) {
    for (ShellTab t : tabs)
      if (t.id().equals(name)) return center(t);
    Shell.Page req = Shell.Page.valueOf(name);
    for (ShellNavButton n : nav)
      if (n.kind() == ShellNavButton.Kind.PAGE && n.page() == req.head()) return center(n);
    for (ShellNavButton n : nav)
      if (n.kind() == ShellNavButton.Kind.CATEGORY && n.section() == req.section) return center(n);
    throw new IllegalStateException("Kein Eintrag " + name + " in der Navigation");
  }

  private static int[] center(AbstractWidget w) {
    return new int[] {w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2};
  }
}
