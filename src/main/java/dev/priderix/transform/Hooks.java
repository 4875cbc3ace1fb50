package dev.priderix.transform;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import dev.priderix.PrideRix;
import dev.priderix.addon.AddonCommands;
import dev.priderix.addon.AddonManager;
import dev.priderix.config.HeldixConfig;
import dev.priderix.cosmetic.CapeCloth;
import dev.priderix.cosmetic.Capes;
import dev.priderix.cosmetic.CosmeticRenderer;
import dev.priderix.hud.HudInteraction;
import dev.priderix.loader.api.event.ScreenEvents;
import dev.priderix.module.ModuleManager;
import dev.priderix.module.impl.CpsModule;
import dev.priderix.module.impl.CrosshairModule;
import dev.priderix.module.impl.ZoomModule;
import dev.priderix.player.PlayerMarkerStore;
import dev.priderix.render.DebugOverlay;
import dev.priderix.render.Performance;
import dev.priderix.render.Shaders;
import dev.priderix.screen.HeldixTitle;
import dev.priderix.screen.LoadingScreen;
import dev.priderix.screen.LoadingTips;
import dev.priderix.social.BadgeDisplay;
import dev.priderix.ui.Shell;
import dev.priderix.ui.WidgetStyle;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.CommandSuggestions;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.model.Model;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.CapeLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * The runtime side of the patches: the bytecode written into Minecraft's classes calls these
 * methods. Anything that can fail here has to fail softly instead of throwing into the game.
 */
public final class Hooks {
    /** The Heldix title belonging to each vanilla title screen; weak keys let closed screens go. */
    private static final Map<TitleScreen, HeldixTitle> TITLES = new WeakHashMap<>();
    /** Each kind of drawing failure is logged only once. */
    private static boolean cosmeticErrorLogged;
    private static boolean markerErrorLogged;

    private Hooks() {
    }

    /**
     * Zoom lowers the field of view; everything else keeps vanilla's value.
     *
     * @param fov the field of view produced by vanilla's calculation, in degrees
     * @return the (possibly zoomed) field of view
     */
    public static float fov(float fov) {
        // A null zoom module leaves vanilla's field of view unchanged.
        ZoomModule zoom = ModuleManager.zoom;
        if (zoom == null) {
            return fov;
        }
        float divisor = zoom.fovDivisor();
        // A divisor of 1 means no zoom and hands vanilla's value straight back. Otherwise the
        // value is divided, so 70 degrees with a divisor of 4 becomes 17.5.
        return divisor == 1f ? fov : fov / divisor;
    }

    /**
     * Prefixes the window title with the PrideRix branding.
     *
     * @param vanilla the title vanilla would display
     * @return the title with the PrideRix branding
     */
    public static String windowTitle(String vanilla) {
        // The result reads "PrideRix <version> | <vanilla title>".
        return "PrideRix " + PrideRix.version + " | " + vanilla;
    }

    /**
     * Registers the textures the loading screen needs.
     */
    public static void loadingTextures(TextureManager textures) {
        LoadingScreen.registerTextures(textures);
    }

    /**
     * The colour the loading screen fills the window with; vanilla's supplier is passed along.
     */
    public static int loadingBackground(IntSupplier vanilla) {
        return LoadingScreen.background(vanilla);
    }

    /**
     * While the Heldix loading screen is active it draws its own logo; otherwise vanilla's blit runs.
     */
    public static void loadingLogo(
            GuiGraphicsExtractor g,
            RenderPipeline pipeline,
            Identifier texture,
            int x,
            int y,
            float u,
            float v,
            int width,
            int height,
            int regionWidth,
            int regionHeight,
            int textureWidth,
            int textureHeight,
            int color
    ) {
        // The parameters are exactly those of blit. When the Heldix screen is not active, the call
        // goes on to vanilla's blit with every argument unchanged.
        if (LoadingScreen.active()) {
            LoadingScreen.logo(g, color);
        } else {
            g.blit(
                    pipeline,
                    texture,
                    x,
                    y,
                    u,
                    v,
                    width,
                    height,
                    regionWidth,
                    regionHeight,
                    textureWidth,
                    textureHeight,
                    color
            );
        }
    }

    /**
     * The second half of vanilla's logo is skipped while the Heldix loading screen is active.
     */
    public static void loadingLogoSecondHalf(
            GuiGraphicsExtractor g,
            RenderPipeline pipeline,
            Identifier texture,
            int x,
            int y,
            float u,
            float v,
            int width,
            int height,
            int regionWidth,
            int regionHeight,
            int textureWidth,
            int textureHeight,
            int color
    ) {
        // The Heldix logo is drawn whole by loadingLogo, so drawing nothing here keeps vanilla's
        // second half from appearing over it.
        if (!LoadingScreen.active()) {
            g.blit(
                    pipeline,
                    texture,
                    x,
                    y,
                    u,
                    v,
                    width,
                    height,
                    regionWidth,
                    regionHeight,
                    textureWidth,
                    textureHeight,
                    color
            );
        }
    }

