/*
 * Adapts the add-on drawing interface onto a Minecraft GUI graphics context for one HUD module.
 * Every call takes coordinates local to the module and shifts them by originX/originY before
 * drawing through vanilla calls, Ui helpers or HudStyles. After each primitive is drawn it pushes
 * the running width and height out to its far edge, so the owning module learns how much room the
 * add-on used. Clip regions opened through pushClip are counted, and finish must be called after
 * the add-on draws so any it left open are closed. Hover and hotspot calls go through the optional
 * module, which does the hit testing and collects the click areas.
 */
package dev.priderix.addon;

import dev.priderix.api.HudCanvas;
import dev.priderix.api.HudImage;
import dev.priderix.api.HudStyle;
import dev.priderix.hud.HudStyles;
import dev.priderix.module.HudModule;
import dev.priderix.screen.FriendWidget;
import dev.priderix.ui.Ui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

/**
 * {@link HudCanvas} over a live Minecraft GUI graphics context. Every primitive is recorded against the canvas
 * bounds so {@link #width()} and {@link #height()} report the size the add-on actually drew.
 */
final class AddonCanvas implements HudCanvas {
    /**
     * Target of every draw call; scissor state and the pose matrix stack are changed on it
     * directly, so each push here is paired with a pop in the same method.
     */
    private final GuiGraphicsExtractor g;
    private final Font font;
    /**
     * Screen position of the canvas's (0,0); added to every coordinate before drawing, while
     * grow() is fed the untranslated local values.
     */
    private final int originX, originY;
    private final boolean preview;
    private final AddonHudModule module;
    /**
     * width and height only ever increase during a frame; clips counts the scissor regions opened
     * by pushClip and not yet popped.
     */
    private int width, height, clips;

    /**
     * module may be null, and every interactive path checks for that before using it.
     */
    AddonCanvas(GuiGraphicsExtractor g, Font font, int originX, int originY, boolean preview,
                AddonHudModule module) {
        this.g = g;
        this.font = font;
        this.originX = originX;
        this.originY = originY;
        this.preview = preview;
        this.module = module;
    }

    /** Close clip regions an add-on opened but didn't close. */
    void finish() {
        // Disables one scissor per counted clip; if any were left open, whatever is drawn after
        // this add-on would still be clipped to its region.
        while (clips > 0) {
            g.disableScissor();
            clips--;
        }
    }

    /** The largest extent any primitive reached — the size this add-on's content now occupies. */
    int width() {
        return width;
    }

    int height() {
        return height;
    }

    private void grow(float right, float bottom) {
        // Rounds fractional edges up and keeps the larger value, e.g. a rounded rect ending at
        // 10.2 raises width to 11 but never lowers a wider earlier extent.
        width = Math.max(width, (int) Math.ceil(right));
        height = Math.max(height, (int) Math.ceil(bottom));
    }

    private static Ui.Font uiFont(TextStyle style) {
        // The default branch also catches MINECRAFT, but callers send that style to the vanilla
        // font before reaching here.
        return switch (style) {
            case SMALL -> Ui.Font.SMALL;
            case BOLD -> Ui.Font.LABEL;
            case TITLE -> Ui.Font.TITLE;
            default -> Ui.Font.BODY;
        };
    }

    @Override
    public int textWidth(String text) {
        return font.width(text);
    }

    @Override
    public int lineHeight() {
        return font.lineHeight;
    }

    @Override
    public void text(String text, int x, int y, int color) {
        // Plain text always uses the vanilla font with a drop shadow.
        g.text(font, text, originX + x, originY + y, color, true);
        grow(x + font.width(text), y + font.lineHeight);
    }

    @Override
    public void rect(int x, int y, int width, int height, int color) {
        g.fill(originX + x, originY + y, originX + x + width, originY + y + height, color);
        grow(x + width, y + height);
    }

    @Override
    public void labelValue(String label, String value) {
        // The helper returns both extents packed into one long, width in the high 32 bits and
        // height in the low 32, e.g. (120L << 32) | 18 grows to 120 by 18.
        long size = HudModule.drawLabelValue(g, font, originX, originY, label, value);
        grow((int) (size >> 32), (int) size);
    }

    @Override
    public void labelValues(String[][] rows) {
        long size = HudModule.drawLabelValues(g, font, originX, originY, rows);
        grow((int) (size >> 32), (int) size);
    }

    @Override
    public int screenWidth() {
        return g.guiWidth();
    }

    @Override
    public int screenHeight() {
        return g.guiHeight();
    }

