package dev.priderix.module.impl;

import dev.priderix.PrideRix;
import dev.priderix.hud.Notifications;
import dev.priderix.module.Setting;
import dev.priderix.ui.Ui;
import dev.priderix.waypoint.Waypoints;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/**
 * Wegpunkte per Taste setzen, den Todespunkt merken und im Spiel als Nadel
 * mit Name und Entfernung an ihrem Ort anzeigen.
 */
public class WaypointsModule extends dev.priderix.module.Module {

  /**
   * Holds the previous tick's death state, so the death point is saved once per death rather than
   * on every tick spent dying.
   */
  private boolean wasDead;

  public WaypointsModule() {
    super("waypoints", "Wegpunkte", "Orte merken und im Spiel anzeigen, Taste B", true, 0, 0);
  }

  @Override
  public void tick(Minecraft mc) {
    // Tastendrücke immer abholen, auch wenn das Modul aus ist.
    while (PrideRix.waypointKey.consumeClick()) {
      // Uses continue, not break, so clicks are still drained while off and cannot fire later when
      // the module is switched on.
      if (!isEnabled() || mc.player == null) continue;
      Waypoints.Waypoint point = Waypoints.add(mc, "");
      if (point != null) Notifications.show("waypoint", "Wegpunkt gesetzt",
          point.name + " \u00b7 " + point.coordinates(), null);
    }
    // Nur beim Übergang zu tot einmal speichern.
    boolean dead = mc.player != null && mc.player.isDeadOrDying();
    if (dead && !wasDead && isEnabled() && option("death", true)) {
      Waypoints.Waypoint point = Waypoints.death(mc);
      if (point != null) {
        Notifications.show("waypoint", "Todespunkt gespeichert", point.coordinates(), null);
      }
    }
    // Updated even when the module or the death option is off, so switching them on while dead
    // saves no point.
    wasDead = dead;
  }

  // ---- Anzeige als HUD-Pins --------------------------------------------

  /** Eine Wegmarke am Bildschirm, mit ihrer Trefferfläche für die Maus. */
  public record Marker(
      Waypoints.Waypoint waypoint, float x, float y, double distance, int x0, int y0, int x1, int y1) {

    /**
     * The box is half-open: the right and bottom edges fall outside.
     */
    boolean contains(double sx, double sy) {
      return sx >= x0 && sx < x1 && sy >= y0 && sy < y1;
    }
  }

  /** Zuletzt gezeichnete Marker mit ihren Trefferflächen. */
  private List<Marker> drawn = List.of();

  /** Bildschirmpositionen der zuletzt gezeichneten Marker. */
  public static volatile List<float[]> lastMarkers = List.of();

