/*
 * Turns four config sliders into a post effect; applyLevel writes a preset row and saves it.
 * request, reached through Shaders.request, first has writeParams pack the sliders and camera data
 * into a small texture the shader reads. It prepends the engine effect only after that write, so a
 * failed write leaves the effect out of that request. isApplied checks the renderer's list of
 * applied effects.
 */
package dev.priderix.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.priderix.PrideRix;
import dev.priderix.config.HeldixConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector4f;

/**
 * Heldix Shader-Engine: Bloom, Tiefenschärfe, Nebel und Umgebungsverdeckung als
 * Post-Effekt. Die Regler und Kameradaten gehen über eine kleine
 * Parametertextur an den Shader.
 */
public final class ShaderEngine {

  public static final Identifier EFFECT =
      Identifier.fromNamespaceAndPath("priderix", "engine");

  private static final Identifier PARAMS =
      Identifier.fromNamespaceAndPath("priderix", "textures/effect/engine_params.png");

  /** Stufen 0..2, je Bloom, Tiefenschärfe, Nebel, Umgebungsverdeckung. */
  private static final float[][] LEVELS = {
    {0.00f, 0.00f, 0.00f, 0.00f},
    {0.35f, 0.00f, 0.25f, 0.45f},
    {0.70f, 0.45f, 0.45f, 0.80f},
  };

  /**
   * Created and registered with the texture manager on the first writeParams call, then reused.
   */
  private static DynamicTexture params;

  private ShaderEngine() {}

  /** Steht mindestens ein Regler über 0? */
  public static boolean enabled() {
    HeldixConfig.Data c = HeldixConfig.get();
    return c.bloom > 0f || c.depthOfField > 0f || c.fog > 0f || c.ambientOcclusion > 0f;
  }

  /** Die passende Stufe 0..2, oder -1 bei eigenen Werten. */
  public static int currentLevel() {
    HeldixConfig.Data c = HeldixConfig.get();
    float[] now = {c.bloom, c.depthOfField, c.fog, c.ambientOcclusion};
    for (int i = 0; i < LEVELS.length; i++) {
      boolean same = true;
      for (int j = 0; j < now.length; j++) {
        // A row matches when every slider is within 0.01 of it, e.g. 0.35/0/0.25/0.45 gives 1,
        // while one slider off by 0.02 gives -1.
        same &= Math.abs(LEVELS[i][j] - now[j]) < 0.01f;
      }
      if (same) {
        return i;
      }
    }
    return -1;
  }

  public static void applyLevel(int level) {
    // Out-of-range levels are clamped, so -1 applies row 0 (all off) and 5 applies row 2.
    float[] values = LEVELS[Math.clamp(level, 0, LEVELS.length - 1)];
    HeldixConfig.Data c = HeldixConfig.get();
    c.bloom = values[0];
    c.depthOfField = values[1];
    c.fog = values[2];
    c.ambientOcclusion = values[3];
    changed();
  }

  public static void changed() {
    HeldixConfig.save();
  }

  /** Stellt den Engine-Effekt vorne in die Liste der angefragten Effekte. */
  static void request(List<Identifier> requested) {
    if (!enabled() || Minecraft.getInstance().level == null) {
      return;
    }
    // Skips when the engine is already in the list, and then the parameters are not rewritten
    // either.
    if (requested.contains(EFFECT)) {
      return;
    }
    try {
      writeParams();
    } catch (RuntimeException e) {
      PrideRix.LOGGER.warn("Heldix Shader-Engine: Parameter konnten nicht geschrieben werden", e);
      return;
    }
    requested.add(0, EFFECT);
  }

  public static boolean isApplied() {
    GameRenderer renderer = Minecraft.getInstance().gameRenderer;
    return renderer != null && renderer.getAppliedPostEffects().contains(EFFECT);
  }

