package dev.priderix.render;

import dev.priderix.config.HeldixConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.server.level.ParticleStatus;

/**
 * Die FPS-Schonung unfokussierter Fenster ({@link #framerateLimit}) und der
 * FPS-Boost ({@link #setBoost}).
 */
public final class Performance {

  private Performance() {}

  // ---- FPS-Schonung unfokussiert ---------------------------------------

  /** Begrenzt die Bildrate, solange das Fenster nicht im Fokus ist. */
  public static int framerateLimit(int limit) {
    HeldixConfig.Data cfg = HeldixConfig.get();
    if (!cfg.backgroundFps) {
      return limit;
    }
    Minecraft mc = Minecraft.getInstance();
    if (mc == null || mc.getWindow() == null) {
      return limit;
    }
    // Unfocused, the limit never rises and never drops below 5. For example, limit 60 with
    // backgroundFpsLimit 30 gives 30, and with 0 gives 5.
    return mc.isWindowActive() ? limit : Math.min(limit, Math.max(5, cfg.backgroundFpsLimit));
  }

  // ---- FPS-Boost -------------------------------------------------------

  /**
   * Eine Einstellung, die der FPS-Boost setzt: ihr schneller Wert und ein
   * Parser, um den gemerkten alten Wert zurückzuschreiben.
   */
  private record Tweak<T>(
      String name, Function<Options, OptionInstance<T>> option, T fast,
      Function<String, T> parse) {

    String read(Options options) {
      Object current = option.apply(options).get();
      // Enums are stored by constant name so their valueOf parser reads them back. Other values
      // use String.valueOf to match the Boolean, Integer and Double parsers.
      return current instanceof Enum<?> constant ? constant.name() : String.valueOf(current);
    }

    void apply(Options options) {
      option.apply(options).set(fast);
    }

    /** Kaputte Werte werden ignoriert. */
    void restore(Options options, String stored) {
      try {
        option.apply(options).set(parse.apply(stored));
      } catch (RuntimeException ignored) {
        // Ein kaputter Eintrag soll das Ausschalten nicht verhindern.
      }
    }
  }

  private static final List<Tweak<?>> TWEAKS = List.of(
      new Tweak<>(
          "improvedTransparency", Options::improvedTransparency, false, Boolean::valueOf),
      new Tweak<>("cloudStatus", Options::cloudStatus, CloudStatus.FAST, CloudStatus::valueOf),
      new Tweak<>("entityShadows", Options::entityShadows, false, Boolean::valueOf),
      new Tweak<>(
          "particles", Options::particles, ParticleStatus.DECREASED, ParticleStatus::valueOf),
      new Tweak<>("biomeBlendRadius", Options::biomeBlendRadius, 1, Integer::valueOf),
      new Tweak<>("weatherRadius", Options::weatherRadius, 5, Integer::valueOf),
      new Tweak<>("chunkSectionFadeInTime", Options::chunkSectionFadeInTime, 0.0, Double::valueOf),
      new Tweak<>("enableVsync", Options::enableVsync, false, Boolean::valueOf));

  public static boolean boostEnabled() {
    return HeldixConfig.get().fpsBoost != null;
  }

  /**
   * Merkt sich vor jedem Überschreiben den alten Wert, damit das Ausschalten
   * die vorherigen Einstellungen wiederherstellt.
   */
  public static void setBoost(boolean enabled) {
    Options options = Minecraft.getInstance().options;
    HeldixConfig.Data cfg = HeldixConfig.get();

    // A second enable keeps the first backup, so it never captures boosted values as originals. A
    // non-null fpsBoost is the on state and is persisted in the config.
    if (enabled && cfg.fpsBoost == null) {
      // LinkedHashMap keeps the saved entries in tweak order.
      Map<String, String> backup = new LinkedHashMap<>();
      for (Tweak<?> tweak : TWEAKS) {
        // Read before apply, so each backup holds the player's own value.
        backup.put(tweak.name(), tweak.read(options));
        tweak.apply(options);
      }
      cfg.fpsBoost = backup;
    } else if (!enabled && cfg.fpsBoost != null) {
      for (Tweak<?> tweak : TWEAKS) {
        String stored = cfg.fpsBoost.get(tweak.name());
        // Tweaks missing from the backup keep their current setting.
        if (stored != null) {
          tweak.restore(options, stored);
        }
      }
      cfg.fpsBoost = null;
    }
    // Both files are saved on every call, even when nothing changed.
    options.save();
    HeldixConfig.save();
  }
}
