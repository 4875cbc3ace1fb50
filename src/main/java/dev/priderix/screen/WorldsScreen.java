/*
 * Lists the local worlds in a scrollable, searchable list and lets the user select, play, edit or
 * delete them from one page. initContent builds the toolbar button, the search field and a link to
 * the vanilla world selector, and starts load on first init; load fills worlds, the icon cache and
 * the default selection on the client thread, and until then worlds is null and a loading state is
 * shown. Drawing, mouse hit testing and keyboard scrolling share the same row geometry (listY,
 * ROW_H, GAP, scroll, rowButtons), so input always resolves to the row that was painted. The play,
 * edit, create and delete flows return by opening a fresh WorldsScreen, which reloads the list.
 */
package dev.priderix.screen;

import com.mojang.blaze3d.platform.NativeImage;

import dev.priderix.PrideRix;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;

/**
 * Heldix <em>Einzelspieler</em> page: a list of the local worlds (icon,
 * name, mode, last-played, version, cheats) with search and
 * select/play/edit/delete – all from one screen. Creating and editing
 * worlds delegate to the vanilla screens ({@code CreateWorldScreen},
 * {@code EditWorldScreen}), which return to this screen when closed.
 *
 * <p>World list enumeration uses only vanilla APIs
 * ({@link LevelStorageSource#findLevelCandidates()} +
 * {@link LevelStorageSource#loadLevelSummaries}).
 */
public class WorldsScreen extends ShellScreen {

    /**
     * Row height in pixels; together with GAP each row takes 46 px of list height, the step used
     * by drawing, clicking and arrow-key scrolling alike.
     */
    private static final int ROW_H = 40;
    private static final int GAP = 6;
    /**
     * Formats last-played timestamps as day.month.year, hours:minutes in the system time zone.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.GERMANY)
        .withZone(ZoneId.systemDefault());

    /**
     * Null means not loaded yet (loading text, worldCount -1); an empty list means loading
     * finished with no worlds or failed.
     */
    private List<LevelSummary> worlds;
    /**
     * Set by either load failure path; drawn in red at the top of the list, and while set the
     * empty-list placeholder is suppressed.
     */
    private String error;
    /**
     * One-line message that replaces the keyboard hint at the bottom; cleared whenever a row is
     * clicked.
     */
    private String status;
    /**
     * Textures keyed by level id; filled by loadIcon and closed in removed.
     */
    private final Map<String, FaviconTexture> icons = new HashMap<>();

    /**
     * Level id rather than an index, so the selection survives filtering; it may name a world
     * hidden by the query, in which case selectedSummary returns null.
     */
    private String selected;
    /**
     * Pixel offset into the list, clamped to 0..maxScroll on every frame and every wheel step.
     */
    private double scroll;
    private SearchField search;
    /**
     * Kept in a field so a re-init can put the same text back into the new search field.
     */
    private String query = "";
    /**
     * With lastClickId, detects a double click on the same row in mouseClicked.
     */
    private long lastClickAt;
    private String lastClickId;
    public WorldsScreen() {
        super(Component.literal("Einzelspieler"), Shell.Page.WORLDS);
    }

    // =================================================================
    // data
    // =================================================================

    private void load() {
        LevelStorageSource source = minecraft.getLevelSource();
        LevelStorageSource.LevelCandidates candidates;
        // A synchronous failure while finding candidates still sets worlds to an empty list, so
        // the screen leaves its loading state and shows the error.
        try {
            candidates = source.findLevelCandidates();
        } catch (Exception e) {
            error = "Welten konnten nicht gelesen werden: " + e.getMessage();
            worlds = List.of();
            return;
        }
        // With no candidates the async summary load is skipped and the empty list is set at once,
        // without an error, which shows the "no worlds" placeholder.
        if (candidates.isEmpty()) {
            worlds = List.of();
            return;
        }
        // Summaries load asynchronously; passing minecraft as the executor runs this callback on
        // the client thread, the same thread that draws and handles input.
        source.loadLevelSummaries(candidates).whenCompleteAsync((list, failure) -> {
            if (failure != null) {
                error = "Welten konnten nicht gelesen werden: " + failure.getMessage();
                worlds = List.of();
                return;
            }
            // Copied into a new ArrayList so the field holds its own mutable list.
            worlds = new ArrayList<>(list);
            for (LevelSummary summary : worlds) {
                loadIcon(summary);
            }
            // Only picks a default when nothing is selected yet, so an existing selection is kept.
            if (selected == null && !worlds.isEmpty()) {
                selected = worlds.getFirst().getLevelId();
            }
        }, minecraft);
    }

