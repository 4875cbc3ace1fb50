/*
 * Adds a PrideRix group to the F3 debug screen and draws the backgrounds of overlay lines.
 * register must run first: seed does nothing until the reflective registration has succeeded. seed
 * then switches the entry into the overlay once and records that in the config. Each display call
 * reads the config, addons, loader and shader state fresh, while the graphics backend name is
 * cached once a device exists.
 */
package dev.priderix.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.priderix.PrideRix;
import dev.priderix.addon.AddonManager;
import dev.priderix.addon.LoadedAddon;
import dev.priderix.config.HeldixConfig;
import dev.priderix.loader.HeldixLoader;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenDisplayer;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Das F3-Overlay von Heldix: ein eigener Eintrag mit Version, Grafik-API,
 * Shader, FPS-Boost und der Zahl der Mods und Addons, dazu das eigene
 * Zeilendesign.
 */
public final class DebugOverlay {

  /** Unser eigener Eintrag fürs F3. */
  public static final Identifier ENTRY = Identifier.fromNamespaceAndPath("priderix", "client");

  /** Hintergrund einer Zeile im eigenen Debug-Design. */
  private static final int LINE_BACKGROUND = 0xB0071226;

  /**
   * Set only after the reflective register call returned without error; seed and isRegistered both
   * depend on it.
   */
  private static boolean registered;
  /**
   * Filled by backend() the first time a GPU device is available.
   */
  private static String backend;

  private DebugOverlay() {}

  /** Meldet den Eintrag per Reflection in der Registry an. */
  public static void register() {
    try {
      // DebugScreenEntries.register is looked up by its exact parameter types and invoked
      // statically with a null receiver. Any lookup, access or invocation failure lands in the
      // catch, leaves registered false and is only logged.
      Method method =
          DebugScreenEntries.class.getDeclaredMethod(
              "register", Identifier.class, DebugScreenEntry.class);
      method.setAccessible(true);
      method.invoke(null, ENTRY, new Entry());
      registered = true;
    } catch (ReflectiveOperationException | RuntimeException e) {
      PrideRix.LOGGER.warn("F3-Eintrag von PrideRix konnte nicht angemeldet werden", e);
    }
  }

  /** Ist der Eintrag angemeldet und in der Registry zu finden? */
  public static boolean isRegistered() {
    // The registry lookup also covers the case where the flag is set but the entry can no longer
    // be found.
    return registered && DebugScreenEntries.getEntry(ENTRY) != null;
  }

  /**
   * Schaltet den Eintrag einmalig ins Overlay; danach gilt, was der Spieler
   * eingestellt hat.
   */
  public static void seed(Minecraft minecraft) {
    HeldixConfig.Data cfg = HeldixConfig.get();
    // The persisted debugEntrySeeded flag makes this a one-time step, so a player who later
    // removes the entry from the overlay keeps it removed.
    if (cfg.debugEntrySeeded || !registered || minecraft.debugEntries == null) {
      return;
    }
    minecraft.debugEntries.setStatus(ENTRY, DebugScreenEntryStatus.IN_OVERLAY);
    cfg.debugEntrySeeded = true;
    HeldixConfig.save();
  }

  /** Name der Grafik-API, oder {@code "?"}, solange es kein Gerät gibt. */
  public static String backend() {
    // While no device exists, "?" is returned without caching, so the next call tries again; once
    // found, the name is kept for the rest of the run.
    if (backend == null) {
      GpuDevice device = RenderSystem.tryGetDevice();
      if (device == null) {
        return "?";
      }
      DeviceInfo info = device.getDeviceInfo();
      backend = info.backendName();
    }
    return backend;
  }

  /**
   * Hintergrund einer Overlay-Zeile. Im eigenen Design mit Akzentstrich auf der
   * linken oder rechten Seite, sonst die normale Fläche.
   */
  public static void line(GuiGraphicsExtractor g,
      int x1, int y1, int x2, int y2, int color, boolean left) {
    if (!HeldixConfig.get().customDebugScreen) {
      g.fill(x1, y1, x2, y2, color);
      return;
    }
    // In the custom design the passed color is ignored in favour of LINE_BACKGROUND. A two-pixel
    // accent bar straddles the left or right edge, e.g. x1 = 10 fills columns 9 and 10.
    g.fill(x1, y1, x2, y2, LINE_BACKGROUND);
    int accent = 0xFF38BDF8;
    if (left) {
      g.fill(x1 - 1, y1, x1 + 1, y2, accent);
    } else {
      g.fill(x2 - 1, y1, x2 + 1, y2, accent);
    }
  }

  private static final class Entry implements DebugScreenEntry {

    @Override
    public void display(
        DebugScreenDisplayer displayer,
        Level level,
        LevelChunk clientChunk,
        LevelChunk serverChunk) {
      // Active addons are counted on every display call, so the number follows addons switched on
      // or off while F3 is open.
      int active = 0;
      for (LoadedAddon addon : AddonManager.addons()) {
        if (addon.isActive()) {
          active++;
        }
      }
      HeldixConfig.Data cfg = HeldixConfig.get();
      String gray = ChatFormatting.GRAY.toString();
      String reset = ChatFormatting.RESET.toString();
      // Builds three lines: version and loader version; graphics API and shader state; then FPS
      // boost, background limit and mod and addon counts. The engine note appears only when a
      // slider is above zero, with "(nicht aktiv)" added when the renderer has not applied the
      // engine effect.
      displayer.addToGroup(
          ENTRY,
          List.of(
              ChatFormatting.AQUA
                  + String.valueOf(ChatFormatting.BOLD)
                  + "PrideRix"
                  + reset
                  + " "
                  + PrideRix.version
                  + gray
                  + "  ·  Heldix Loader "
                  + HeldixLoader.version(),
              "Grafik-API: "
                  + ChatFormatting.AQUA
                  + backend()
                  + reset
                  + gray
                  + "  ·  "
                  + reset
                  + "Shader: "
                  + Shaders.describe()
                  + (ShaderEngine.enabled()
                      ? " + Engine" + (ShaderEngine.isApplied() ? "" : " (nicht aktiv)")
                      : ""),
              "FPS-Boost: "
                  + (Performance.boostEnabled() ? "an" : "aus")
                  + gray
                  + "  ·  "
                  + reset
                  + "Hintergrund: "
                  + (cfg.backgroundFps
                      ? cfg.backgroundFpsLimit + " FPS"
                      : "unbegrenzt")
                  + gray
                  + "  ·  "
                  + reset
                  + HeldixLoader.mods().size()
                  + " Mods, "
                  + active
                  + " Addons"));
    }
  }
}
