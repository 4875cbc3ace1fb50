package dev.priderix.module.impl;

import dev.priderix.PrideRix;
import dev.priderix.config.HeldixConfig;
import dev.priderix.module.Setting;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Zoom auf Tastendruck. Gehalten rückt die Kamera ran, das Mausrad ändert
 * beim Zoomen die Stärke, und beim Lösen gleitet der Blick zurück.
 */
public class ZoomModule extends dev.priderix.module.Module {

  private static final float MIN_FACTOR = 1.5f;
  private static final float MAX_FACTOR = 50f;

  private boolean zooming;
  private float scrollFactor;
  private float current = 1f;
  private long lastFrame = System.nanoTime();
  private boolean savedSmoothCamera;

  public ZoomModule() {
    super("zoom", "Zoom", "Taste C, Mausrad", true, 0, 0);
  }

  /** Der Zoom ist an, solange die Taste gehalten und kein Menü offen ist. */
  @Override
  public void tick(Minecraft mc) {
    // Opening any menu ends the zoom and restores the camera setting.
    boolean wanted = isEnabled() && PrideRix.zoomKey.isDown()
        && mc.gui.screen() == null;
    if (wanted && !zooming) start(mc);
    else if (!wanted && zooming) stop(mc);
  }

  private void start(Minecraft mc) {
    zooming = true;
    // Each zoom starts again from the configured strength, so scroll changes last only for that
    // zoom.
    scrollFactor = HeldixConfig.get().zoomFactor;
    if (HeldixConfig.get().zoomCinematicCamera) {
      // Saves the user's own setting so stop can restore it.
      savedSmoothCamera = mc.options.smoothCamera;
      mc.options.smoothCamera = true;
    }
  }

  private void stop(Minecraft mc) {
    zooming = false;
    if (HeldixConfig.get().zoomCinematicCamera) {
      mc.options.smoothCamera = savedSmoothCamera;
    }
  }

  @Override
  public List<Setting> keys() {
    List<Setting> keys = super.keys();
    keys.addFirst(new Setting.Key("Zoom",
        "Halten zum Heranzoomen, Mausrad ändert die Stärke", PrideRix.zoomKey));
    return keys;
  }

  @Override
  public List<Setting> settings() {
    List<Setting> s = super.settings();
    HeldixConfig.Data c = HeldixConfig.get();
    s.add(new Setting.Slider("Zoomstärke",
        "Startwert; beim Zoomen ändert das Mausrad die Stärke", 2, 20, 0.5,
        () -> (double) c.zoomFactor,
        v -> { c.zoomFactor = (float) v; HeldixConfig.save(); },
        v -> String.format(Locale.ROOT, "%.1f×", v)));
    s.add(new Setting.Toggle("Weich zoomen", "Sanfter Übergang beim Zoomen",
        () -> c.zoomSmooth, v -> { c.zoomSmooth = v; HeldixConfig.save(); }));
    s.add(new Setting.Toggle("Kinokamera", "Ruhigere Maus beim Zoomen",
        () -> c.zoomCinematicCamera,
        v -> { c.zoomCinematicCamera = v; HeldixConfig.save(); }));
    return s;
  }

  public boolean isZooming() {
    return zooming;
  }

  /**
   * Im Zoom ändert das Mausrad die Stärke. Wahr heißt, das Scrollen ist
   * verbraucht.
   */
  public boolean onScroll(double amount) {
    if (!zooming || amount == 0) return false;
    // One notch changes the strength by a factor of 1.2, for example from 2 to 2.4. The clamp
    // range of 1.5 to 50 is wider than the slider's 2 to 20.
    scrollFactor *= amount > 0 ? 1.2f : 1 / 1.2f;
    scrollFactor = Math.clamp(scrollFactor, MIN_FACTOR, MAX_FACTOR);
    return true;
  }

  /** Teiler auf dem FOV, eins heißt ungezoomt. */
  public float fovDivisor() {
    float target = zooming ? scrollFactor : 1f;
    long now = System.nanoTime();
    // The cap of 0.1 s keeps a long gap, such as the first call or a pause, from closing more than
    // about 75 % of the distance in one step.
    float dt = Math.min((now - lastFrame) / 1_000_000_000f, 0.1f);
    lastFrame = now;
    if (HeldixConfig.get().zoomSmooth) {
      // Refresh-Rate-unabhängig, der halbe Abstand fällt in knapp fünfzig Millisekunden.
      current += (target - current) * (1f - (float) Math.exp(-dt * 14f));
      // Snaps to the target so the easing ends exactly at 1 instead of approaching it forever.
      if (Math.abs(target - current) < 0.001f) current = target;
    } else {
      current = target;
    }
    return current;
  }
}
