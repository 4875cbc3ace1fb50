/*
 * Keeps timed icon markers per player and per source in two concurrent maps: one for glyphs
 * appended to the player's name and one for badges drawn above the head. Callers register with
 * show or showAbove, keyed by an owner string, so each source replaces only its own marker.
 * decorate and submitAbove prune expired entries lazily as they read them, while count, countAbove
 * and aboveIcon skip expired ones without removing them. Every icon is a private-use character,
 * 0xE100 plus the icon index, drawn in the marker font.
 */
package dev.priderix.player;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.priderix.PrideRix;
import dev.priderix.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Thread-sicherer Speicher für aktuelle Spielerpunkte. */
public final class PlayerMarkerStore {
  private PlayerMarkerStore() {}

  /** Eigene Schrift mit den Marker-Glyphen. */
  private static final FontDescription FONT =
      new FontDescription.Resource(PrideRix.id("marker"));

  /**
   * Outer key is the player, inner key the owner; the inner maps are concurrent too because
   * rendering prunes them while other callers write.
   */
  private static final Map<UUID, Map<String, Marker>> MARKERS = new ConcurrentHashMap<>();
  private static final Map<UUID, Map<String, Marker>> ABOVE = new ConcurrentHashMap<>();
  /**
   * Sizes are in the local units of submitAbove after its 0.025 scale, so a 15-unit badge is 0.375
   * blocks wide.
   */
  private static final float BADGE = 15f;
  private static final float ICON = 9.5f;
  private static final float ABOVE_GAP = 2.5f;
  private static final float BADGE_GAP = 2f;
  /**
   * Length of the pop-in scale animation that starts when a marker first appears.
   */
  private static final long POP_MILLIS = 140L;
  // Farbe der Scheibe unter den Abzeichen.
  private static final int BADGE_COLOR = 0x0B0F17;
  /**
   * glyph is the code point, color is 24-bit RGB, until is the expiry in epoch millis, and since
   * is when the current uninterrupted display began.
   */
  private record Marker(int glyph, int color, long until, long since) {}

  /** Ein Zeichen neben dem Namen, für millis Millisekunden; jede Quelle hält ihr eigenes. */
  public static void show(String owner, UUID player, String iconId, int color, long millis) {
    put(MARKERS, owner, player, iconId, color, millis);
  }

  /** Ein Zeichen über dem Kopf, für millis Millisekunden; jede Quelle hält ihr eigenes. */
  public static void showAbove(String owner, UUID player, String iconId, int color, long millis) {
    put(ABOVE, owner, player, iconId, color, millis);
  }

  private static void put(Map<UUID, Map<String, Marker>> store, String owner, UUID player,
      String iconId, int color, long millis) {
    int index = Ui.iconIndex(iconId);
    // An unknown id falls back to the star icon, and to index 0 if star is unknown as well.
    if (index < 0) index = Math.max(0, Ui.iconIndex("star"));
    long now = System.currentTimeMillis();
    // The duration is clamped to 50 ms to 60 s, so 0 gives 50 ms and 120000 gives 60000 ms.
    long until = now + Math.clamp(millis, 50, 60_000);
    var marks = store.computeIfAbsent(player, ignored -> new ConcurrentHashMap<>());
    Marker previous = marks.get(owner);
    // Refreshing a still-active marker keeps its start time, so the pop animation does not replay;
    // an expired one starts over.
    long since = previous != null && previous.until() > now ? previous.since() : now;
    marks.put(owner, new Marker(0xE100 + index, color & 0xFFFFFF, until, since));
  }

  public static void hide(String owner, UUID player) {
    remove(MARKERS, owner, player);
    remove(ABOVE, owner, player);
  }

  private static void remove(Map<UUID, Map<String, Marker>> store, String owner, UUID player) {
    var marks = store.get(player);
    if (marks != null) {
      marks.remove(owner);
      // The two-argument remove drops the entry only while it still maps to this same inner map.
      if (marks.isEmpty()) store.remove(player, marks);
    }
  }

