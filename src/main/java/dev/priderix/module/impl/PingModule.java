/*
 * Shows the latency of the player's own tab-list entry as a HUD line, tinted with FpsModule's
 * colors, and opens the module settings on left click. latency encodes special cases as negative
 * numbers, which draw and onHover each turn into their own text. quality and the color branch in
 * draw use the same 60 and 150 ms thresholds.
 */
package dev.priderix.module.impl;

import dev.priderix.api.HudClick;
import dev.priderix.api.HudHover;
import dev.priderix.hud.HudInteraction;
import dev.priderix.hud.HudPointer;
import dev.priderix.module.HudModule;
import dev.priderix.module.Setting;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;

public class PingModule extends HudModule {

    public PingModule() {
        super("ping", "Ping", "Latenz zum Server", false, 4, 40);
    }

    /** Latenz des eigenen Spielereintrags; {@code -2} lokal, {@code -1} noch unbekannt. */
    static int latency(Minecraft mc) {
        if (mc.player == null) return -1;
        // This is checked before the connection, so a local world always reads as local rather
        // than as a measured value.
        if (mc.isLocalServer()) return -2;
        ClientPacketListener c = mc.getConnection();
        if (c == null) return -1;
        PlayerInfo info = c.getPlayerInfo(mc.player.getUUID());
        // A missing entry for the player's UUID also gives -1.
        return info != null ? info.getLatency() : -1;
    }

    /** Einstufung für die Beschreibung: gut bis 60 ms, mittel bis 150 ms, sonst hoch. */
    static String quality(int ms) {
        return ms <= 60 ? "gut" : ms <= 150 ? "mittel" : "hoch";
    }

    @Override
    protected long draw(GuiGraphicsExtractor g, Minecraft mc, int x, int y) {
        int ping = latency(mc);
        // Only the unknown case gets the sample value; a local world in the preview still shows as
        // local.
        if (ping == -1 && isPreviewing()) ping = 42; // Beispielwert in der Vorschau
        // Any other negative value shows a dash.
        String value = ping == -2 ? "lokal" : ping < 0 ? "–" : ping + " ms";
        // Special values are never colored, because the check needs a non-negative ping.
        if (option("colored", true) && ping >= 0) {
            // For example, 45 ms is green, 120 ms yellow and 200 ms red.
            int color = ping <= 60 ? FpsModule.GOOD : ping <= 150 ? FpsModule.OK : FpsModule.BAD;
            return drawLabelValue(g, mc.font, x, y, "Ping", value, color);
        }
        return drawLabelValue(g, mc.font, x, y, "Ping", value);
    }

    @Override
    public void onHover(Minecraft mc, HudPointer pointer) {
        int ping = latency(mc);
        ServerData server = mc.getCurrentServer();
        String where = mc.isLocalServer() ? "Einzelspieler (kein Netzwerk)"
                : server != null ? "Server: " + server.ip : "Kein Server";
        String value = ping >= 0 ? ping + " ms (" + quality(ping) + ")" : ping == -2 ? "lokal" : "unbekannt";
        pointer.tooltip("Ping " + value, where, "Klick: Einstellungen des Moduls");
        pointer.cursor(HudHover.Cursor.HAND);
    }

    @Override
    public boolean onClick(Minecraft mc, HudPointer pointer) {
        if (pointer.button() != HudClick.LEFT) return false;
        HudInteraction.openSettings(mc, this);
        return true;
    }

    @Override
    public List<Setting> styleOptions() {
        List<Setting> l = super.styleOptions();
        l.add(toggle("colored", "Farbe nach Wert", "", true));
        return l;
    }

    @Override
    public List<Setting> settings() {
        List<Setting> l = super.settings();
        l.addFirst(toggle("colored", "Farbe nach Wert", "Grün bis 60 ms, gelb bis 150 ms, sonst rot", true));
        return l;
    }
}