    /**
     * Worlds with no icon file, or whose id is already cached, are skipped, so no second texture
     * is made for the same id. If reading or uploading fails the texture is closed and not cached,
     * and the row falls back to the glyph tile.
     */
    private void loadIcon(LevelSummary summary) {
        Path file = summary.getIcon();
        if (file == null || !Files.isRegularFile(file) || icons.containsKey(summary.getLevelId())) return;
        FaviconTexture texture = FaviconTexture.forWorld(minecraft.getTextureManager(), summary.getLevelId());
        try (InputStream in = Files.newInputStream(file)) {
            texture.upload(NativeImage.read(in));
            icons.put(summary.getLevelId(), texture);
        } catch (Exception e) {
            texture.close();
        }
    }

    /**
     * Case-insensitive substring match on display name or folder id after trimming; e.g. the query
     * " ins " matches a world named "Insel". An empty query returns the backing list itself.
     */
    private List<LevelSummary> visible() {
        if (worlds == null) return List.of();
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return worlds;
        List<LevelSummary> result = new ArrayList<>();
        for (LevelSummary summary : worlds) {
            if (summary.getLevelName().toLowerCase(Locale.ROOT).contains(q)
                || summary.getLevelId().toLowerCase(Locale.ROOT).contains(q)) {
                result.add(summary);
            }
        }
        return result;
    }

    /**
     * Looks only among visible rows, so a selected world filtered out by the query gives null and
     * Enter or Delete do nothing for it.
     */
    private LevelSummary selectedSummary() {
        for (LevelSummary summary : visible()) {
            if (summary.getLevelId().equals(selected)) return summary;
        }
        return null;
    }

    /**
     * Returns -1 while loading so callers can tell that apart from zero worlds.
     */
    public int worldCount() {
        return worlds == null ? -1 : worlds.size();
    }

    public List<String> worldNames() {
        return worlds == null ? List.of() : worlds.stream().map(LevelSummary::getLevelName).toList();
    }

    // =================================================================
    // layout
    // =================================================================

    @Override
    protected int toolbarActionsWidth() {
        // Same label and icon as the button built in initContent, so the reserved toolbar width
        // matches it.
        return ActionButton.widthFor("Neue Welt", "plus");
    }

    @Override
    protected void initContent() {
        // The "Neue Welt" button is right-aligned in the header and calls createWorld.
        String label = "Neue Welt";
        int w = ActionButton.widthFor(label, "plus");
        addRenderableWidget(new ActionButton(headerRight() - w, headerButtonY(), w, 20, label, true, this::createWorld).withIcon("plus"));
        search = new SearchField(contentX, contentY, Math.min(220, contentW / 2), 20, "Welten suchen");
        search.setValue(query);
        // Any edit changes the filtered list length, so scrolling restarts at the top.
        search.setResponder(text -> {
            query = text;
            scroll = 0;
        });
        addRenderableWidget(search);
        String classic = "Klassische Ansicht";
        int cw = ActionButton.widthFor(classic, "external");
        // Bottom-right link, 18 px high, sharing the bottom strip with the hint text.
        addRenderableWidget(new ActionButton(contentX + contentW - cw, contentY + contentH - 18, cw, 18, classic, false,
            () -> Shell.openVanilla(minecraft, new SelectWorldScreen(this))).withIcon("external").withVariant(ActionButton.Variant.GHOST));
        // Re-inits (e.g. on resize) don't reload once worlds is set.
        if (worlds == null) load();
    }

    @Override
    protected String subtitle() {
        if (worlds == null) return "Welten werden geladen …";
        // Pluralised by count: 1 gives "1 Welt", 3 gives "3 Welten".
        return worlds.size() + (worlds.size() == 1 ? " Welt" : " Welten") + " auf diesem PC";
    }

