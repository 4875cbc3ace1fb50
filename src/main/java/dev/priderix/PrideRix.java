/*
 * Sets up the PrideRix client when the loader calls onInitialize: it loads config, starts the
 * module and addon managers, registers its key bindings and wires its features to loader events.
 * Each end-of-tick, onTick drains the menu and HUD-edit key presses and then steps each feature.
 * HUD render listeners draw prompts, joining a server records it in the config, and leaving a
 * world or stopping the client ends world sharing. A button added to the pause screen opens the
 * Heldix menu. The key fields are static and stay null until onInitialize has run, so onTick and
 * other readers depend on that order.
 */
package dev.priderix;

import com.mojang.blaze3d.platform.InputConstants;

import dev.priderix.account.AccountSwitcher;
import dev.priderix.addon.AddonManager;
import dev.priderix.addon.AddonStore;
import dev.priderix.config.HeldixConfig;
import dev.priderix.cosmetic.Cosmetics;
import dev.priderix.hud.HudRenderer;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.loader.api.HeldixModInitializer;
import dev.priderix.loader.api.KeyMappings;
import dev.priderix.loader.api.ModInfo;
import dev.priderix.loader.api.event.ClientEvents;
import dev.priderix.loader.api.event.HudEvents;
import dev.priderix.loader.api.event.ScreenEvents;
import dev.priderix.loader.api.event.WorldEvents;
import dev.priderix.module.ModuleManager;
import dev.priderix.player.PlayerMenu;
import dev.priderix.render.DebugOverlay;
import dev.priderix.screen.HeldixMenuScreen;
import dev.priderix.screen.HudInteractScreen;
import dev.priderix.screen.PauseMenuScreen;
import dev.priderix.share.KnockPrompt;
import dev.priderix.share.WorldShare;
import dev.priderix.social.PartyPrompt;
import dev.priderix.social.Social;
import dev.priderix.status.StatusReporter;
import dev.priderix.ui.Draw;
import dev.priderix.ui.Ui;
import dev.priderix.voice.VoiceLink;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrideRix implements HeldixModInitializer {
    public static final String MOD_ID = "priderix";
    public static final String NAME = "PrideRix";
    public static final Logger LOGGER = LoggerFactory.getLogger(NAME);

    /**
     * Stays "dev" until onInitialize reads the loader's mod info; it is also the fallback when the
     * loader has no entry for MOD_ID.
     */
    public static String version = "dev";
    public static KeyMapping menuKey;
    public static KeyMapping zoomKey;
    public static KeyMapping freelookKey;
    public static KeyMapping waypointKey;
    public static KeyMapping hudKey;
    public static KeyMapping playerMenuKey;
    public static KeyMapping knockAllowKey;
    public static KeyMapping knockDenyKey;

    @Override
    public void onInitialize() {
        version = HeldixLoader.mod(MOD_ID).map(ModInfo::version).orElse("dev");

        HeldixConfig.load();
        ModuleManager.init();
        AddonManager.init();

        // All client keys share one category registered under the "priderix:main" id.
        KeyMapping.Category category = KeyMapping.Category.register(id("main"));
        menuKey = KeyMappings.register(new KeyMapping(
            "key.priderix.menu", InputConstants.Type.KEYBOARD, 229, category));
        zoomKey = KeyMappings.register(new KeyMapping(
            "key.priderix.zoom", InputConstants.Type.KEYBOARD, 6, category));
        freelookKey = KeyMappings.register(new KeyMapping(
            "key.priderix.freelook", InputConstants.Type.KEYBOARD, 226, category));
        waypointKey = KeyMappings.register(new KeyMapping(
            "key.priderix.waypoint", InputConstants.Type.KEYBOARD, 5, category));
        hudKey = KeyMappings.register(new KeyMapping(
            "key.priderix.hudInteract", InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), category));
        playerMenuKey = KeyMappings.register(new KeyMapping(
            "key.priderix.playerMenu", InputConstants.Type.MOUSE, 2, category));
        knockAllowKey = KeyMappings.register(new KeyMapping(
            "key.priderix.knockAllow", InputConstants.Type.KEYBOARD, 11, category));
        knockDenyKey = KeyMappings.register(new KeyMapping(
            "key.priderix.knockDeny", InputConstants.Type.KEYBOARD, 17, category));
        // Runs after ModuleManager.init and after the fixed keys are registered, so the module
        // toggle keys come after them.
        ModuleManager.createToggleKeys();

        HudEvents.RENDER.register(HudRenderer::extract);
        ClientEvents.TICK_END.register(PrideRix::onTick);

        StatusReporter.init();
        Social.init();
        Cosmetics.init();
        AddonStore.init();
        AccountSwitcher.init();
        DebugOverlay.register();

        WorldEvents.JOIN.register(PrideRix::rememberServer);
        PauseMenuScreen.trackSession();

        HudEvents.RENDER.register((graphics, delta) -> KnockPrompt.render(graphics));
        HudEvents.RENDER.register((graphics, delta) -> PartyPrompt.render(graphics));
        // Registered for both leaving a world and client shutdown, so sharing is ended even when
        // the client closes without a leave event.
        WorldEvents.LEAVE.register(WorldShare::leftWorld);
        ClientEvents.STOPPING.register(WorldShare::leftWorld);

        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // The button is added only to a pause screen that shows its menu; other screens and a
            // pause screen without its menu are left unchanged.
            if (screen instanceof PauseScreen pause && pause.showsPauseMenu()) {
                // The current screen is passed to HeldixMenuScreen so the menu has a parent
                // screen; the button sits at 6,6 and is 86 by 20 pixels.
                ScreenEvents.addWidget(screen, Button.builder(Component.literal("Heldix-Men\u00fc"),
                        button -> client.gui.setScreen(new HeldixMenuScreen(screen))).bounds(6, 6, 86, 20).build());
            }
        });

        LOGGER.info("{} {} geladen (Heldix Loader {})", NAME, version, HeldixLoader.version());
    }

    /** Branding oben links. */
    public static void drawBranding(GuiGraphicsExtractor g, net.minecraft.client.gui.Font font) {
        net.minecraft.network.chat.Component heldix =
                net.minecraft.network.chat.Component.literal("HELDIX").withStyle(net.minecraft.ChatFormatting.BOLD);
        String client = "CLIENT";
        String ver = "v" + version;
        int x = 4;
        int y = 4;
        // Panel width is the same sum of offsets the drawing below advances by: 24 for the logo,
        // each text width, gaps of 4 and 6, and 7 trailing. With text widths 40, 36 and 18 it is
        // 24+40+4+36+6+18+7 = 135.
        int w = 24 + font.width(heldix) + 4 + font.width(client) + 6 + font.width(ver) + 7;
        Draw.glass(g, x, y, w, 22, 0xB00B1830);
        Ui.logo(g, x + 4, y + 4, 14f, 1f);
        x += 24;
        // Text sits at y+7 inside the 22-pixel panel.
        g.text(font, heldix, x, y + 7, 0xFFFFFFFF, false);
        x += font.width(heldix) + 4;
        g.text(font, client, x, y + 7, 0xFF7DD3FC, false);
        x += font.width(client) + 6;
        g.text(font, ver, x, y + 7, 0xFF8095B5, false);
    }

    /** Merkt sich den zuletzt betretenen Server (ohne LAN und Realms). */
    private static void rememberServer(net.minecraft.client.Minecraft mc) {
        net.minecraft.client.multiplayer.ServerData data = mc.getCurrentServer();
        // Without current server data there is nothing to record, and LAN and Realms entries are
        // skipped so the last stored server is kept.
        if (data == null || data.isLan() || data.isRealm()) return;
        dev.priderix.config.HeldixConfig.Data c = dev.priderix.config.HeldixConfig.get();
        c.lastServerIp = data.ip;
        c.lastServerName = data.name;
        // The timestamp is in epoch milliseconds, and the config is saved at once so the values
        // persist without waiting for another save.
        c.lastServerAt = System.currentTimeMillis();
        dev.priderix.config.HeldixConfig.save();
    }

    private static void onTick(Minecraft mc) {
        // Every queued click is consumed in the loop even when a screen is already open, so extra
        // presses are discarded and do not open the menu on a later tick.
        while (menuKey.consumeClick()) {
            if (mc.gui.screen() == null) {
                mc.gui.setScreen(new HeldixMenuScreen(null));
            }
        }
        // HUD-Bearbeitung öffnen, wenn kein Screen offen und das HUD sichtbar ist.
        while (hudKey.consumeClick()) {
            // Opens the HUD editor only with no screen open, a player present and the HUD shown;
            // otherwise the press is dropped.
            if (mc.gui.screen() == null && mc.player != null && !mc.gui.hud.isHidden()) {
                mc.gui.setScreen(new HudInteractScreen());
            }
        }
        ModuleManager.handleToggleKeys();
        PlayerMenu.tick(mc);
        WorldShare.tick(mc);
        VoiceLink.tick(mc);
        dev.priderix.ui.SecureChatNotice.tick(mc);
        ModuleManager.tick(mc);
        DebugOverlay.seed(mc);
    }

    /**
     * Builds identifiers in the mod namespace, so id("main") yields "priderix:main".
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
