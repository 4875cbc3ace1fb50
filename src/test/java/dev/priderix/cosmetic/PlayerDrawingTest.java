/*
 * Draws the own player's cosmetics in the test JVM without a running game. Setup starts a stub
 * service, points the config at it, creates a Minecraft with a level holding a RemotePlayer for
 * the own profile, stores that player's id in the render state and loads the catalogue. drawLayer
 * calls Hooks.cosmeticLayer with a CapeLayer over a bare player model and a recording
 * SubmitNodeCollector; the test compares the textures and poses recorded across a preview, an
 * animation and clearing.
 */
package dev.priderix.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.priderix.config.HeldixConfig;
import dev.priderix.stub.service.HeldixService;
import dev.priderix.transform.Hooks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

/**
 * The own player as the render patches hand it to the mod, in this JVM: the cape layer's hook draws
 * what the player wears, with its triggered effect.
 */
class PlayerDrawingTest {
    @TempDir
    Path gameDir;

    private HeldixService svc;
    private String serviceUrl;
    /**
     * Its id, set in setup, ties each draw to the player added to the level.
     */
    private final AvatarRenderState state = new AvatarRenderState();

    /** What a frame submitted: texture and pose of every custom geometry. */
    private final List<String> textures = new ArrayList<>();
    /**
     * One matrix per submitted geometry, at the same index as its texture.
     */
    private final List<Matrix4f> poses = new ArrayList<>();
    /**
     * Records only custom geometry; models and text are ignored.
     */
    private final SubmitNodeCollector frame = new SubmitNodeCollector() {
        @Override
        public <S> void submitModel(Model<? super S> model, S s, PoseStack pose, RenderType type, int light,
                                    int overlay, int outline) {
        }

        @Override
        public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
            textures.add(String.valueOf(type.texture()));
            // Copied, so later changes to the pose stack do not alter the recorded pose.
            poses.add(new Matrix4f(pose.last().pose()));
        }

        @Override
        public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                               Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        }
    };

    @BeforeEach
    void ownPlayerInAWorld() throws Exception {
        svc = new HeldixService().start(0);
        serviceUrl = HeldixConfig.get().serviceUrl;
        // The config is shared across the JVM; stop puts the saved URL back.
        HeldixConfig.get().serviceUrl = svc.baseUrl();
        Minecraft mc = new Minecraft(gameDir);
        // The level is set before the player is created, since RemotePlayer is built on mc.level.
        mc.level = new ClientLevel();
        RemotePlayer player = new RemotePlayer(mc.level, mc.getGameProfile());
        mc.level.addFreshEntity(player);
        state.id = player.getId();
        // Loads the catalogue so zylinder has an item and a texture when drawn.
        CosmeticCatalogTest.reload();
    }

    @AfterEach
    void stop() {
        // Clears the preview and animation so they do not carry over into the next test.
        Cosmetics.clearLocal();
        HeldixConfig.get().serviceUrl = serviceUrl;
        svc.close();
    }

    /** One pass of the cape layer over the own player, through the hook its patch calls. */
    private void drawLayer() {
        // Cleared per pass, so the lists hold only this frame's submissions.
        textures.clear();
        poses.clear();
        Map<String, ModelPart> parts = new HashMap<>();
        // The root gets six named parts without children, given to the player model built on it.
        for (String part : List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg")) {
            parts.put(part, new ModelPart(Map.of()));
        }
        ModelPart root = new ModelPart(parts);
        PlayerModel model = new PlayerModel(root);
        Hooks.cosmeticLayer(new CapeLayer(() -> model, new HumanoidModel<>(root)), new PoseStack(), frame, 0xF000F0, state);
    }

    @Test
    void theCapeLayerHookDrawsTheWornHatAndItsTriggeredEffect() {
        // With the hat previewed, one geometry is drawn, with the catalogue item's texture.
        Cosmetics.preview("head", "zylinder", 60, () -> true);
        drawLayer();
        assertEquals(List.of(String.valueOf(CosmeticCatalog.item("zylinder").texture())), textures);
        Matrix4f still = poses.getFirst();

        // The animation moves the geometry, so its first pose now differs from the still one.
        Cosmetics.animate("head", "bounce");
        drawLayer();
        assertNotEquals(still, poses.getFirst());

        // With the local state cleared, nothing is submitted at all.
        Cosmetics.clearLocal();
        drawLayer();
        assertTrue(textures.isEmpty(), textures.toString());
    }
}
