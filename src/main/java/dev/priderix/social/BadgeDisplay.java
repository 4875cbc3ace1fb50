package dev.priderix.social;

import dev.priderix.config.HeldixConfig;
import dev.priderix.player.PlayerMarkerStore;
import dev.priderix.ui.Ui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Wo das Abzeichen erscheint: in der Spielerliste und über den Köpfen. */
public final class BadgeDisplay {
    /** Zusatzzeile für die Fußzeile der Spielerliste, {@code null} wenn niemand ein Abzeichen hat. */
    private static Component footerLine;
    /** Anzahl der Spieler mit Abzeichen beim letzten Aufbau der Zeile. */
    private static int footerCount;
    /** Größe, mit der die Zeile gebaut wurde – ändert sie sich, wird sie erneuert. */
    private static int footerScale;

    private static int tickCounter;

    private static Component lastFooterIn;
    private static Component lastFooterLine;
    private static Component lastFooterOut;

    /** Anteil der Pixel pro Block, der die Abzeichengröße im Namensschild ergibt. */
    private static final double NAME_TAG_SCALE = 0.025;

    private BadgeDisplay() {
    }

    /** Prüft alle 10 Ticks, ob die Zusatzzeile neu gebaut werden muss. */
    static void tick(Minecraft mc) {
        if (++tickCounter % 10 != 0) return;

        int count = count(mc);
        int scale = Ui.scale();
        // The line is rebuilt only when the count or scale changes, or when its presence disagrees
        // with the count. At start both are 0/null, so nothing is built.
        if (count == footerCount && (count == 0) == (footerLine == null) && scale == footerScale)
            return; // nichts geändert

        footerCount = count;
        footerScale = scale;
        // Each rebuild makes a new object, which invalidates the identity-based cache in
        // tabFooter.
        footerLine = count > 0
                ? Component.empty()
                .append(Badge.symbol())
                .append(Component.literal(" PrideRix: " + count + " Spieler hier").withStyle(ChatFormatting.GRAY))
                : null;
    }

    private static int count(Minecraft mc) {
        // If tab-list badges are off or social is offline, the count is 0 and the footer line is
        // removed.
        if (!HeldixConfig.get().badgeTabList || !Social.online()) return 0;
        ClientPacketListener connection = mc.getConnection();
        if (connection == null) return 0;
        int count = 0;
        for (PlayerInfo info : connection.getListedOnlinePlayers()) {
            if (Social.roleOf(info.getProfile().id()) != null) count++;
        }
        return count;
    }

    public static int tabListCount() {
        return footerCount;
    }

    /** Stand sofort neu prüfen. */
    public static void refresh() {
        // Setting 9 makes the next increment hit 10, so tick() recomputes immediately.
        tickCounter = 9; // der folgende tick() erreicht 10 und rechnet neu
        tick(Minecraft.getInstance());
    }

    public static Component tabName(Component name, PlayerInfo info) {
        if (name == null || info == null || !HeldixConfig.get().badgeTabList) return name;
        Badge.Role role = Social.roleOf(info.getProfile().id());
        return role == null ? name : Badge.prefix(name, role);
    }

    /** Hängt die Zusatzzeile an die Fußzeile des Servers an; das Ergebnis wird zwischengespeichert. */
    public static Component tabFooter(Component footer) {
        Component line = footerLine;
        if (line == null || !HeldixConfig.get().badgeTabList) return footer;
        // The cache compares by reference, so any new server footer or rebuilt line forces a new
        // combination.
        if (footer == lastFooterIn && line == lastFooterLine && lastFooterOut != null) return lastFooterOut;
        // If the server sends no footer, only the badge line is shown.
        Component combined = footer == null
                ? line
                : Component.empty().append(footer).append(Component.literal("\n")).append(line);
        lastFooterIn = footer;
        lastFooterLine = line;
        lastFooterOut = combined;
        return combined;
    }

    public static Component lastFooter() {
        return lastFooterOut;
    }

    public static Component nameTag(Component name, Entity entity) {
        if (name == null || !(entity instanceof Player player)) return name;

        Minecraft mc = Minecraft.getInstance();

        // With the HUD hidden, the name is returned unchanged, without badge or marker.
        if (mc.gui.hud.isHidden()) return name;

        Component result = name;
        if (HeldixConfig.get().badgeNameTags) {
            Badge.Role role = Social.roleOf(player.getUUID());
            if (role != null) {
                int scale = nameTagScale(mc, entity);
                result = Badge.prefix(name, role, scale);
            }
        }

        // Markers are applied even when name-tag badges are off or the player has no role.
        return PlayerMarkerStore.decorate(result, player.getUUID());
    }

    /** Abzeichengröße nach der Bildschirmgröße des Namensschilds. */
    public static int nameTagScale(Minecraft mc, Entity entity) {
        Camera camera = mc.gameRenderer.mainCamera();
        // The reference point is half a block above the hitbox, near where the name tag is drawn.
        var at = entity.position().add(0, entity.getBbHeight() + 0.5, 0);
        double distance = camera.position().distanceTo(at);
        // FOV is clamped to 1..170 degrees so the tangent stays finite and positive.
        double halfFov = Math.toRadians(Math.clamp(camera.getFov(), 1.0F, 170.0F) / 2.0F);
        // Distance is floored at 0.5 to avoid dividing by zero. For example, at 1080 px height,
        // 70° FOV and 10 blocks: 1080/(2·10·0.700) ≈ 77 px per block, and 77·0.025 ≈ 1.9 rounds to
        // 2. At 2 blocks the result is about 9.6, which is clamped to 8.
        double pixelsPerBlock = mc.getWindow().getHeight() / (2.0 * Math.max(0.5, distance) * Math.tan(halfFov));
        return Math.clamp(Math.round(pixelsPerBlock * NAME_TAG_SCALE), 1, Badge.MAX_SCALE);
    }
}