    @Override
    public int textWidth(String text, TextStyle style) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // A null style is measured as vanilla text, the same as MINECRAFT; empty or null text is 0
        // wide.
        return style == null || style == TextStyle.MINECRAFT ? font.width(text) : Ui.width(text, uiFont(style));
    }

    @Override
    public void text(String text, int x, int y, int color, TextStyle style) {
        if (text == null || text.isEmpty()) {
            return;
        }
        if (style == null || style == TextStyle.MINECRAFT) {
            text(text, x, y, color);
            return;
        }
        Ui.text(g, text, originX + x, originY + y, color, uiFont(style));
        // Styled text grows by the style's own height rather than the vanilla line height.
        grow(x + Ui.width(text, uiFont(style)), y + style.height);
    }

    @Override
    public String ellipsize(String text, int maxWidth, TextStyle style) {
        if (text == null) {
            return "";
        }
        if (style == null || style == TextStyle.MINECRAFT) {
            if (font.width(text) <= maxWidth) {
                return text;
            }
            String dots = "…";
            int end = text.length();
            // Drops one character at a time until the prefix plus the ellipsis fits; if none fits,
            // end reaches 0 and only the ellipsis is returned, which may still be wider than
            // maxWidth.
            while (end > 0 && font.width(text.substring(0, end)) + font.width(dots) > maxWidth) {
                end--;
            }
            // stripTrailing keeps a space from sitting just before the ellipsis.
            return text.substring(0, end).stripTrailing() + dots;
        }
        return Ui.ellipsize(text, maxWidth, uiFont(style));
    }

    @Override
    public void roundedRect(float x, float y, float width, float height, float radius, int color) {
        Ui.rect(g, originX + x, originY + y, width, height, radius, color);
        grow(x + width, y + height);
    }

    @Override
    public void roundedOutline(float x, float y, float width, float height, float radius, int color) {
        Ui.outline(g, originX + x, originY + y, width, height, radius, color);
        grow(x + width, y + height);
    }

    @Override
    public boolean image(Path png, int x, int y, int width, int height) {
        // Claim the size whether or not the image was drawn, so the module reserves room for it.
        grow(x + width, y + height);
        // The result reports whether the image was actually drawn, even though the space was
        // already claimed above.
        return Ui.image(g, png, originX + x, originY + y, width, height, 1f);
    }

    @Override
    public void icon(String name, int x, int y, int size, int color) {
        // An unknown icon draws nothing and claims no space.
        if (name == null || !Ui.hasIcon(name)) {
            return;
        }
        Ui.icon(g, name, originX + x, originY + y, size, color);
        grow(x + size, y + size);
    }

    @Override
    public boolean isPreview() {
        return preview;
    }

    @Override
    public void progressBar(float x, float y, float width, float height, float progress, int background, int foreground) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // A radius of half the height gives the track and fill pill-shaped ends.
        float radius = height / 2f;
        Ui.rect(g, originX + x, originY + y, width, height, radius, background);
        // round-cap floor so even a tiny non-zero fraction shows a pip, not an empty track
        float fraction = Float.isNaN(progress) ? 0f : Math.clamp(progress, 0f, 1f);
        if (fraction > 0f) {
            // Example: width 100, height 6, progress 0.02 gives a 2 px fill, widened to 6 so it
            // shows as one round pip.
            Ui.rect(g, originX + x, originY + y, Math.max(height, width * fraction), height, radius, foreground);
        }
        grow(x + width, y + height);
    }

    @Override
    public void gradientRect(int x, int y, int width, int height, int startColor, int endColor, boolean vertical) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int ax = originX + x, ay = originY + y;
        if (!vertical) {
            // no horizontal gradient entry point, so draw a vertical one into a quad turned sideways
            g.pose().pushMatrix();
            // After moving to the bottom-left corner and rotating by -90°, local x runs up the
            // screen and local y runs right, so the quad is passed as height by width and
            // startColor lands on the left, endColor on the right.
            g.pose().translate(ax, ay + height);
            g.pose().rotate(-(float) (Math.PI / 2));
            g.fillGradient(0, 0, height, width, startColor, endColor);
            g.pose().popMatrix();
        } else {
            g.fillGradient(ax, ay, ax + width, ay + height, startColor, endColor);
        }
        grow(x + width, y + height);
    }

    @Override
    public void line(float x1, float y1, float x2, float y2, float thickness, int color) {
        float dx = x2 - x1, dy = y2 - y1;
        // Euclidean length of the segment becomes the strip's length; zero-length or
        // zero-thickness lines are skipped below.
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length <= 0 || thickness <= 0) {
            return;
        }
        // un-rotated solid strip rotated about (x1,y1) → an arbitrary-angle line via pose, not stair-stepped scanlines
        g.pose().pushMatrix();
        g.pose().translate(originX + x1, originY + y1);
        g.pose().rotate((float) Math.atan2(dy, dx));
        // The strip starts at y = -thickness/2 so it is centred on the line rather than hanging
        // below it.
        Ui.rect(g, 0, -thickness / 2f, length, thickness, 0f, color);
        g.pose().popMatrix();
        // Growth uses the furthest endpoint plus half the thickness, a box around the line rather
        // than its exact rotated corners.
        grow(Math.max(x1, x2) + thickness / 2f, Math.max(y1, y2) + thickness / 2f);
    }

    @Override
    public void circle(float centerX, float centerY, float radius, int color) {
        if (radius <= 0) {
            return;
        }
        Ui.circle(g, originX + centerX, originY + centerY, radius, color);
        grow(centerX + radius, centerY + radius);
    }

    /** Item-id → stack cache, so a re-drawn frame doesn't re-resolve the registry. */
    private static final Map<String, ItemStack> ITEMS = new HashMap<>();

    @Override
    public boolean item(String itemId, int x, int y, int size) {
        if (itemId == null || itemId.isBlank() || size <= 0) {
            return false;
        }
        // a cap, so a stream of distinct ids can't grow the cache without bound
        if (ITEMS.size() > 256) {
            // Emptied wholesale once it holds more than 256 entries, so up to 257 ids can be held
            // before the next call clears them.
            ITEMS.clear();
        }
        // Ids are trimmed and lowercased before lookup, and a bare id gets the minecraft
        // namespace, e.g. " Diamond_Sword" resolves as minecraft:diamond_sword; unknown or
        // malformed ids are cached as EMPTY too.
        ItemStack stack = ITEMS.computeIfAbsent(itemId.strip().toLowerCase(Locale.ROOT), id -> {
            Identifier key = Identifier
                    .tryParse(id.contains(":") ? id : "minecraft:" + id);
            if (key == null) {
                return ItemStack.EMPTY;
            }
            return BuiltInRegistries.ITEM.getOptional(key)
                    .map(ItemStack::new).orElse(ItemStack.EMPTY);
        });
        if (stack.isEmpty()) {
            return false;
        }
        if (size == 16) {
            g.item(stack, originX + x, originY + y);
        } else {
            // items render at a fixed 16 px, so scale the matrix to the requested size
            g.pose().pushMatrix();
            g.pose().translate(originX + x, originY + y);
            // Scales the 16 px render by size/16, e.g. size 32 doubles it; translating first keeps
            // the scaled item anchored at its corner.
            g.pose().scale(size / 16f, size / 16f);
            g.item(stack, 0, 0);
            g.pose().popMatrix();
        }
        grow(x + size, y + size);
        return true;
    }

    @Override
    public boolean playerHead(String nameOrUuid, int x, int y, int size) {
        if (nameOrUuid == null || nameOrUuid.isBlank() || size <= 0) {
            return false;
        }
        PlayerSkin skin = skin(nameOrUuid.strip());
        if (skin == null) {
            return false;
        }
        // The face is drawn only after a skin was found; an unresolved name returns false and
        // claims no space.
        PlayerFaceExtractor.extractRenderState(g, skin, originX + x, originY + y, size);
        grow(x + size, y + size);
        return true;
    }

    /** Resolves a player's skin: by UUID, or by name for the local player or a player on the tab list. */
    private static PlayerSkin skin(String nameOrUuid) {
        // A string that parses as a UUID is never retried as a player name.
        UUID uuid = uuid(nameOrUuid);
        if (uuid != null) {
            return FriendWidget.skinOf(uuid, null);
        }
        Minecraft mc = Minecraft.getInstance();
        // Only the local player and players in the connection's tab list can be resolved by name.
        if (mc.player != null && mc.player.getName().getString().equalsIgnoreCase(nameOrUuid)) {
            return mc.player.getSkin();
        }
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) {
            return null;
        }
        // case-insensitive, so a name typed in the wrong case still resolves its skin
        PlayerInfo info = connection.getPlayerInfoIgnoreCase(nameOrUuid);
        return info == null ? null : info.getSkin();
    }

    private static UUID uuid(String text) {
        // Accepts a UUID with or without dashes: after removing them it must be exactly 32 hex
        // digits, which are regrouped 8-4-4-4-12 before parsing.
        String plain = text.replace("-", "");
        if (!plain.matches("[0-9a-fA-F]{32}")) {
            return null;
        }
        try {
            return UUID.fromString(plain.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @Override
    public void scrollingText(String text, int x, int y, int maxWidth, int color, TextStyle style) {
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            return;
        }
        int width = textWidth(text, style);
        if (width <= maxWidth) {
            text(text, x, y, color, style);
            return;
        }
        // Example: text 150 wide in a 100 px box gives overflow 50, travel 2 s and a 7 s cycle:
        // rest 0 to 1.5 s, slide left until 3.5 s, rest until 5 s, slide back until 7 s.
        int height = style == null || style == TextStyle.MINECRAFT ? font.lineHeight : style.height;
        double overflow = width - maxWidth;
        double travel = overflow / SCROLL_SPEED;
        double cycle = 2 * (travel + SCROLL_PAUSE);
        // The offset comes from wall-clock time, so every frame draws the same point of the cycle
        // without stored state.
        double t = System.currentTimeMillis() / 1000.0 % cycle;
        // pause, scroll across, pause, scroll back — a marquee, not a cut-off title
        double offset = t < SCROLL_PAUSE ? 0
                : t < SCROLL_PAUSE + travel ? (t - SCROLL_PAUSE) * SCROLL_SPEED
                        : t < 2 * SCROLL_PAUSE + travel ? overflow
                                : overflow - (t - 2 * SCROLL_PAUSE - travel) * SCROLL_SPEED;
        // This scissor is opened and closed within the method and is not counted in clips; the
        // extra pixel above and below keeps glyph edges and shadow from being cut.
        g.enableScissor(originX + x, originY + y - 1, originX + x + maxWidth, originY + y + height + 1);
        g.pose().pushMatrix();
        g.pose().translate((float) -offset, 0);
        if (style == null || style == TextStyle.MINECRAFT) {
            g.text(font, text, originX + x, originY + y, color, true);
        } else {
            Ui.text(g, text, originX + x, originY + y, color, uiFont(style));
        }
        g.pose().popMatrix();
        g.disableScissor();
        // Only the visible box width is claimed, not the full text width.
        grow(x + maxWidth, y + height);
    }

    /** Marquee pan speed, in pixels a second. */
    private static final double SCROLL_SPEED = 25;

    /** Seconds a marquee rests at either end before scrolling on. */
    private static final double SCROLL_PAUSE = 1.5;

    @Override
    public int imageColor(Path png) {
        // A null path gives 0 without reaching Ui.
        return png == null ? 0 : Ui.imageColor(png);
    }

    @Override
    public HudStyle style() {
        return HudStyles.current();
    }

    @Override
    public void panel(float x, float y, float width, float height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        HudStyles.panel(g, originX + x, originY + y, width, height);
        grow(x + width, y + height);
    }

    @Override
    public void text(String text, float x, float y, int color, TextStyle style, boolean shadow) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Float positions are rounded to whole pixels because the text call takes ints.
        int px = Math.round(originX + x), py = Math.round(originY + y);
        if (style == null || style == TextStyle.MINECRAFT) {
            g.text(font, text, px, py, color, shadow);
            grow(x + font.width(text), y + font.lineHeight);
        } else {
            // Styled text is turned into a formatted component by Ui, then drawn with the vanilla
            // font so the shadow flag can be honoured.
            g.text(font, Ui.text(text, uiFont(style)), px, py, color, shadow);
            grow(x + Ui.width(text, uiFont(style)), y + style.height);
        }
    }

    @Override
    public int lineHeight(TextStyle style) {
        return style == null || style == TextStyle.MINECRAFT ? font.lineHeight : style.height;
    }

    @Override
    public List<String> wrap(String text, int maxWidth, TextStyle style) {
        if (text == null || text.isEmpty()) {
            return List.of();
        }
        // split the same styled text that text() draws, so what a module measures matches what it draws
        FormattedText formatted = style == null || style == TextStyle.MINECRAFT
                ? Component.literal(text) : Ui.text(text, uiFont(style));
        List<String> lines = new ArrayList<>();
        for (FormattedText line
                : font.getSplitter().splitLines(formatted, Math.max(1, maxWidth),
                        Style.EMPTY)) {
            lines.add(line.getString());
        }
        return lines;
    }

    @Override
    public void clippedText(String text, float x, float y, int maxWidth, int color, TextStyle style) {
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            return;
        }
        int h = lineHeight(style);
        // The clip reaches one pixel above and below the line so glyph edges are not cut.
        pushClip(x, y - 1, maxWidth, h + 2);
        // only vanilla-font text gets a shadow
        text(text, x, y, color, style, style == null || style == TextStyle.MINECRAFT);
        popClip();
        // Even short text claims the full clip width, so the reserved area doesn't shrink with the
        // text.
        width = Math.max(width, (int) Math.ceil(x + maxWidth));
    }

    @Override
    public void pushClip(float x, float y, float width, float height) {
        // The start is floored and the end ceiled so fractional edges are fully covered; Math.max
        // turns a negative size into an empty region rather than an inverted one.
        int x0 = (int) Math.floor(originX + x), y0 = (int) Math.floor(originY + y);
        g.enableScissor(x0, y0, Math.max(x0, (int) Math.ceil(originX + x + width)),
                Math.max(y0, (int) Math.ceil(originY + y + height)));
        // Counted so popClip and finish know how many scissors are open.
        clips++;
    }

    @Override
    public void popClip() {
        if (clips <= 0) {
            return; // an unbalanced pop is a no-op, not a crash inside the render thread
        }
        g.disableScissor();
        clips--;
    }

    // ---- interactive elements ---------------------------------------------

    @Override
    public boolean hasIcon(String name) {
        return name != null && Ui.hasIcon(name);
    }

    @Override
    public boolean interactive() {
        // Interaction is off without a module, in preview, or when the module disallows it.
        return module != null && !preview && module.canvasInteractive();
    }

    @Override
    public boolean hovered(float x, float y, float width, float height) {
        return interactive() && module.canvasHovered(x, y, width, height);
    }

    @Override
    public void hotspot(String id, float x, float y, float width, float height, String tooltip) {
        if (module == null || width <= 0 || height <= 0) {
            return;
        }
        // A null id becomes an empty string and the tooltip is split into lines; a zero-sized area
        // registers nothing.
        module.addHotspot(new HudModule.Hotspot(id == null ? "" : id, x, y, width, height, lines(tooltip), true));
    }

    @Override
    public boolean iconButton(String icon, String id, float x, float y, float size, int color, String tooltip) {
        if (size <= 0) {
            return false;
        }
        boolean hover = hovered(x, y, size, size);
        // a tinted circular seat under the glyph, warmed to the style accent on hover, so a round control
        // reads like the rest of the shell instead of a bare symbol with an invisible hit area
        HudStyle s = style();
        // On hover the seat takes the accent's RGB at alpha 0x59 (about 35%); otherwise it is
        // white at alpha 0x1A (about 10%).
        int fill = hover ? (s.accent() & 0x00FFFFFF) | 0x59000000 : 0x1AFFFFFF;
        Ui.circle(g, originX + x + size / 2f, originY + y + size / 2f, size / 2f, fill);
        // The glyph is 58% of the button, at least 4, e.g. size 16 gives round(9.28) = 9, centred
        // by the offsets below.
        float iconSize = Math.max(4, Math.round(size * .58f));
        if (icon != null && Ui.hasIcon(icon)) {
            Ui.icon(g, icon, originX + x + (size - iconSize) / 2f, originY + y + (size - iconSize) / 2f,
                    iconSize, hover ? 0xFFFFFFFF : color);
        }
        if (module != null) {
            // The hotspot is registered even when the icon name is unknown and only the seat was
            // drawn.
            module.addHotspot(new HudModule.Hotspot(id == null ? "" : id, x, y, size, size, lines(tooltip), false));
        }
        grow(x + size, y + size);
        // Returns this frame's hover state so the caller can react to it.
        return hover;
    }

    // ---- imported images ----------------------------------------------------

    @Override
    public void image(HudImage image, float x, float y, float width, float height) {
        // Only images made by AddonImages are drawn; any other HudImage implementation is ignored
        // silently.
        if (!(image instanceof AddonImages.Image own) || width <= 0 || height <= 0) {
            return;
        }
        Identifier id = own.prepare();
        if (id == null) {
            return; // texture not ready yet
        }
        // The image's own width and height are passed along with the target box so Ui can map the
        // texture into it.
        Ui.texture(g, id, originX + x, originY + y, width, height, own.width(), own.height());
        grow(x + width, y + height);
    }

    @Override
    public float pixelScale() {
        // The style scale is floored at 0.1 so a zero or negative value can't collapse the result.
        return Ui.scale() * Math.max(0.1F, style().scale());
    }

    private static List<String> lines(String tooltip) {
        // A blank tooltip gives no lines; otherwise each newline starts a new tooltip line.
        return tooltip == null || tooltip.isBlank() ? List.of() : List.of(tooltip.split("\n"));
    }

}