  /**
   * The first step always clears the markers, so an early return leaves no stale markers from an
   * earlier frame.
   */
  public void render(GuiGraphicsExtractor g, Minecraft mc) {
    clearMarkers();
    if (!isEnabled() || mc.player == null || mc.level == null) return;
    List<Waypoints.Waypoint> points = Waypoints.visibleHere(mc);
    if (points.isEmpty()) return;

    Camera camera = mc.gameRenderer.mainCamera();
    if (!camera.isInitialized()) return;
    Vec3 cam = camera.position();
    Matrix4f matrix = camera.getViewRotationProjectionMatrix(new Matrix4f());
    int sw = g.guiWidth();
    int sh = g.guiHeight();
    // Ob die Projektion Y spiegelt, an einem Punkt vor und über der Kamera prüfen.
    Vector3fc fwd = camera.forwardVector();
    Vector3fc up = camera.upVector();
    Vector4f probe = matrix.transform(new Vector4f(
        fwd.x() * 10 + up.x() * 3, fwd.y() * 10 + up.y() * 3, fwd.z() * 10 + up.z() * 3, 1));
    // A point above the view centre should land in the upper half. If its projected y comes out
    // negative, the sign is flipped for every marker.
    float yFlip = probe.w > 0 && probe.y / probe.w < 0 ? -1f : 1f;

    double maxDist = option("maxDistance", 0.0);
    boolean showDistance = option("distance", true);

    // Weit entfernte zuerst malen, damit nahe obenauf liegen.
    record Point(Waypoints.Waypoint waypoint, float x, float y, double distance) {}
    List<Point> onScreen = new ArrayList<>();
    for (Waypoints.Waypoint point : points) {
      // Aims at the block centre horizontally and at the top of the block, not at its corner.
      double dx = point.x + 0.5 - cam.x;
      double dy = point.y + 1.0 - cam.y;
      double dz = point.z + 0.5 - cam.z;
      double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
      // A maxDistance of 0 means no limit.
      if (maxDist > 0 && distance > maxDist) continue;
      Vector4f c = matrix.transform(new Vector4f((float) dx, (float) dy, (float) dz, 1f));
      // This also keeps the divisions below away from a w near zero.
      if (c.w <= 0.05f) continue; // hinter der Kamera
      // Maps clip space from -1..1 to pixels. For example, an x of 0 lands at sw/2 and an x of 1
      // lands at sw.
      float x = (c.x / c.w * 0.5f + 0.5f) * sw;
      float y = (0.5f - yFlip * (c.y / c.w) * 0.5f) * sh;
      // The 40 px margin keeps markers near the edge instead of letting them pop out as their
      // centre leaves the screen.
      if (x < -40 || x > sw + 40 || y < -40 || y > sh + 40) continue;
      onScreen.add(new Point(point, x, y, distance));
    }
    // markerAt walks this same order backwards, so the nearest marker wins a click.
    onScreen.sort(Comparator.comparingDouble(Point::distance).reversed());

    // Replaced as a whole list, never modified in place, so a reader on another thread sees either
    // the old list or the new one.
    lastMarkers = onScreen.stream().map(p -> new float[]{p.x(), p.y()}).toList();

    List<Marker> marks = new ArrayList<>();
    for (Point p : onScreen) {
      String label = p.waypoint().name
          + (showDistance ? "  " + formatDistance(p.distance()) : "");
      int labelW = mc.font.width(label);
      int px = Math.round(p.x());
      int py = Math.round(p.y());
      int accent = p.waypoint().color;
      // Nadel, Spitze am Ort: der Todespunkt mit Kreuz, alles andere mit Nadel.
      Ui.icon(g, p.waypoint().death ? "close" : "pin", px - 6, py - 12, 12f, accent);
      // Das Schild darüber trägt Name und Entfernung.
      int bx = px - labelW / 2 - 4;
      int by = py - 26;
      g.fill(bx, by, bx + labelW + 8, by + 12, 0x99091526);
      g.fill(bx, by + 11, bx + labelW + 8, by + 12, accent);
      g.text(mc.font, label, bx + 4, by + 2, 0xFFFFFFFF, true);
      // The hit box spans from the top of the label down to the pin tip at py.
      marks.add(new Marker(p.waypoint(), p.x(), p.y(), p.distance(), bx, by, bx + labelW + 8, py));
    }
    drawn = marks;
  }

  /** Alle Markierungen verwerfen. */
  public void clearMarkers() {
    lastMarkers = List.of();
    drawn = List.of();
  }

  /** Die Markierung unter dem Mauszeiger, oder null. */
  public Marker markerAt(double mx, double my) {
    // Read once into a local, so a render that swaps the list mid-loop does not affect this
    // search.
    List<Marker> marks = drawn;
    for (int i = marks.size() - 1; i >= 0; i--) { // zuletzt gemalt liegt oben
      if (marks.get(i).contains(mx, my)) return marks.get(i);
    }
    return null;
  }

  /** Meter bis 10 km, darüber Kilometer mit einer Nachkommastelle. */
  public static String formatDistance(double distance) {
    // For example, 12345 gives "12.3 km", and 9999.6 gives "10000 m". Locale.ROOT keeps the
    // decimal point a dot.
    if (distance >= 10_000) return String.format(Locale.ROOT, "%.1f km", distance / 1000.0);
    return Math.round(distance) + " m";
  }

  @Override
  public List<Setting> keys() {
    List<Setting> keys = super.keys();
    keys.addFirst(new Setting.Key("Wegpunkt setzen",
        "Setzt einen Wegpunkt an deiner Position", PrideRix.waypointKey));
    return keys;
  }

  @Override
  public List<Setting> settings() {
    List<Setting> s = super.settings();
    s.add(toggle("distance", "Entfernung zeigen", "Neben dem Namen der Markierung", true));
    s.add(toggle("death", "Todespunkt merken", "Beim Tod automatisch einen Wegpunkt setzen", true));
    s.add(slider("maxDistance", "Sichtweite", "Weiter entfernte Wegpunkte ausblenden (0 = alle zeigen)",
        0, 5000, 100, 0, v -> v <= 0 ? "alle" : Math.round(v) + " m"));
    return s;
  }
}