    /**
     * Draws the progress of the Heldix loading screen; returns false to leave vanilla's progress bar.
     */
    public static boolean loadingProgress(LoadingOverlay overlay, GuiGraphicsExtractor g, float opacity) {
        // False leaves the caller to draw vanilla's bar. True means the Heldix progress has
        // already been drawn.
        if (!LoadingScreen.active()) {
            return false;
        }
        LoadingScreen.progress(overlay, g, opacity);
        return true;
    }

    /**
     * Passes the post effects requested for the current frame on to the shaders.
     */
    public static void postEffects(List<Identifier> requested) {
        Shaders.request(requested);
    }

    /**
     * Lets the capes swap a PrideRix cape into a player's skin.
     */
    public static PlayerSkin playerSkin(PlayerSkin skin, AbstractClientPlayer player) {
        return Capes.forPlayer(skin, player);
    }

    /**
     * With cape cloth enabled the cape is drawn as cloth; otherwise vanilla's {@code submitModel}
     * runs, followed by a glow pass when the cape has one.
     */
    public static void capeModel(
            SubmitNodeCollector collector,
            Model model,
            Object state,
            PoseStack pose,
            RenderType type,
            int light,
            int overlay,
            int outline
    ) {
        // Cloth is used only when all of these hold: the state is a player with a skin and a cape,
        // cape cloth is switched on, and CapeCloth supports this model. Any other case falls
        // through to vanilla's submit. The glow texture handed to CapeCloth may be null.
        if (state instanceof AvatarRenderState avatar
                && avatar.skin != null
                && avatar.skin.cape() != null
                && HeldixConfig.get().capeCloth
                && CapeCloth.supports(model)) {
            Identifier texture = avatar.skin.cape().texturePath();
            CapeCloth.submit(collector, model, avatar, pose, texture, Capes.glowFor(texture), light, overlay);
            return;
        }

        collector.submitModel(model, state, pose, type, light, overlay, outline);

        // Glow pass: the glow texture is drawn fully lit over the cape.
        if (state instanceof AvatarRenderState avatar && avatar.skin != null && avatar.skin.cape() != null) {
            Identifier glow = Capes.glowFor(avatar.skin.cape().texturePath());
            if (glow != null) {
                // 15728880 is block and sky light both at 15, packed as 240 | 240 << 16. Together
                // with the eyes render type this draws the glow at full brightness whatever the
                // world light is.
                collector.submitModel(model, state, pose, RenderTypes.eyes(glow), 15728880, overlay, 0);
            }
        }
    }

    /**
     * Runs with vanilla's cape layer and adds the cosmetics drawn as part of a render layer.
     */
    public static void cosmeticLayer(
            CapeLayer layer,
            PoseStack pose,
            SubmitNodeCollector collector,
            int light,
            AvatarRenderState state
    ) {
        // The elapsed time is added after the catch, so a failed draw still counts toward
        // submitNanos. Only RuntimeExceptions are caught; Errors still reach the game.
        long started = System.nanoTime();
        try {
            CosmeticRenderer.layer(layer, pose, collector, light, state);
        } catch (RuntimeException e) {
            cosmeticError(e);
        }
        CosmeticRenderer.submitNanos += System.nanoTime() - started;
    }

    /**
     * Draws the cosmetics and the symbols above the head of a player.
     */
    public static void cosmeticEntity(
            EntityRenderState state,
            PoseStack pose,
            SubmitNodeCollector collector,
            CameraRenderState camera
    ) {
        // Other entities return before the clock starts, so they add nothing to submitNanos.
        if (!(state instanceof AvatarRenderState)) {
            return;
        }
        long started = System.nanoTime();
        try {
            CosmeticRenderer.entity(state, pose, collector, camera);
        } catch (RuntimeException e) {
            cosmeticError(e);
        }
        // Only the cosmetics are timed. The symbols drawn below are not counted in submitNanos.
        CosmeticRenderer.submitNanos += System.nanoTime() - started;
        // Failures of the symbols above the head are logged separately from the cosmetics.
        try {
            PlayerMarkerStore.submitAbove(state, pose, collector, camera);
        } catch (RuntimeException e) {
            if (!markerErrorLogged) {
                markerErrorLogged = true;
                PrideRix.LOGGER.error("Symbole über dem Kopf konnten nicht gezeichnet werden", e);
            }
        }
    }