  /** Eine Quelle räumt alle ihre Punkte weg. */
  public static void forget(String owner) {
    // ConcurrentHashMap key sets allow removal during iteration.
    for (UUID player : MARKERS.keySet()) remove(MARKERS, owner, player);
    for (UUID player : ABOVE.keySet()) remove(ABOVE, owner, player);
  }

  /** Wie viele Punkte gerade neben dem Namen aktiv sind. */
  public static int count(UUID player) {
    return count(MARKERS, player);
  }

  /** Wie viele Punkte gerade über dem Kopf aktiv sind. */
  public static int countAbove(UUID player) {
    return count(ABOVE, player);
  }

  /** Icon-Index des gerade über einem Kopf gezeigten Zeichens, -1 für keines. */
  public static int aboveIcon(String owner, UUID player) {
    var marks = ABOVE.get(player);
    Marker marker = marks == null ? null : marks.get(owner);
    return marker != null && marker.until() > System.currentTimeMillis()
        ? marker.glyph() - 0xE100 : -1;
  }

  private static int count(Map<UUID, Map<String, Marker>> store, UUID player) {
    var marks = store.get(player);
    if (marks == null) return 0;
    long now = System.currentTimeMillis();
    // Counts only unexpired markers and leaves expired ones in place.
    return (int) marks.values().stream().filter(marker -> marker.until() > now).count();
  }

  /** Hängt die aktiven Punkte als Zeichen an den Namen; ohne aktive bleibt der Name unverändert. */
  public static Component decorate(Component name, UUID player) {
    var marks = MARKERS.get(player);
    if (marks == null || marks.isEmpty()) return name;
    long now = System.currentTimeMillis();
    MutableComponent out = null;
    // Feste Reihenfolge nach Quelle.
    for (var item : new TreeMap<>(marks).entrySet()) {
      Marker marker = item.getValue();
      if (marker.until() <= now) {
        // Removes the entry only if it was not replaced with a fresh marker in the meantime.
        marks.remove(item.getKey(), marker);
        continue;
      }
      // The name is wrapped on the first active marker only, so the caller's component comes back
      // unchanged when all markers have expired.
      if (out == null) out = Component.empty().append(name);
      out.append(Component.literal(" "));
      out.append(glyph(marker));
    }
    if (marks.isEmpty()) MARKERS.remove(player, marks);
    return out == null ? name : out;
  }

  /** Ein Icon als Zeichenfolge in der Marker-Schrift. */
  private static FormattedCharSequence glyphText(int index, int color) {
    // A negative index, such as a missing icon id, maps to the first glyph.
    return Component.literal(Character.toString(0xE100 + Math.max(0, index)))
        .withStyle(Style.EMPTY
            .withFont(FONT)
            .withColor(color & 0xFFFFFF))
        .getVisualOrderText();
  }

  private static void badge(SubmitNodeCollector collector, PoseStack pose, float size,
      FormattedCharSequence text, Font.DisplayMode mode, int light, int color) {
    pose.pushPose();
    // The glyph cell is treated as 8 units, so scaling by size/8 makes it size units wide; the -4
    // offset centres it on the current origin.
    pose.scale(size / 8f, size / 8f, 1f);
    collector.submitText(pose, -4f, -4f, text, false, mode, light, color, 0, 0);
    pose.popPose();
  }

  private static MutableComponent glyph(Marker mark) {
    return Component.literal(Character.toString(mark.glyph()))
        .withStyle(Style.EMPTY
            .withFont(FONT)
            .withColor(mark.color()));
  }

  /**
   * Runs for every rendered figure, so each missing precondition exits before any allocation.
   */
  public static void submitAbove(EntityRenderState state, PoseStack pose,
      SubmitNodeCollector collector, CameraRenderState camera) {
    // Wird für jede Figur aufgerufen, daher früh aussteigen.
    if (ABOVE.isEmpty() || !(state instanceof AvatarRenderState avatar)
        || camera == null || !camera.initialized || camera.pos == null
        || avatar.nameTag == null || avatar.nameTagAttachment == null) return;
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.level == null || minecraft.gui.hud.isHidden()) return;
    Entity attached = minecraft.level.getEntity(avatar.id);
    if (!(attached instanceof Player player)) return;
    var marks = ABOVE.get(player.getUUID());
    if (marks == null || marks.isEmpty()) return;

