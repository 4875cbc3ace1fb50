package dev.priderix.player;

import dev.priderix.api.NearbyPlayer;
import dev.priderix.social.Social;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;

/** Welche Spieler in Reichweite sind und wohin man schauen muss, um sie zu sehen. */
public final class NearbyPlayers {

  private NearbyPlayers() {}

  /** Momentaufnahme eines anderen Spielers relativ zum eigenen. */
  public record Snapshot(UUID uuid, String name, double x, double y, double z,
      double distance, float direction, boolean heldixPlayer) implements NearbyPlayer {}

  /** Alle anderen Spieler der geladenen Welt, nächste zuerst. */
  public static List<NearbyPlayer> all(Minecraft mc) {
    // Returns an empty list when there is no world or no own player.
    if (mc.level == null || mc.player == null) return List.of();
    List<Snapshot> out = new ArrayList<>();
    for (AbstractClientPlayer player : mc.level.players()) {
      if (player == mc.player) continue;
      out.add(of(mc, player));
    }
    out.sort(Comparator.comparingDouble(Snapshot::distance));
    // The returned list is an immutable copy.
    return List.copyOf(out);
  }

  /**
   * Requires mc.player to be set. The coordinates in the result are absolute, and only distance
   * and direction are relative.
   */
  public static Snapshot of(Minecraft mc, Player player) {
    Player me = mc.player;
    double dx = player.getX() - me.getX();
    double dy = player.getY() - me.getY();
    double dz = player.getZ() - me.getZ();
    double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

    // Wo der andere relativ zum eigenen Blick liegt, in Minecrafts Gradzählung
    // (0 Süden, von oben gesehen nach rechts wachsend).
    float toOther = (float) Math.toDegrees(Math.atan2(-dx, dz));
    // The result lies in -180..180. A value of 0 means straight ahead.
    float direction = wrap(toOther - me.getYRot());

    return new Snapshot(player.getUUID(), player.getGameProfile().name(),
        player.getX(), player.getY(), player.getZ(),
        distance, direction, Social.isHeldix(player.getUUID()));
  }

  /** Der Name eines Nutzers, ob online bekannt oder nur als Freund gespeichert. */
  public static String nameOf(Minecraft mc, UUID uuid) {
    // The lookup order is loaded world, then server player list, then saved friends. It returns
    // null if none of them knows the UUID.
    if (uuid == null) return null;
    if (mc.level != null) {
      Player live = mc.level.getPlayerByUUID(uuid);
      if (live != null) return live.getGameProfile().name();
    }
    if (mc.getConnection() != null) {
      PlayerInfo info = mc.getConnection().getPlayerInfo(uuid);
      if (info != null) return info.getProfile().name();
    }
    for (Social.Friend friend : Social.friends()) {
      if (friend.uuid().equals(uuid)) return friend.name();
    }
    return null;
  }

  /**
   * Java's % keeps the sign, so both ends are corrected. For example, 350 becomes -10 and -190
   * becomes 170.
   */
  private static float wrap(float degrees) {
    float d = degrees % 360f;
    if (d >= 180f) d -= 360f;
    if (d < -180f) d += 360f;
    return d;
  }
}