  /** Schreibt Regler und Kameradaten in die Parametertextur (8x1, ARGB je Pixel). */
  private static void writeParams() {
    Minecraft minecraft = Minecraft.getInstance();
    if (params == null) {
      params = new DynamicTexture(() -> "Heldix Shader-Engine", 8, 1, true);
      minecraft.getTextureManager().register(PARAMS, params);
    }
    HeldixConfig.Data c = HeldixConfig.get();
    CameraRenderState camera =
        minecraft.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
    // Without a far plane the fallback is four times the render distance in blocks, e.g. 12 chunks
    // gives 768.
    float far = camera.depthFar > 0 ? camera.depthFar : minecraft.options.renderDistance().get() * 16f * 4f;
    GpuDevice device = RenderSystem.getDevice();
    boolean zeroToOne = device.getDeviceInfo().isZZeroToOne();
    boolean underwater = camera.fogType != null && camera.fogType != FogType.NONE;
    // For a perspective matrix, m11 is 1/tan(fov/2), so its reciprocal is tan(fov/2); 0.6 is used
    // when there is no matrix.
    float tanHalfFov =
      camera.projectionMatrix != null && camera.projectionMatrix.m11() != 0 ? 1.0f / camera.projectionMatrix.m11() : 0.6f;
    var fog = camera.fogData;
    var fogColor = fog != null && fog.color != null ? fog.color : new Vector4f(0.7f, 0.8f, 1.0f, 1.0f);
    NativeImage pixels = params.getPixels();
    // Pixel 0: Umgebungsverdeckung, Bloom, Tiefenschärfe, Nebel.
    pixels.setPixel(0, 0, (unit(c.ambientOcclusion) << 24) | (unit(c.bloom) << 16) | (unit(c.depthOfField) << 8) | unit(c.fog));
    // Pixel 1: unter Wasser, Sichtweite in 1/16 Blöcken (16 Bit), Tiefenbereich 0..1.
    int farUnits = Math.clamp(Math.round(far * 16.0f), 0, 0xFFFF);
    // The far distance in sixteenths of a block is split over two bytes: 256 blocks gives 4096 =
    // 0x1000, so 0x10 goes to bits 16–23 and 0x00 to bits 8–15. Values clamp at 0xFFFF, about 4096
    // blocks.
    pixels.setPixel(1, 0, ((underwater ? 0xFF : 0) << 24) | ((farUnits >> 8) << 16) | ((farUnits & 0xFF) << 8) | (zeroToOne ? 0xFF : 0));
    // Pixel 2: Nebelfarbe.
    pixels.setPixel(2, 0, (0xFF << 24) | (unit(fogColor.x()) << 16) | (unit(fogColor.y()) << 8) | unit(fogColor.z()));
    // Pixel 3: Nebelende (16 Bit, auf A und B verteilt) und tan(FOV/2) (16 Bit in R und G).
    int fovBits = Math.clamp(Math.round(tanHalfFov * 16384.0f), 1, 0xFFFF);
    float fogEnd = fog != null && fog.renderDistanceEnd > 0 ? fog.renderDistanceEnd : minecraft.options.renderDistance().get() * 16f;
    // Fog end is capped by far and kept at least 16 units (one block), e.g. 192 blocks gives 3072
    // = 0x0C00.
    int fogEndUnits = Math.clamp(Math.round(Math.min(fogEnd, far) * 16.0f), 16, 0xFFFF);
    // fogEndUnits puts its low byte in the top bits and its high byte in the lowest bits.
    // tan(FOV/2) is fixed point with 16384 per unit, e.g. 0.6 gives 9830 = 0x2666, split into 0x26
    // and 0x66.
    pixels.setPixel(3, 0, ((fogEndUnits & 0xFF) << 24) | ((fovBits >> 8) << 16) | ((fovBits & 0xFF) << 8) | (fogEndUnits >> 8));
    // The changed pixels are uploaded to the GPU each time request adds the effect.
    params.upload();
  }

  private static int unit(float value) {
    // Maps 0..1 to a byte, e.g. 0.45 becomes 115; values outside that range clamp to 0 or 255.
    return Math.clamp(Math.round(value * 255f), 0, 255);
  }
}