    long now = System.currentTimeMillis();
    List<Marker> active = new ArrayList<>();
    for (var item : new TreeMap<>(marks).entrySet()) {
      Marker marker = item.getValue();
      if (marker.until() <= now) {
        marks.remove(item.getKey(), marker);
        continue;
      }
      active.add(marker);
    }
    if (marks.isEmpty()) ABOVE.remove(player.getUUID(), marks);
    if (active.isEmpty()) return;

    Vec3 anchor = avatar.nameTagAttachment;
    // Height of the name plate, which is raised by 0.25875 when score text is shown; with score
    // text, plus the extra 0.0625, the row sits 0.84625 blocks above the attachment point.
    double namePlate = 0.5D + (avatar.scoreText != null ? 0.25875F : 0.0F) + 0.025D;
    pose.pushPose();
    // Über dem Namensschild ansetzen, zur Kamera gedreht.
    pose.translate(anchor.x, anchor.y + namePlate + 0.0625D, anchor.z);
    pose.rotate(camera.orientation);
    // The negative Y scale makes text y grow downward, so a negative local y moves up in the
    // world.
    pose.scale(0.025F, -0.025F, 0.025F);

    int fullBright = 0xF000F0;
    // One dark disc sequence is shared as the backing for every badge.
    FormattedCharSequence backing = glyphText(Ui.iconIndex("disc"), BADGE_COLOR);
    for (int index = 0; index < active.size(); index++) {
      Marker mark = active.get(index);
      float progress = Math.clamp((now - mark.since()) / (float) POP_MILLIS, 0f, 1f);
      float inversed = 1f - progress;
      // This equals 1 - 0.3·(1-p)²: scale 0.7 at the start, 0.925 after 70 ms, and 1 at 140 ms.
      float pop = 0.7f + 0.3f - 0.3f * inversed * inversed;
      // Centres the row on the head; three badges land at -17, 0 and 17.
      float centerX = (index - (active.size() - 1) / 2f) * (BADGE + BADGE_GAP);
      pose.pushPose();
      // Lifts each badge by half its height so its lower edge rests on the anchor.
      pose.translate(centerX, -BADGE / 2f, 0f);
      FormattedCharSequence emblem = glyphText(mark.glyph() - 0xE100, mark.color());
      FormattedCharSequence clasp = glyphText(Ui.iconIndex("ring"), mark.color());
      // Schleichende Figuren: gedämpft und ohne Durchsicht durch Wände.
      if (avatar.isDiscrete) {
        // Only NORMAL and polygon-offset modes are used here, so walls hide these dimmer badges.
        badge(collector, pose, BADGE * pop, backing, Font.DisplayMode.NORMAL, fullBright, 0x70FFFFFF);
        badge(collector, pose, BADGE * pop, clasp, Font.DisplayMode.POLYGON_OFFSET, fullBright, 0x50FFFFFF);
        badge(collector, pose, ICON * pop, emblem, Font.DisplayMode.POLYGON_OFFSET, fullBright, 0x90FFFFFF);
      } else {
        // Durch Wand, verdecktes Icon dunkler, ohne die Unterlegscheibe zu zeigen.
        badge(collector, pose, ICON * pop, emblem, Font.DisplayMode.SEE_THROUGH, fullBright, 0x48FFFFFF);
        badge(collector, pose, BADGE * pop, backing, Font.DisplayMode.NORMAL, fullBright, 0xC8FFFFFF);
        badge(collector, pose, BADGE * pop, clasp, Font.DisplayMode.POLYGON_OFFSET, fullBright, 0xB0FFFFFF);
        badge(collector, pose, ICON * pop, emblem, Font.DisplayMode.POLYGON_OFFSET, fullBright, 0xFFFFFFFF);
      }
      pose.popPose();
    }
    pose.popPose();
  }
}
