package dev.priderix.player;

import dev.priderix.PrideRix;
import dev.priderix.api.NearbyPlayer;
import dev.priderix.api.PlayerMenuEntry;
import dev.priderix.hud.Notifications;
import dev.priderix.screen.HeldixMenuScreen;
import dev.priderix.screen.PlayerMenuScreen;
import dev.priderix.social.Social;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Menü für den Spieler, den man anschaut: Freundschaft, Name kopieren und
 * Einträge von Add-ons.
 */
public final class PlayerMenu {

  /** Ein Eintrag im Menü. {@link #keepOpen} hält das Menü nach dem Auslösen auf. */
  public record Action(
      String id, String label, String icon, boolean enabled, String hint,
      boolean keepOpen, Runnable run) {}

  /**
   * Ein Eintrag von einem Add-on. {@code runner} führt die Auswahl im Namen des
   * Add-ons aus.
   */
  public record AddonEntry(
      String owner, PlayerMenuEntry entry, BiConsumer<String, Runnable> runner) {}

  /**
   * Copy-on-write lets actions() walk a snapshot while add-ons register or unregister, without a
   * ConcurrentModificationException.
   */
  private static final CopyOnWriteArrayList<AddonEntry> ENTRIES = new CopyOnWriteArrayList<>();

  private PlayerMenu() {}

  public static void add(AddonEntry entry) {
    ENTRIES.add(entry);
  }

  public static void remove(AddonEntry entry) {
    ENTRIES.remove(entry);
  }

  /** Entfernt alle Einträge eines Add-ons. */
  public static void forget(String owner) {
    ENTRIES.removeIf(e -> e.owner().equals(owner));
  }

  public static void tick(Minecraft mc) {
    // Drains every queued press in one tick so none carry over. Presses made while a screen is
    // open or without a player are discarded, not kept.
    while (PrideRix.playerMenuKey.consumeClick()) {
      if (mc.gui.screen() != null || mc.player == null) {
        continue;
      }
      var target = targetedPlayer(mc);
      if (target != null) {
        mc.gui.setScreen(new PlayerMenuScreen(target.getUUID()));
      }
    }
  }

  /** Der Spieler, den man anschaut, oder {@code null}. */
  public static Player targetedPlayer(Minecraft mc) {
    HitResult hit = mc.hitResult;
    if (!(hit instanceof EntityHitResult entityHit)) {
      return null;
    }
    // Looking at yourself never opens the menu.
    if (!(entityHit.getEntity() instanceof Player player) || player == mc.player) {
      return null;
    }
    return player;
  }

  /** Was das Menü für euch beide anzubieten hat. */
  public static List<Action> actions(Minecraft mc, NearbyPlayer target) {
    List<Action> actions = new ArrayList<>();
    actions.add(friendAction(mc, target));
    actions.add(new Action("copy-name", "Name kopieren", "copy", true, null, false, () -> {
      mc.keyboardHandler.setClipboard(target.name());
      Notifications.show("player-menu", "Name kopiert", target.name(), null);
    }));
    for (var add : ENTRIES) {
      // Eine Beschriftung ist auch nur Add-on-Code.
      String label;
      String icon;
      // label() and icon() run add-on code. Any Throwable drops only that one entry, and the rest
      // of the menu still builds.
      try {
        label = add.entry().label(target);
        icon = add.entry().icon(target);
      } catch (Throwable t) {
        PrideRix.LOGGER.warn("Spielermenü: Eintrag von {} fehlerhaft", add.owner(), t);
        continue;
      }
      // A null or blank label hides the entry.
      if (label == null || label.isBlank()) {
        continue;
      }
      // The id ends with the current list position, so two entries of one owner stay distinct. The
      // position shifts when an earlier entry is skipped. The label is fixed when the menu is
      // built and names the call for the runner.
      actions.add(new Action(
          "addon:" + add.owner() + ":" + actions.size(), label,
          icon == null ? "addons" : icon, true, null, add.entry().keepOpen(),
          () -> add.runner().accept("Spielermenü " + label, () -> add.entry().select(target))));
    }
    return actions;
  }

  private static Action friendAction(Minecraft mc, NearbyPlayer target) {
    // Checks run in priority order: offline, already friends, incoming request, outgoing request,
    // no PrideRix, then send. heldixPlayer is checked only after the request lookups, so a
    // pending incoming request can be accepted regardless.
    if (!Social.online()) {
      return new Action("friend", "Freund hinzufügen", "user-plus", false,
          "Braucht den Heldix-Dienst", false, () -> {});
    }
    if (Social.isFriend(target.uuid())) {
      return new Action("friend", "Nachricht", "chat", true,
          "Ihr seid befreundet", false,
          () -> mc.gui.setScreen(
              new HeldixMenuScreen(null, target.uuid(), target.name())));
    }
    // Anfragen aneinander beantworten, statt eine zweite zu senden.
    for (Social.Request request : Social.incoming()) {
      if (request.uuid().equals(target.uuid())) {
        return new Action("friend", "Anfrage annehmen", "check", true,
            target.name() + " möchte mit dir befreundet sein", false,
            () -> report(Social.accept(target.uuid()), "Ihr seid jetzt befreundet", target.name()));
      }
    }
    // A request already sent shows a disabled entry instead of sending a second one.
    for (Social.Request request : Social.outgoing()) {
      if (request.uuid().equals(target.uuid())) {
        return new Action("friend", "Anfrage gesendet", "clock", false,
            "Wartet auf Antwort", false, () -> {});
      }
    }
    if (!target.heldixPlayer()) {
      return new Action("friend", "Freund hinzufügen", "user-plus", false,
          "Nutzt kein PrideRix", false, () -> {});
    }
    return new Action("friend", "Freund hinzufügen", "user-plus", true, null, false,
        () -> report(Social.sendRequest(target.name()), "Anfrage gesendet", target.name()));
  }

  /** Meldet das Ergebnis einer Anfrage im Game-Thread. */
  private static void report(
      CompletableFuture<Void> call, String success, String name) {
    // The future may complete on any thread, so the notification is posted to the game thread.
    call.whenComplete((ok, error) -> Minecraft.getInstance().execute(() -> {
      if (error == null) {
        Notifications.show("player-menu", success, name, null);
        return;
      }
      // Failures from dependent stages arrive wrapped in a CompletionException, and the cause
      // carries the readable message. A null message is shown as the text "null".
      var shown = error instanceof CompletionException
              && error.getCause() != null
          ? error.getCause() : error;
      Notifications.show(
          "player-menu", "Das hat nicht geklappt", String.valueOf(shown.getMessage()), null);
    }));
  }
}
