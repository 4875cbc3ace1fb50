// Stand-in for Minecraft's SubmitNodeStorage: only what the game loop uses; plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/**
 * What a frame's level pass submitted, kept as printable lines in submit order, each with where it
 * was drawn (camera-relative): {@code model PlayerModel entity_translucent[<texture>] at x,y,z},
 * {@code geometry <render type>[<texture>] <n> vertices at x,y,z} (the geometry's renderer runs
 * into a vertex recorder right away) and {@code text "<text>" <display mode> at x,y,z}.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<String> lines = new ArrayList<>();

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type,
                                int light, int overlay, int outlineColor) {
        // Light, overlay and outline are dropped and the model is only recorded as text, unlike
        // Minecraft, which keeps the submit and draws it later in the frame.
        lines.add("model " + model.getClass().getSimpleName() + " " + type + at(pose));
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        VertexConsumer.Recorder vertices = new VertexConsumer.Recorder();
        renderer.render(pose.last().copy(), vertices);
        lines.add("geometry " + type + " " + vertices.count() + " vertices" + at(pose));
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        lines.add("text \"" + Font.plain(text) + "\" " + mode.name().toLowerCase(Locale.ROOT) + at(pose));
    }

    /** The submitted draws, one line each. */
    public List<String> lines() {
        return lines;
    }

    private static String at(PoseStack pose) {
        Matrix4f m = pose.last().pose();
        return String.format(Locale.ROOT, " at %.2f,%.2f,%.2f", m.m30(), m.m31(), m.m32());
    }
}
