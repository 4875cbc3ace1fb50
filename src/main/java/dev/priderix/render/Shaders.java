/*
 * Keeps the chosen preset as its key in the config and adds its effect, followed by the engine's,
 * to the post-effect request list. An active Iris shader pack pauses both.
 */
package dev.priderix.render;

import dev.priderix.config.HeldixConfig;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

/**
 * Auswahl und Anwendung der Shader-Presets.
 */
public final class Shaders {

  private Shaders() {}

  public static ShaderPreset current() {
    return ShaderPreset.byKey(HeldixConfig.get().shader);
  }

  public static void select(ShaderPreset preset) {
    HeldixConfig.get().shader = preset.key();
    HeldixConfig.save();
  }

  /**
   * Schaltet zum nächsten Preset und gibt es zurück.
   */
  public static ShaderPreset cycle() {
    ShaderPreset[] all = ShaderPreset.values();
    // Wraps around: from RETRO, the last constant, the next preset is OFF.
    ShaderPreset next = all[(current().ordinal() + 1) % all.length];
    select(next);
    return next;
  }

  /** Ergänzt die angefragten Post-Effekte um Preset und Shader-Engine, außer bei aktivem Iris-Shaderpack. */
  public static void request(List<Identifier> requested) {
    // With an Iris pack active, neither the preset nor the engine effect is added.
    if (IrisCompat.shaderPackActive()) {
      return;
    }
    Identifier effect = current().effect();
    if (effect != null && Minecraft.getInstance().level != null && !requested.contains(effect)) {
      requested.add(0, effect);
    }
    // Runs after the preset is inserted, so the engine effect ends up first in the list, ahead of
    // the preset.
    ShaderEngine.request(requested);
  }

  public static boolean isApplied() {
    Identifier effect = current().effect();
    GameRenderer renderer = Minecraft.getInstance().gameRenderer;
    return effect != null
        && renderer != null
        && renderer.getAppliedPostEffects().contains(effect);
  }

  public static String describe() {
    ShaderPreset preset = current();
    // Iris is checked before OFF, so the pause text shows even when no preset is chosen.
    if (IrisCompat.shaderPackActive()) {
      return "pausiert (Iris-Shaderpack aktiv)";
    }
    if (preset == ShaderPreset.OFF) {
      return "Aus";
    }
    if (Minecraft.getInstance().level == null) {
      return preset.label();
    }
    return isApplied() ? preset.label() : preset.label() + " (nicht aktiv)";
  }
}
