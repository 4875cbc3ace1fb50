// Stand-in for Minecraft's GuiGraphicsExtractor: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * The GUI draw buffer. Nothing is rendered: every call is RECORDED as a {@link Draw} (positions already
 * moved by the current {@link #pose()}), so a run can print a screen as text with {@link #dump()}.
 * Draws lying wholly outside the active scissor rectangle are left out, as they would be invisible.
 */
public class GuiGraphicsExtractor {
    /** One recorded draw. kind is text, fill, gradient, image (blit), sprite, item, entity or scissor. */
    public record Draw(String kind, int x, int y, int width, int height, int color, int color2, String text,
                       Identifier id) {
        /** Readable one-line form, e.g. {@code text 10,20 "Hello" #ffffffff}. */
        public String line() {
            String rect = x + "," + y + " " + width + "x" + height;
            return switch (kind) {
                case "text" -> "text " + x + "," + y + " \"" + text + "\" " + hex(color);
                case "fill" -> "fill " + rect + " " + hex(color);
                case "gradient" -> "gradient " + rect + " " + hex(color) + ".." + hex(color2) + (text == null ? "" : " " + text);
                case "image", "sprite" -> kind + " " + id + " " + rect + (color == -1 ? "" : " " + hex(color));
                case "item" -> "item \"" + text + "\" " + rect;
                case "entity" -> "entity " + (text == null ? "" : text + " ") + rect;
                case "scissor" -> text == null ? "scissor " + rect : "scissor " + text;
                default -> kind + " " + rect + (text == null ? "" : " \"" + text + "\"");
            };
        }

        private static String hex(int argb) {
            return String.format(Locale.ROOT, "#%08x", argb);
        }
    }

    /** Everything drawn so far, in call order. Public so tests and tools can read and clear it. */
    public final List<Draw> draws = new ArrayList<>();

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** Active scissor rectangles (screen space x0,y0,x1,y1), innermost last. */
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private int stratum;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    /** The 2D transform applied to everything drawn next (push/pop/translate/scale/rotate). */
    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Starts a new layer on top of what was drawn before; the records keep call order anyway. */
    public void nextStratum() {
        // The counter is never read here, so a new stratum changes neither the order nor the
        // output of the records, while the game draws a later stratum above everything from
        // earlier ones.
        stratum++;
    }

    /** The recorded draws (live, unmodifiable view). */
    public List<Draw> records() {
        return Collections.unmodifiableList(draws);
    }

    /** The recorded draws as readable lines, one per draw. */
    public List<String> dump() {
        List<String> out = new ArrayList<>(draws.size());
        for (Draw d : draws) out.add(d.line());
        return out;
    }

    /** The dump joined with newlines. */
    public String dumpText() {
        return String.join("\n", dump());
    }

    public void clear() {
        draws.clear();
    }

    // ---- scissor ----

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] r = transformRect(x0, y0, x1, y1);
        int[] outer = scissors.peekLast();
        if (outer != null) {
            r = new int[] {Math.max(r[0], outer[0]), Math.max(r[1], outer[1]), Math.min(r[2], outer[2]),
                    Math.min(r[3], outer[3])};
            if (r[2] < r[0]) r[2] = r[0];
            if (r[3] < r[1]) r[3] = r[1];
        }
        scissors.addLast(r);
        draws.add(new Draw("scissor", r[0], r[1], r[2] - r[0], r[3] - r[1], 0, 0, null, null));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.removeLast();
        int[] r = scissors.peekLast();
        draws.add(r == null ? new Draw("scissor", 0, 0, 0, 0, 0, 0, "off", null)
                : new Draw("scissor", r[0], r[1], r[2] - r[0], r[3] - r[1], 0, 0, null, null));
    }

    // ---- fills ----

    public void fill(int x0, int y0, int x1, int y1, int color) {
        add("fill", x0, y0, x1, y1, color, 0, null, null);
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        // Under a quarter turn the colours run across: the line then says "sideways".
        Vector2f down = pose.transformDirection(0, 1, new Vector2f());
        add("gradient", x0, y0, x1, y1, colorTop, colorBottom, Math.abs(down.x) > Math.abs(down.y) ? "sideways" : null, null);
    }

    // ---- text ----

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // The shadow flag is ignored by all three text overloads, while the game draws a darker
        // offset copy under the text when it is true; only the plain text and its bounds are
        // recorded.
        if (text == null) return;
        addText(font, Font.stripFormatting(text), x, y, color);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        addText(font, Font.plain(text.getVisualOrderText()), x, y, color);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        addText(font, Font.plain(text), x, y, color);
    }

    private void addText(Font font, String plain, int x, int y, int color) {
        // Like the real renderer, fully transparent text is not drawn.
        if ((color >>> 24) == 0) return;
        add("text", x, y, x + font.width(plain), y + font.lineHeight, color, 0, plain, null);
    }

    // ---- textures ----

    /** Draws part of a texture; patched (cancelAtHead) by the mod: keep the descriptor. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
                     int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        // Only the texture id, target rectangle and colour are kept; the pipeline, u, v, region
        // and texture sizes are ignored, whereas the game samples that part of the texture.
        add("image", x, y, x + width, y + height, color, 0, null, texture);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width,
                     int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight,
                -1);
    }

    /** Draws a GUI sprite; patched (cancelAtHead) by the mod: keep the descriptor. */
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height,
                           int color) {
        add("sprite", x, y, x + width, y + height, color, 0, null, sprite);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        blitSprite(pipeline, sprite, x, y, width, height, -1);
    }

    // ---- items and entities ----

    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        // The game renders the item model here; this stub records only the hover name in a fixed
        // 16x16 box.
        add("item", x, y, x + 16, y + 16, -1, 0, stack.getHoverName().getString(), null);
    }

    public void entity(AvatarRenderState state, int size, Vector3f translation, Quaternionf rotation,
                       Quaternionf cameraRotation, int x0, int y0, int x1, int y1) {
        // The render state, translation and both rotations are ignored; only the box and the size
        // are recorded.
        add("entity", x0, y0, x1, y1, -1, 0, "size " + size, null);
    }

    // ---- recording ----

    private void add(String kind, int x0, int y0, int x1, int y1, int color, int color2, String text,
                     Identifier id) {
        int[] r = transformRect(x0, y0, x1, y1);
        int[] s = scissors.peekLast();
        // A draw that only partly overlaps the scissor is kept with its full, unclipped rectangle,
        // where the game cuts it at the scissor edge.
        if (s != null && (r[2] <= s[0] || r[0] >= s[2] || r[3] <= s[1] || r[1] >= s[3])) {
            return;
        }
        draws.add(new Draw(kind, r[0], r[1], r[2] - r[0], r[3] - r[1], color, color2, text, id));
    }

    /** Corners through the pose, normalised so x0 <= x1 and y0 <= y1 (bounding box under rotation). */
    private int[] transformRect(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        Vector2f c = pose.transformPosition(x0, y1, new Vector2f());
        Vector2f d = pose.transformPosition(x1, y0, new Vector2f());
        float minX = Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x));
        float minY = Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y));
        float maxX = Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x));
        float maxY = Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y));
        return new int[] {Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY)};
    }
}
