/*
 * Lists the colour presets in the order Shaders.cycle steps through them, each with a config key,
 * a label and a description.
 */
package dev.priderix.render;

import net.minecraft.resources.Identifier;

/**
 * Die fertigen Shader-Looks.
 */
public enum ShaderPreset {
  OFF("aus", "Aus", "Originale Minecraft-Farben"),
  KLAR("klar", "Klar", "Schärfer, etwas mehr Kontrast – gut für PvP"),
  LEBENDIG("lebendig", "Lebendig", "Kräftige Farben, leichte Vignette"),
  KINO("kino", "Kino", "Starker Kontrast und dunkle Ränder"),
  WARM("warm", "Warm", "Goldene, warme Töne"),
  KUEHL("kuehl", "Kühl", "Bläuliche, kühle Töne"),
  HELL("hell", "Hell", "Hellt dunkle Bereiche auf"),
  SCHWARZWEISS("schwarzweiss", "Schwarzweiß", "Klassische Graustufen"),
  RETRO("retro", "Retro", "Sepia und weniger Farbstufen"),
  ;

  /**
   * Stored in the config by Shaders.select and matched by byKey, so renaming a key sends saved
   * choices back to OFF.
   */
  private final String key;
  private final String label;
  private final String description;

  ShaderPreset(String key, String label, String description) {
    this.key = key;
    this.label = label;
    this.description = description;
  }

  public String key() {
    return key;
  }

  public String label() {
    return label;
  }

  public String description() {
    return description;
  }

  /** Das passende Post-Effect oder null bei {@code OFF}. */
  public Identifier effect() {
    // The key doubles as the effect path, so KLAR resolves to priderix:klar.
    return this == OFF ? null : Identifier.fromNamespaceAndPath("priderix", key);
  }

  /**
   * Unknown or null keys fall back to OFF, so a stale config value never fails the lookup.
   */
  public static ShaderPreset byKey(String key) {
    for (ShaderPreset preset : values()) {
      if (preset.key.equals(key)) {
        return preset;
      }
    }
    return OFF;
  }
}
