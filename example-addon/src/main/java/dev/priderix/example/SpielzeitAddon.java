/*
 * Counts game ticks since the last world join and shows them as play time in a HUD module and
 * through the "spielzeit" command. Both read the same counter through time(). A toggle on the HUD
 * module decides whether seconds are shown.
 */
package dev.priderix.example;

import dev.priderix.api.HeldixAddon;
import dev.priderix.api.HeldixApi;
import dev.priderix.api.ModuleHandle;
import dev.priderix.api.ModuleSpec;

import java.util.function.BooleanSupplier;

/**
 * Beispiel-Addon: ein HUD-Modul mit einer Einstellung und ein Punkt-Befehl, die zeigen, wie lange
 * du in der aktuellen Welt spielst (gezählt in Ticks, 20 je Sekunde).
 */
public final class SpielzeitAddon implements HeldixAddon {
    private long ticks;
    /**
     * Until onEnable replaces it with the HUD toggle, time() shows seconds.
     */
    private BooleanSupplier seconds = () -> true;

    @Override
    public void onEnable(HeldixApi api) {
        api.events().onWorldJoin(() -> ticks = 0);
        api.events().onTick(() -> ticks++);

        ModuleHandle hud = api.registerHudModule(
                ModuleSpec.of("spielzeit", "Spielzeit", "Wie lange du in dieser Welt spielst").withIcon("clock"),
                canvas -> canvas.labelValue("Spielzeit", time()));
        seconds = hud.addToggle("sekunden", "Sekunden", "Auch die Sekunden anzeigen", true);

        api.registerCommand("spielzeit", "Zeigt deine Spielzeit in dieser Welt", "",
                context -> context.reply("Du spielst seit " + time() + " in dieser Welt."));
        api.logger().info("Spielzeit bereit");
    }

    private String time() {
        long s = ticks / 20;
        // Whole seconds come from integer division by 20, and hours never wrap. For example,
        // 75,000 ticks give 3750 s, shown as 1:02:30, or as 1:02 without seconds.
        return seconds.getAsBoolean() ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format("%d:%02d", s / 3600, s / 60 % 60);
    }
}
