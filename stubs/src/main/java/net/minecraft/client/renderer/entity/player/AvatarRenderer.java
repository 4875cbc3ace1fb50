// Stand-in for Minecraft's AvatarRenderer: only what the level renderer uses; plain bodies.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.EquipmentSlot;

/** Players: the body in the skin's texture, then the layers (the cape), then the name tag. */
public class AvatarRenderer extends EntityRenderer<AbstractClientPlayer, AvatarRenderState>
        implements RenderLayerParent<AvatarRenderState, PlayerModel> {
    private final PlayerModel model = new PlayerModel(humanoid(Map.of()));
    /**
     * Only the cape layer, unlike Minecraft's player renderer, which also has armour, held-item,
     * arrow and other layers.
     */
    private final List<RenderLayer<AvatarRenderState, PlayerModel>> layers =
            List.of(new CapeLayer(this, new HumanoidModel<>(humanoid(Map.of("cape", part(0, 0, 2, Map.of()))))));

    /** The parts of a humanoid at rest, in pixels; the body carries the given children. */
    private static ModelPart humanoid(Map<String, ModelPart> bodyChildren) {
        return new ModelPart(Map.of("head", part(0, 0, 0, Map.of()), "body", part(0, 0, 0, bodyChildren),
                "right_arm", part(-5, 2, 0, Map.of()), "left_arm", part(5, 2, 0, Map.of()),
                "right_leg", part(-1.9F, 12, 0, Map.of()), "left_leg", part(1.9F, 12, 0, Map.of())));
    }

    private static ModelPart part(float x, float y, float z, Map<String, ModelPart> children) {
        ModelPart part = new ModelPart(children);
        part.x = x;
        part.y = y;
        part.z = z;
        return part;
    }

    @Override
    public PlayerModel getModel() { return model; }

    @Override
    public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

    @Override
    public void extractRenderState(AbstractClientPlayer player, AvatarRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.id = player.getId();
        state.skin = player.getSkin();
        state.isSpectator = player.isSpectator();
        state.bodyRot = player.yBodyRot;
        state.yRot = player.getViewYRot(partialTick) - player.yBodyRot;
        state.xRot = player.getViewXRot(partialTick);
        state.isCrouching = player.isShiftKeyDown();
        state.headEquipment = player.getItemBySlot(EquipmentSlot.HEAD);
        state.chestEquipment = player.getItemBySlot(EquipmentSlot.CHEST);
    }

    /** Every player shows a name tag, except the one the camera looks out of. */
    @Override
    protected boolean shouldShowName(AbstractClientPlayer player) {
        // Minecraft's test also hides names while the HUD is hidden and checks invisibility and
        // team settings; none of that happens here.
        return player != Minecraft.getInstance().gameRenderer.mainCamera().entity();
    }

    @Override
    public void submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Model space: turned with the body, y down, feet at 24 pixels.
        pose.rotateDegrees(Axis.YP, 180.0F - state.bodyRot);
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(state);
        collector.submitModel(model, state, pose, RenderTypes.entityTranslucent(state.skin.body().texturePath()),
                state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        for (RenderLayer<AvatarRenderState, PlayerModel> layer : layers) {
            layer.submit(pose, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