    /**
     * The layer path and the entity path share this flag. Only the first cosmetic failure from
     * either path is logged, and every later one is dropped without a message.
     */
    private static void cosmeticError(RuntimeException e) {
        if (cosmeticErrorLogged) {
            return;
        }
        cosmeticErrorLogged = true;
        PrideRix.LOGGER.error("Cosmetics konnten nicht gezeichnet werden", e);
    }

    /**
     * Lets the performance settings adjust vanilla's frame rate limit.
     */
    public static int framerateLimit(int limit) {
        return Performance.framerateLimit(limit);
    }

    /**
     * Hands a line of the debug overlay to {@link DebugOverlay}.
     */
    public static void debugLine(
            GuiGraphicsExtractor graphics,
            int x1,
            int y1,
            int x2,
            int y2,
            int color,
            boolean left
    ) {
        DebugOverlay.line(graphics, x1, y1, x2, y2, color, left);
    }

    /**
     * Counts mouse presses for the CPS counter while no screen is open.
     */
    public static void mouseButton(MouseButtonInfo mouse, int action) {
        // Action 1 is a GLFW press. Releases and key repeats are not counted, and neither are
        // clicks made while a screen is open.
        if (action == 1 && Minecraft.getInstance().gui.screen() == null) {
            CpsModule.onClick(mouse.button());
        }
    }

    /**
     * Lets zoom consume scrolling while no screen is open; returns true when it did.
     */
    public static boolean mouseScroll(double yOffset) {
        ZoomModule zoom = ModuleManager.zoom;
        // onScroll runs only when zoom exists and no screen is open. A true result tells the
        // caller the scroll was consumed.
        return zoom != null && Minecraft.getInstance().gui.screen() == null && zoom.onScroll(yOffset);
    }

    /**
     * Lets the widget style draw a GUI sprite; returns true when it did.
     */
    public static boolean sprite(GuiGraphicsExtractor graphics, Identifier sprite, int x, int y, int width,
                                 int height, int color) {
        return WidgetStyle.sprite(graphics, sprite, x, y, width, height, color);
    }

    /**
     * Same contract as sprite: true when the widget style drew the texture itself.
     */
    public static boolean texture(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, int width, int height) {
        return WidgetStyle.texture(graphics, texture, x, y, width, height);
    }

    /**
     * Vanilla's selection frame. Widget style off: vanilla's fill. On: the Heldix selection.
     */
    public static void selectionFrame(GuiGraphicsExtractor graphics, int frameX1, int frameY1, int frameX2, int frameY2, int color) {
        if (!WidgetStyle.enabled()) {
            graphics.fill(frameX1, frameY1, frameX2, frameY2, color);
            return;
        }
        // The corners become a size, so (10,20)-(110,40) turns into width 100 and height 20. The
        // flag is true only for color -1, which is opaque white in ARGB.
        WidgetStyle.selection(graphics, frameX1, frameY1, frameX2 - frameX1, frameY2 - frameY1, color == -1);
    }

    /**
     * Inner fill of vanilla's selection; skipped while the widget style is on.
     */
    public static void selectionInner(GuiGraphicsExtractor graphics, int frameX1, int frameY1, int frameX2, int frameY2, int color) {
        // With the widget style on, selectionFrame has already drawn the whole selection, so the
        // inner fill is left out.
        if (!WidgetStyle.enabled()) {
            graphics.fill(frameX1, frameY1, frameX2, frameY2, color);
        }
    }

    /**
     * Turns the title-screen body into the Heldix menu. Returns true when the caller must not build
     * vanilla's buttons.
     *
     * @param screen the title screen being initialised
     * @return true when the replacement UI took over
     */
    public static boolean titleInit(TitleScreen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        // This is set on every title init, including when the vanilla title is kept.
        LoadingScreen.fontsReady = true;
        if (!HeldixTitle.shouldReplace(minecraft)) {
            return false;
        }
        // A re-init of the same screen reuses its HeldixTitle and keeps that title's state. The
        // widgets are still recreated each time for the current width and height.
        HeldixTitle title = TITLES.computeIfAbsent(screen, s -> new HeldixTitle(minecraft));
        for (AbstractWidget widget : title.createWidgets(screen, screen.width, screen.height)) {
            ScreenEvents.addWidget(screen, widget);
        }
        return true;
    }

