// Stand-in for Minecraft's CapeLayer: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Draws a player's cape; HeldixPatches hooks submit's head and its submitModel call. */
public class CapeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /** The cape model: a humanoid model whose body has a "cape" child. */
    private final HumanoidModel<AvatarRenderState> model;

    public CapeLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer, HumanoidModel<AvatarRenderState> capeModel) {
        super(renderer);
        this.model = capeModel;
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
        if (state.isInvisible || !state.showCape || state.skin == null || state.skin.cape() == null) return;
        pose.pushPose();
        // The cape model is never posed from capeFlap or capeLean here, unlike Minecraft's cape
        // layer, so the cape hangs still.
        collector.submitModel(model, state, pose, RenderTypes.entityCutout(state.skin.cape().texturePath()),
                light, OverlayTexture.NO_OVERLAY, 0);
        pose.popPose();
    }
}