    private int listY() {
        // The list starts 28 px below the content top, under the 20 px search field.
        return contentY + 28;
    }

    private int listH() {
        // Leaves 24 px at the bottom for the hint line and the classic-view link.
        return contentY + contentH - 24 - listY();
    }

    private int maxScroll() {
        int rows = visible().size();
        // Content height is rows*46 minus the trailing 6 px gap; e.g. 10 rows in a 300 px list
        // give 460-6-300 = 154, and a short list clamps to 0.
        return Math.max(0, rows * (ROW_H + GAP) - GAP - listH());
    }

    /** Action-button geometry for one row (right aligned): delete, edit, play. */
    private int[][] rowButtons(int rowY) {
        // Buttons are centred vertically, (40-20)/2 = 10 px below the row top. Play is as wide as
        // its label, edit and delete are 20 px squares placed 24 px apart, leaving 4 px gaps; the
        // delete, edit, play order matches the arrays in drawRow and the indices in mouseClicked.
        int y = rowY + (ROW_H - 20) / 2;
        int right = contentX + contentW - 10;
        int playW = ActionButton.widthFor("Spielen", "play");
        int[] play = {right - playW, y, playW, 20};
        int[] edit = {play[0] - 24, y, 20, 20};
        int[] delete = {edit[0] - 24, y, 20, 20};
        return new int[][]{delete, edit, play};
    }