    /**
     * Both checks are needed. If replacement is switched off after init, the map entry stays, but
     * vanilla drawing takes over again.
     */
    public static boolean titleActive(TitleScreen screen) {
        return TITLES.containsKey(screen) && HeldixTitle.shouldReplace(Minecraft.getInstance());
    }

    /**
     * Draws the background of the Heldix title.
     *
     * @param screen   the title screen being drawn
     * @param graphics the active draw buffer
     */
    public static void titleBackground(TitleScreen screen, GuiGraphicsExtractor graphics) {
        // Precondition: titleActive(screen) is true. For a screen that titleInit never replaced,
        // get returns null.
        TITLES.get(screen).extractBackground(graphics, screen.width, screen.height);
    }

    /**
     * Draws the decorations of the Heldix title.
     *
     * @param screen   the title screen being drawn
     * @param graphics the active draw buffer
     */
    public static void titleDecorations(TitleScreen screen, GuiGraphicsExtractor graphics) {
        TITLES.get(screen).extractDecorations(graphics, Minecraft.getInstance().font, screen.width, screen.height);
    }

    /**
     * Runs after the title screen rendered: lets the Heldix title finish its frame, or draws the
     * client branding on vanilla's title screen.
     */
    public static void titleAfterRender(TitleScreen screen, GuiGraphicsExtractor graphics) {
        // titleActive guards the map lookup, so get is called only for a screen that has an entry.
        if (!titleActive(screen)) {
            PrideRix.drawBranding(graphics, Minecraft.getInstance().font);
        } else {
            TITLES.get(screen).afterRender(graphics, screen.width, screen.height);
        }
    }

    /**
     * Draws our crosshair instead of vanilla's whenever it is enabled.
     */
    public static void crosshair(
            GuiGraphicsExtractor graphics,
            RenderPipeline pipeline,
            Identifier sprite,
            int x,
            int y,
            int width,
            int height
    ) {
        CrosshairModule crosshair = ModuleManager.crosshair;
        // A crosshair module that is missing or switched off leaves vanilla's sprite in place.
        if (crosshair != null && crosshair.isEnabled()) {
            crosshair.draw(graphics, Minecraft.getInstance());
        } else {
            graphics.blitSprite(pipeline, sprite, x, y, width, height);
        }
    }

    /**
     * True when vanilla status effects should not be drawn.
     */
    public static boolean hideVanillaEffects() {
        return ModuleManager.effects != null && ModuleManager.effects.hidesVanilla();
    }

    /**
     * Replaces "sprint key held".
     *
     * @param bind Minecrafts Sprint-Binding
     * @return ob gesprintet werden soll
     */
    public static boolean sprintKey(KeyMapping bind) {
        // Without the toggle-sprint module, the raw key state decides.
        return ModuleManager.toggleSprint != null
                ? ModuleManager.toggleSprint.sprintDown(bind)
                : bind.isDown();
    }

    /**
     * Replaces "sneak key held".
     *
     * @param bind Minecrafts Sneak-Binding
     * @return ob geschlichen werden soll
     */
    public static boolean sneakKey(KeyMapping bind) {
        return ModuleManager.toggleSprint != null
                ? ModuleManager.toggleSprint.sneakDown(bind)
                : bind.isDown();
    }

    /**
     * Freelook steals the turn delta when active.
     */
    public static boolean turn(Entity entity, double yaw, double pitch) {
        // False when freelook is missing or does not take the turn, so the entity turns as usual.
        return ModuleManager.freelook != null && ModuleManager.freelook.turn(entity, yaw, pitch);
    }

    /**
     * Camera rotation; freelook may replace the entity's own view rotation.
     */
    public static float cameraYaw(Entity entity, float partial) {
        return ModuleManager.freelook != null
                ? ModuleManager.freelook.cameraYaw(entity, partial)
                : entity.getViewYRot(partial);
    }

    public static float cameraPitch(Entity entity, float partial) {
        return ModuleManager.freelook != null
                ? ModuleManager.freelook.cameraPitch(entity, partial)
                : entity.getViewXRot(partial);
    }

    /**
     * Lets the chat module process an incoming chat message; on failure the message stays unchanged.
     */
    public static Component chatMessage(ChatComponent chat, Component message) {
        try {
            // Only RuntimeExceptions are caught. The incoming message is passed on unchanged.
            return ModuleManager.chat != null ? ModuleManager.chat.process(chat, message) : message;
        } catch (RuntimeException e) {
            PrideRix.LOGGER.warn("Chat-Verbesserungen fehlgeschlagen", e);
            return message;
        }
    }

