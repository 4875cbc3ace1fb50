// Stand-in for Minecraft's SubmitNodeCollector: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

/** Collects what a frame draws; the renderers submit models, text and custom geometry to it. */
public interface SubmitNodeCollector {
    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type,
                         int light, int overlay, int outlineColor);

    void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);

    void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor);

    /** Writes vertices for one submitted piece of geometry. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