    // =================================================================
    // rendering
    // =================================================================

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int x = contentX;
        int w = contentW;
        if (worlds == null) {
            Ui.text(g, "Lade Welten …", x + 2, listY() + 8, 0xFF9BA6B8, Ui.Font.BODY);
            return;
        }
        // The error is drawn where the first row would be; rows, if any, are still drawn below.
        if (error != null) Ui.text(g, error, x + 2, listY() + 8, 0xFFF87171, Ui.Font.BODY);
        List<LevelSummary> list = visible();
        if (list.isEmpty() && error == null) {
            int cy = listY() + listH() / 2 - 26;
            Ui.rect(g, x + w / 2f - 16, cy, 32, 32, 10, 0x2B3B82F6);
            Ui.icon(g, "world", x + w / 2f - 8, cy + 8, 16, 0xFF93C5FD);
            // The placeholder text depends on whether a query is active; the creation hint appears
            // only without a query.
            String title = query.isBlank() ? "Noch keine Welten" : "Keine Welt passt zu „" + query.trim() + "“";
            Ui.textCentered(g, title, x + w / 2, cy + 42, 0xFFEEF2F8, Ui.Font.LABEL);
            if (query.isBlank()) Ui.textCentered(g, "Leg mit „Neue Welt“ oben rechts deine erste Welt an.",
                x + w / 2, cy + 55, 0xFF9BA6B8, Ui.Font.SMALL);
        }
        // Re-clamped each frame because filtering or loading can shrink maxScroll below the
        // current offset.
        scroll = Math.clamp(scroll, 0, maxScroll());
        // Clips rows partly scrolled out of the viewport, with a 2 px margin on each side.
        g.enableScissor(x - 2, listY(), x + w + 2, listY() + listH());
        // Outside the list, rows get -1000 coordinates so no clipped row shows hover, button
        // highlight or tooltip.
        boolean inList = Ui.inside(mouseX, mouseY, x, listY(), w, listH());
        for (int i = 0; i < list.size(); i++) {
            int y = listY() + i * (ROW_H + GAP) - (int) scroll;
            // Rows lying fully above or below the viewport are skipped.
            if (y + ROW_H < listY() || y > listY() + listH()) continue;
            LevelSummary summary = list.get(i);
            drawRow(g, summary, x, y, w, inList ? mouseX : -1000, inList ? mouseY : -1000);
        }
        g.disableScissor();
        Ui.scrollbar(g, x + w + 3, listY(), listH(), scroll, maxScroll());
        // The hint is cut to w - 130 px so it doesn't run under the classic-view link.
        String hint = status != null ? status : "Doppelklick spielt · Entf löscht · Pfeiltasten wählen";
        Ui.text(g, Ui.ellipsize(hint, w - 130, Ui.Font.SMALL), x + 2, contentY + contentH - 12,
            status != null ? 0xFFFBBF24 : 0xFF667186, Ui.Font.SMALL);
    }

    private void drawRow(GuiGraphicsExtractor g, LevelSummary summary, int x, int y, int w, int mouseX, int mouseY) {
        boolean isSelected = summary.getLevelId().equals(selected);
        boolean hover = Ui.inside(mouseX, mouseY, x, y, w, ROW_H);
        Ui.rect(g, x, y, w, ROW_H, 9, isSelected ? 0x1F3B82F6 : hover ? 0x18FFFFFF : 0x0DFFFFFF);
        Ui.outline(g, x, y, w, ROW_H, 9, isSelected ? 0x993B82F6 : 0x16FFFFFF);
        // world icon; worlds without one get a glyph on a tile
        // (warning for hardcore, globe otherwise)
        int iconX = x + 6;
        int iconY = y + 6;
        int size = 28;
        FaviconTexture icon = icons.get(summary.getLevelId());
        if (icon != null) {
            // The 64x64 icon texture is drawn scaled into a 28x28 square.
            g.blit(RenderPipelines.GUI_TEXTURED, icon.textureLocation(), iconX, iconY, 0, 0, size, size, 64, 64, 64, 64);
        } else {
            Ui.rect(g, iconX, iconY, size, size, 7, 0x1AFFFFFF);
            Ui.icon(g, summary.isHardcore() ? "warning" : "world", iconX + (size - 14) / 2f,
                iconY + (size - 14) / 2f, 14, 0xFF9BA6B8);
        }
        // text is clipped to the space left of the action buttons
        // (shown only on the selected row)
        int textX = iconX + size + 10;
        // Only the selected row shows buttons, so only it ends its text 8 px left of the delete
        // button.
        int textRight = isSelected ? rowButtons(y)[0][0] - 8 : x + w - 10;
        int textW = textRight - textX;
        Ui.text(g, Ui.ellipsize(summary.getLevelName(), textW, Ui.Font.LABEL),
            textX, y + 9, 0xFFEEF2F8, Ui.Font.LABEL);
        // A last-played value of 0 or less is shown as "noch nie".
        String played = summary.getLastPlayed() > 0
            ? DATE.format(Instant.ofEpochMilli(summary.getLastPlayed())) : "noch nie";
        String info = mode(summary) + "  ·  " + played + "  ·  " + summary.getWorldVersionName().getString();
        // The cheats tag is left out for hardcore worlds.
        if (summary.hasCommands() && !summary.isHardcore()) info += "  ·  Cheats";
        // A locked world, or one that can't be opened directly or is disabled, replaces the whole
        // info line; the locked message wins.
        if (summary.isLocked()) info = "Gerade geöffnet – erst schließen";
        else if (!summary.primaryActionActive() || summary.isDisabled()) info = summary.getInfo().getString();
        Ui.text(g, Ui.ellipsize(info, textW, Ui.Font.SMALL), textX, y + 23,
            summary.isHardcore() ? 0xFFFCA5A5 : 0xFF9BA6B8, Ui.Font.SMALL);
        if (!isSelected) return;
        int[][] buttons = rowButtons(y);
        // Flags follow the rowButtons order: delete, edit, play.
        boolean[] enabled = {summary.canDelete(), summary.canEdit(), summary.primaryActionActive()};
        String[] icons = {"trash", "edit", "play"};
        String[] tips = {"Löschen", "Bearbeiten", "Spielen"};
        for (int i = 0; i < buttons.length; i++) {
            int[] b = buttons[i];
            boolean over = enabled[i] && Ui.inside(mouseX, mouseY, b[0], b[1], b[2], b[3]);
            // Index 2 is play, drawn as a filled button with its label; the other two are
            // icon-only with a tooltip on hover.
            if (i == 2) {
                Ui.rect(g, b[0], b[1], b[2], b[3], 7, !enabled[i] ? 0x14FFFFFF : over ? 0xFF5A97F8 : 0xFF3B82F6);
                Ui.icon(g, "play", b[0] + 9, b[1] + 5, 10, enabled[i] ? 0xFFFFFFFF : 0xFF667186);
                Ui.text(g, "Spielen", b[0] + 24, b[1] + 6, enabled[i] ? 0xFFFFFFFF : 0xFF667186, Ui.Font.LABEL);
            } else {
                // Hovering delete tints it red; hovering edit only lightens it.
                int fill = !enabled[i] ? 0x0AFFFFFF : over ? (i == 0 ? 0x40F87171 : 0x22FFFFFF) : 0x12FFFFFF;
                Ui.rect(g, b[0], b[1], b[2], b[3], 7, fill);
                int color = !enabled[i] ? 0xFF667186 : over && i == 0 ? 0xFFFCA5A5 : over ? 0xFFEEF2F8 : 0xFF9BA6B8;
                Ui.icon(g, icons[i], b[0] + 5, b[1] + 5, 10, color);
                if (over) Ui.requestTooltip(tips[i], mouseX, mouseY);
            }
        }
    }

    private static String mode(LevelSummary summary) {
        // Hardcore is checked first and overrides the game mode label.
        if (summary.isHardcore()) return "Hardcore";
        // A switch expression over the game-mode enum with no default, so it must name every
        // constant.
        return switch (summary.getGameMode()) {
            case SURVIVAL -> "Überleben";
            case CREATIVE -> "Kreativ";
            case ADVENTURE -> "Abenteuer";
            case SPECTATOR -> "Zuschauer";
        };
    }

    // =================================================================
    // actions – creation and editing use the vanilla screens
    // =================================================================

    private void createWorld() {
        // The callback builds a new WorldsScreen, so the list reloads and includes any new world.
        CreateWorldScreen.openFresh(minecraft, () -> minecraft.gui.setScreen(new WorldsScreen()));
    }

    public void play(LevelSummary summary) {
        if (summary == null) return;
        // A locked world is only reported in the status line; nothing is opened.
        if (summary.isLocked()) {
            status = "„" + summary.getLevelName() + "“ ist gerade in einem anderen Fenster geöffnet.";
            return;
        }
        // Worlds that need conversion, a backup, downgrade confirmation, or aren't directly
        // openable go to the vanilla world selection screen instead.
        if (!summary.primaryActionActive() || summary.requiresManualConversion()
            || summary.shouldBackup() || summary.isDowngrade()) {
            // confirmations / conversions belong to vanilla's own flow
            Shell.openVanilla(minecraft, new SelectWorldScreen(this));
            return;
        }
        // The callback given to openWorld opens a fresh WorldsScreen.
        minecraft.createWorldOpenFlows().openWorld(summary.getLevelId(),
            () -> minecraft.gui.setScreen(new WorldsScreen()));
    }

    private void edit(LevelSummary summary) {
        try {
            // The storage access stays open while the edit screen is shown and is closed in its
            // callback; if creating either throws, the message goes to the status line and the
            // log.
            LevelStorageSource.LevelStorageAccess access = minecraft.getLevelSource().createAccess(summary.getLevelId());
            minecraft.gui.setScreen(EditWorldScreen.create(minecraft, access, changed -> {
                access.safeClose();
                minecraft.gui.setScreen(new WorldsScreen());
            }));
        } catch (Exception e) {
            status = "Welt kann nicht bearbeitet werden: " + e.getMessage();
            PrideRix.LOGGER.warn("Welt {} kann nicht bearbeitet werden", summary.getLevelId(), e);
        }
    }

    private void delete(LevelSummary summary) {
        // Whether confirmed or cancelled, and whether deletion worked or failed, the user returns
        // to a new WorldsScreen; failures are only logged.
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                // Try-with-resources closes the access after deleteLevel.
                try (LevelStorageSource.LevelStorageAccess access = minecraft.getLevelSource()
                    .createAccess(summary.getLevelId())) {
                    access.deleteLevel();
                } catch (Exception e) {
                    PrideRix.LOGGER.warn("Welt {} konnte nicht gelöscht werden", summary.getLevelId(), e);
                }
            }
            minecraft.gui.setScreen(new WorldsScreen());
        }, Component.translatable("selectWorld.deleteQuestion"),
            Component.translatable("selectWorld.deleteWarning", summary.getLevelName()),
            Component.translatable("selectWorld.deleteButton"), CommonComponents.GUI_CANCEL));
    }

    // =================================================================
    // input
    // =================================================================

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets such as the toolbar and search field get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.button() != 1) return false;
        double mx = event.x();
        double my = event.y();
        // Clicks outside the list viewport are ignored, so rows scrolled under the clip can't be
        // hit.
        if (!Ui.inside(mx, my, contentX, listY(), contentW, listH())) return false;
        List<LevelSummary> list = visible();
        for (int i = 0; i < list.size(); i++) {
            int y = listY() + i * (ROW_H + GAP) - (int) scroll;
            if (!Ui.inside(mx, my, contentX, y, contentW, ROW_H)) continue;
            LevelSummary summary = list.get(i);
            // Buttons exist only on the selected row; a click on a disabled button falls through
            // to the selection logic below.
            if (summary.getLevelId().equals(selected)) {
                int[][] buttons = rowButtons(y);
                if (inside(buttons[2], mx, my) && summary.primaryActionActive()) { play(summary); return true; }
                if (inside(buttons[1], mx, my) && summary.canEdit()) { edit(summary); return true; }
                if (inside(buttons[0], mx, my) && summary.canDelete()) { delete(summary); return true; }
            }
            long now = System.currentTimeMillis();
            // A second click on the same row within 350 ms plays it; e.g. clicks 200 ms apart
            // play, 400 ms apart only select.
            boolean twice = summary.getLevelId().equals(lastClickId) && now - lastClickAt < 350;
            selected = summary.getLevelId();
            lastClickId = selected;
            lastClickAt = now;
            status = null;
            if (twice) play(summary);
            return true;
        }
        return false;
    }

    /**
     * r is an {x, y, width, height} array from rowButtons.
     */
    private static boolean inside(int[] r, double x, double y) {
        return Ui.inside(x, y, r[0], r[1], r[2], r[3]);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only scrolls when the list overflows and the cursor is over it; each wheel unit moves 20
        // px.
        if (maxScroll() > 0 && Ui.inside(mouseX, mouseY, contentX, listY(), contentW, listH())) {
            scroll = Math.clamp(scroll - scrollY * 20.0, 0, maxScroll());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Arrow, Enter and Delete handling is skipped while the search field or another widget has
        // keyboard focus, so those keys reach the widget.
        boolean typing = search != null && search.isFocused();
        if (!typing && !widgetKeyFocus()) {
            List<LevelSummary> list = visible();
            int index = -1;
            for (int i = 0; i < list.size(); i++) {
                // index stays -1 if the selection isn't visible; stepping either way then clamps
                // to row 0 (-1+1 = 0, -1-1 = -2 → 0).
                if (list.get(i).getLevelId().equals(selected)) index = i;
            }
            // key codes: 81 down, 82 up, 40 enter, 76 delete
            switch (event.key()) {
                case 81, 82 -> {
                    if (list.isEmpty()) return true;
                    int next = Math.clamp(index + (event.key() == 81 ? 1 : -1), 0, list.size() - 1);
                    selected = list.get(next).getLevelId();
                    // Keeps the new row in view: e.g. row 5 has top 230; scroll moves up to 230 if
                    // it is past it, or down so the row's bottom edge meets the viewport bottom.
                    int top = next * (ROW_H + GAP);
                    if (top < scroll) scroll = top;
                    if (top + ROW_H > scroll + listH()) scroll = top + ROW_H - listH();
                    return true;
                }
                case 40 -> {
                    // play ignores null, so Enter without a visible selection does nothing but is
                    // still consumed.
                    play(selectedSummary());
                    return true;
                }
                case 76 -> {
                    LevelSummary summary = selectedSummary();
                    if (summary != null && summary.canDelete()) delete(summary);
                    return true;
                }
                default -> {
                }
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // Closes every cached icon texture; a later WorldsScreen starts with an empty cache and
        // loads them again.
        for (FaviconTexture icon : icons.values()) icon.close();
        icons.clear();
        super.removed();
    }
}