    /**
     * A click in the chat screen goes to the chat module first, then to the HUD.
     */
    public static boolean chatClick(
            CommandSuggestions suggestions,
            MouseButtonEvent click
    ) {
        // A click the chat module takes never reaches the HUD.
        if (ModuleManager.chat != null && ModuleManager.chat.click(click)) {
            return true;
        }
        try {
            return HudInteraction.chatClick(suggestions, click);
        } catch (RuntimeException e) {
            PrideRix.LOGGER.warn("Klick auf das HUD fehlgeschlagen", e);
            return false;
        }
    }

    /**
     * Leitet {@code .befehl} vor dem Server an die Addon-Befehle.
     */
    public static boolean chatInput(String message, boolean record) {
        try {
            return AddonManager.handleChatInput(message, record);
        } catch (RuntimeException e) {
            PrideRix.LOGGER.warn("Addon-Befehl fehlgeschlagen", e);
            // If the addon check fails, a message that starts with "." after stripping is still
            // reported as handled. For example, " .help" gives true. A null message gives false.
            return message != null && message.strip().startsWith(".");
        }
    }

    /**
     * Ergänzt im Chat-Eingabefeld ein {@code .}-Befehlswort, wenn Taste 43 gedrückt wird.
     */
    public static boolean chatKey(EditBox input, KeyEvent key) {
        // Any other key, or a missing input field, is left to vanilla.
        if (key.key() != 43 || input == null) {
            return false;
        }
        try {
            String completed = AddonCommands.complete(input.getValue());
            // Null means there is nothing to complete, so vanilla's key handling goes ahead.
            if (completed == null) {
                return false;
            }
            input.setValue(completed);
            return true;
        } catch (RuntimeException e) {
            PrideRix.LOGGER.warn("Ergänzen im Chat fehlgeschlagen", e);
            return false;
        }
    }

    /**
     * Zeichnet die Befehls-Hinweise über dem Chat-Eingabefeld und danach das HUD.
     */
    public static void chatHints(EditBox input, GuiGraphicsExtractor graphics) {
        if (input != null) {
            try {
                // The hints are anchored 2 pixels left of and above the input field's corner.
                AddonCommands.hints(graphics, input.getValue(), input.getX() - 2, input.getY() - 2);
            } catch (RuntimeException e) {
                PrideRix.LOGGER.debug("Befehls-Vorschläge im Chat fehlgeschlagen", e);
            }
        }
        // The HUD is drawn on the chat screen too, so it can be clicked there.
        try {
            // The HUD is drawn even when there is no input field.
            HudInteraction.render(graphics);
        } catch (RuntimeException e) {
            PrideRix.LOGGER.debug("HUD im Chat fehlgeschlagen", e);
        }
    }

    /**
     * Lets the badge display decorate a tab list name.
     */
    public static Component tabName(Component name, PlayerInfo info) {
        try {
            // If decoration fails, the tab list shows the name without a badge.
            return BadgeDisplay.tabName(name, info);
        } catch (RuntimeException e) {
            PrideRix.LOGGER.debug("Heldix-Symbol in der Tab-Liste fehlgeschlagen", e);
            return name;
        }
    }

    /**
     * Lets the badge display decorate the tab list footer.
     */
    public static Component tabFooter(Component footer) {
        try {
            return BadgeDisplay.tabFooter(footer);
        } catch (RuntimeException e) {
            PrideRix.LOGGER.debug("Fußzeile der Tab-Liste fehlgeschlagen", e);
            return footer;
        }
    }

    /**
     * Lets the badge display decorate a name tag.
     */
    public static Component nameTag(Component name, Entity entity) {
        try {
            return BadgeDisplay.nameTag(name, entity);
        } catch (RuntimeException e) {
            PrideRix.LOGGER.debug("Heldix-Symbol im Namensschild fehlgeschlagen", e);
            return name;
        }
    }

    /**
     * Draws a tip on a loading screen.
     */
    public static void loadingTips(Screen screen, GuiGraphicsExtractor graphics) {
        try {
            LoadingTips.draw(screen, graphics);
        } catch (RuntimeException e) {
            PrideRix.LOGGER.warn("Tipp auf dem Ladebildschirm fehlgeschlagen", e);
        }
    }

    /**
     * Screen-Swap: lässt die Heldix-Shell einen Screen ersetzen, bevor er geöffnet wird.
     *
     * @param next Minecrafts naechster Screen
     * @return der Screen, in dem der Spieler landet
     */
    public static Screen replaceScreen(Screen next) {
        try {
            // If the shell fails, the screen Minecraft asked for opens unchanged.
            return Shell.replace(next);
        } catch (RuntimeException e) {
            PrideRix.LOGGER.error("Menü konnte nicht ersetzt werden", e);
            return next;
        }
    }
}
