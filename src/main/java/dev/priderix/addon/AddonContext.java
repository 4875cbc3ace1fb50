/*
 * Implements the HeldixApi for one addon: each call passes to a shared client service and tags
 * what it registers with the owning LoadedAddon. Event subscriptions go into the static listener
 * lists of AddonManager; four methods add without returning anything, the rest go through listen
 * and return a Registration. Config, voice, markers and the scheduler are created on first call
 * and reused afterwards. Several methods throw unless called on the Minecraft main thread, and
 * sendChatMessage first goes through AddonManager.requireUserAction.
 */
package dev.priderix.addon;

import com.mojang.blaze3d.platform.InputConstants;

import dev.priderix.PrideRix;
import dev.priderix.api.AddonConfig;
import dev.priderix.api.AddonInfo;
import dev.priderix.api.CommandHandler;
import dev.priderix.api.Cosmetics;
import dev.priderix.api.DroppedItems;
import dev.priderix.api.GameInfo;
import dev.priderix.api.HeldixApi;
import dev.priderix.api.HeldixEvents;
import dev.priderix.api.HeldixLogger;
import dev.priderix.api.HudImage;
import dev.priderix.api.HudRenderer;
import dev.priderix.api.KeyHandle;
import dev.priderix.api.ModuleHandle;
import dev.priderix.api.ModuleSpec;
import dev.priderix.api.NearbyPlayer;
import dev.priderix.api.PlayerInfo;
import dev.priderix.api.PlayerMarkers;
import dev.priderix.api.PlayerMenuEntry;
import dev.priderix.api.PlayerState;
import dev.priderix.api.Registration;
import dev.priderix.api.Scheduler;
import dev.priderix.api.VoiceChannel;
import dev.priderix.api.WaypointInfo;
import dev.priderix.api.WorldMap;
import dev.priderix.hud.Notifications;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.loader.api.KeyMappings;
import dev.priderix.module.ModuleManager;
import dev.priderix.player.NearbyPlayers;
import dev.priderix.voice.VoiceLink;
import dev.priderix.waypoint.Waypoints;
import dev.priderix.world.WorldSampler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.SharedConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.StringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die {@link HeldixApi}, die ein einzelnes Addon bekommt; alles darüber Angemeldete gehört zu
 * diesem Addon.
 */
final class AddonContext implements HeldixApi {

    /**
     * Owning addon; modules, keys, listeners, commands and images registered through this context
     * are tagged with it.
     */
    private final LoadedAddon addon;
    /**
     * Built once from the metadata in the constructor and returned as is by addon().
     */
    private final AddonInfo info;
    /**
     * Named after the addon's display name so its output can be told apart in the log.
     */
    private final Logger log;
    private final HeldixLogger logger;
    private final HeldixEvents events;

    /**
     * Created by config() on first use from the addon id and kept for later calls.
     */
    private AddonConfigImpl config;

    /** Gemeinsame Tastenkategorie aller Addons, beim ersten Bedarf angelegt. */
    private static KeyMapping.Category keyCategory;

    /**
     * Per-addon helper objects built once in the constructor.
     */
    private final DroppedItems droppedItems;
    private final Cosmetics cosmetics;
    /**
     * voice and markers stay null until voice() or playerMarkers() is first called.
     */
    private VoiceChannel voice;
    private PlayerMarkers markers;

    AddonContext(LoadedAddon addon) {
        this.addon = addon;
        this.droppedItems = AddonDroppedItems.forAddon(addon);
        this.cosmetics = AddonCosmetics.forAddon(addon);
        AddonMetadata meta = addon.metadata;
        // Authors that are null become an empty list; List.copyOf throws if any single author
        // entry is null.
        this.info = new AddonInfo(meta.id, meta.displayName(), meta.version, meta.description,
                meta.authors != null ? List.copyOf(meta.authors) : List.of());
        this.log = LoggerFactory.getLogger("Heldix-Addon/" + meta.displayName());
        this.logger = new HeldixLogger() {
            @Override
            public void info(String message) {
                log.info(message);
            }

            @Override
            public void warn(String message) {
                log.warn(message);
            }

            @Override
            public void error(String message, Throwable error) {
                AddonContext.this.log.error(message, error);
            }
        };
        // onTick, onWorldJoin, onWorldLeave and onChatMessage add straight to their lists, without
        // a null check and without a Registration to return.
        this.events = new HeldixEvents() {
            @Override
            public void onTick(Runnable listener) {
                AddonManager.TICK.add(new AddonManager.Listener<>(addon, listener));
            }

            @Override
            public void onWorldJoin(Runnable listener) {
                AddonManager.WORLD_JOIN.add(new AddonManager.Listener<>(addon, listener));
            }

            @Override
            public void onWorldLeave(Runnable listener) {
                AddonManager.WORLD_LEAVE.add(new AddonManager.Listener<>(addon, listener));
            }

            @Override
            public void onChatMessage(Consumer<String> listener) {
                AddonManager.CHAT.add(new AddonManager.Listener<>(addon, listener));
            }

            @Override
            public Registration onServerJoin(Consumer<String> listener) {
                return listen(AddonManager.SERVER_JOIN, listener);
            }

            @Override
            public Registration onServerLeave(Consumer<String> listener) {
                return listen(AddonManager.SERVER_LEAVE, listener);
            }

            @Override
            public Registration onScreenOpen(Consumer<String> listener) {
                return listen(AddonManager.SCREEN_OPEN, listener);
            }

            @Override
            public Registration onScreenClose(Consumer<String> listener) {
                return listen(AddonManager.SCREEN_CLOSE, listener);
            }

            @Override
            public Registration onDeath(Runnable listener) {
                return listen(AddonManager.DEATH, listener);
            }

            @Override
            public Registration onRespawn(Runnable listener) {
                return listen(AddonManager.RESPAWN, listener);
            }

            @Override
            public Registration onDimensionChange(Consumer<String> listener) {
                return listen(AddonManager.DIMENSION, listener);
            }

            @Override
            public Registration onHealthChange(HeldixEvents.HealthListener listener) {
                return listen(AddonManager.HEALTH, listener);
            }
        };
    }

    /**
     * Hängt einen Zuhörer an die Liste und gibt die Anmeldung zurück. Das Entfernen vergleicht
     * nach Identität, so dass zwei gleiche Anmeldungen einander nicht mit entfernen.
     */
    private <T> Registration listen(List<AddonManager.Listener<T>> list, T callback) {
        // Checked here, before anything is added, so a null callback never enters a shared list.
        Objects.requireNonNull(callback, "listener");
        AddonManager.Listener<T> listener = new AddonManager.Listener<>(addon, callback);
        list.add(listener);
        return new Registration() {
            @Override
            public void cancel() {
                // Identity comparison: two registrations of the same callback each remove only
                // their own Listener object.
                list.removeIf(entry -> entry == listener);
            }

            @Override
            public boolean isActive() {
                // Reports false once cancelled or while the addon is disabled; the stream scan
                // costs time proportional to the list length.
                return addon.isActive() && list.stream().anyMatch(entry -> entry == listener);
            }
        };
    }

    @Override
    public AddonInfo addon() {
        return info;
    }

    @Override
    public String clientVersion() {
        return PrideRix.version;
    }

    @Override
    public String loaderVersion() {
        return HeldixLoader.version();
    }

    @Override
    public String minecraftVersion() {
        return SharedConstants.getCurrentVersion().name();
    }

    @Override
    public HeldixLogger logger() {
        return logger;
    }

    @Override
    public HeldixEvents events() {
        return events;
    }

    @Override
    public ModuleHandle registerModule(ModuleSpec spec) {
        // Recorded both on the addon and in ModuleManager, so the module stays tied to the addon
        // that made it.
        AddonToggleModule module = new AddonToggleModule(addon, spec);
        addon.modules.add(module);
        ModuleManager.addModule(module);
        return module;
    }

    @Override
    public ModuleHandle registerHudModule(ModuleSpec spec, HudRenderer renderer) {
        AddonHudModule module = new AddonHudModule(addon, spec, renderer);
        addon.modules.add(module);
        ModuleManager.addModule(module);
        return module;
    }

    @Override
    public Optional<PlayerInfo> player() {
        // Empty outside a world: both the player and the level must exist.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return Optional.empty();
        }
        // Only the path of the dimension id is kept, so the namespace is dropped.
        String dimension = mc.level.dimension().identifier().getPath();
        // A biome without a registry key gives an empty string instead of an empty result.
        String biome = mc.level.getBiome(player.blockPosition()).unwrapKey()
                .map(k -> k.identifier().getPath())
                .orElse("");
        return Optional.of(new PlayerInfo(player.getName().getString(),
                player.getX(), player.getY(), player.getZ(),
                player.getHealth(), player.getFoodData().getFoodLevel(),
                dimension, biome));
    }

    @Override
    public void chat(String message) {
        // Shown only in the local chat, prefixed with the addon's name; nothing is sent to the
        // server.
        Minecraft mc = Minecraft.getInstance();
        // Same colour as the PrideRix system prefix, but with the addon's name in it.
        Component prefix = Component.literal("[" + info.name() + "] ")
                .withStyle((UnaryOperator<Style>) s -> s.withColor(TextColor.fromRgb(0x7DD3FC)));
        mc.gui.hud.getChat().addClientSystemMessage(
                Component.empty().append(prefix).append(Component.literal(message)));
    }

    @Override
    public AddonConfig config() {
        // Not synchronized, unlike scheduler(), so the first calls are expected from one thread.
        if (config == null) {
            config = new AddonConfigImpl(info.id());
        }
        return config;
    }

    /**
     * Eine Addon-Taste. Der Name der aktuell belegten Taste kommt aus
     * {@code getTranslatedKeyMessage}; eine nicht belegte Taste liefert einen leeren Namen.
     */
    record AddonKey(KeyMapping mapping) implements KeyHandle {
        /**
         * Thin wrapper so addons see only the down state and the key name, not the KeyMapping
         * itself.
         */
        @Override
        public boolean isDown() {
            return mapping.isDown();
        }

        @Override
        public String keyName() {
            return mapping.isUnbound() ? "" : mapping.getTranslatedKeyMessage().getString();
        }
    }

    @Override // HeldixApi.registerKey
    public KeyHandle registerKey(String id, String name, int defaultKey, Runnable onPress) {
        return createKey(addon, info.name(), id, name, defaultKey, onPress);
    }

    /**
     * Legt eine Taste in der Addon-Kategorie an; {@code defaultKey} ist nur die Startbelegung und
     * lässt sich in der Steuerung ändern.
     */
    static AddonKey createKey(LoadedAddon addon, String addonName, String id, String name,
                              int defaultKey, Runnable onPress) {
        // Same character rules as command names in AddonCommands.register.
        if (id == null || !id.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("Tasten-ID darf nur a-z, 0-9, _ und - enthalten: " + id);
        }
        Objects.requireNonNull(onPress, "onPress");
        // The static category is registered once, on the first key of any addon, and shared by all
        // addons after that.
        if (keyCategory == null) {
            keyCategory = KeyMapping.Category.register(PrideRix.id("addons"));
        }
        // Example: addon "Maps" with a blank name and id "zoom" gives the label "Maps – zoom"; any
        // colon becomes a space.
        String label = (addonName + " – " + (name == null || name.isBlank() ? id : name)).replace(':', ' ');
        InputConstants.Key key = AddonKeys.toMinecraft(defaultKey);
        KeyMapping mapping = KeyMappings.register(new KeyMapping(label, InputConstants.Type.KEYBOARD,
                key.getValue(), keyCategory));
        // The addon's own default key is kept next to the mapping in AddonManager.KEYS along with
        // the press callback.
        AddonManager.KEYS.add(new AddonManager.Key(addon, id, mapping, onPress, defaultKey));
        return new AddonKey(mapping);
    }

    @Override
    public void notify(String title, String message) {
        // Same as the three-argument form without an image.
        notify(title, message, null);
    }

    @Override
    public void notify(String title, String message, Path image) {
        // Notifications are keyed by the addon id, not by its display name.
        Notifications.show(info.id(), title, message, image);
    }

    @Override
    public Path dataDirectory() {
        // Example: addon id "maps" gives <config dir>/heldix-addons/maps.
        Path dir = HeldixLoader.configDir().resolve("heldix-addons").resolve(info.id());
        try {
            Files.createDirectories(dir);
        } catch (Exception e) {
            // A failure is only logged; the path is returned either way, so callers may get a
            // directory that does not exist.
            log.warn("Ordner {} nicht anlegbar", dir, e);
        }
        return dir;
    }

    @Override
    public GameInfo game() {
        return AddonSnapshots.game();
    }

    @Override
    public Optional<PlayerState> playerState() {
        return Optional.ofNullable(AddonSnapshots.player());
    }

    /**
     * Synchronized so two threads calling at once cannot create two schedulers for the same addon.
     */
    @Override
    public synchronized Scheduler scheduler() {
        if (addon.scheduler == null) {
            addon.scheduler = new AddonScheduler(addon);
            // Ein schon geladenes, aber abgeschaltetes Addon bekommt gleich einen gestoppten Scheduler.
            if (!addon.isActive() && addon.instance != null) {
                // A loaded but disabled addon gets a scheduler that is already stopped.
                addon.scheduler.shutdown();
            }
        }
        return addon.scheduler;
    }

    @Override
    public Registration registerCommand(String name, String description, String usage,
                                        CommandHandler handler) {
        // Note the order: the API takes description before usage, while register takes usage
        // first.
        return AddonCommands.register(addon, name, usage, description, handler);
    }

    @Override
    public boolean sendChatMessage(String message) {
        // Runs before any other check, so the user-action rule applies even when the call would
        // later return false.
        AddonManager.requireUserAction(addon);
        Minecraft mc = Minecraft.getInstance();

        if (mc.player == null || mc.player.connection == null || message == null) {
            return false;
        }

        // § signs become spaces before filtering, so formatting codes cannot reach the server.
        String text = StringUtil.filterText(message.replace('\u00A7', ' ')).strip();
        // Checked after cleanup, so a leading space before "/" does not get past it.
        if (text.startsWith("/")) {
            throw new IllegalArgumentException("Befehle (mit „/“) dürfen Addons nicht senden");
        }

        // Auf die Chatlänge kürzen, ohne ein halbes Surrogatpaar am Ende stehen zu lassen.
        text = StringUtil.trimChatMessage(text);
        // Example: if trimming ends between the two halves of an emoji, the lone high surrogate is
        // dropped.
        if (!text.isEmpty() && java.lang.Character.isHighSurrogate(text.charAt(text.length() - 1))) {
            text = text.substring(0, text.length() - 1);
        }

        // Stripping again removes whitespace left at the end after trimming.
        text = text.strip();
        if (text.isEmpty()) {
            return false;
        }

        // Die Nachricht geht an den Server; im Protokoll soll sie nachvollziehbar bleiben.
        log.info("Sendet Chatnachricht an den Server: {}", text);
        // Returns true once the text is handed to the connection; whether the server accepts it is
        // not checked.
        mc.player.connection.sendChat(text);
        return true;
    }

    @Override
    public DroppedItems droppedItems() {
        return droppedItems;
    }

    @Override
    public Cosmetics cosmetics() {
        return cosmetics;
    }

    @Override
    public java.util.List<NearbyPlayer> nearbyPlayers() {
        Minecraft minecraft = Minecraft.getInstance();
        // Throws off the main thread instead of reading client state from another thread.
        if (!minecraft.isSameThread()) {
            throw new IllegalStateException("nearbyPlayers() nur im Haupt-Thread aufrufen");
        }
        return NearbyPlayers.all(minecraft);
    }

    @Override
    public VoiceChannel voice() {
        if (voice == null) {
            voice = AddonPlayers.voice(addon);
        }
        return voice;
    }

    @Override
    public PlayerMarkers playerMarkers() {
        if (markers == null) {
            markers = AddonPlayers.markers(addon);
        }
        return markers;
    }

    @Override
    public Registration addPlayerMenuEntry(PlayerMenuEntry entry) {
        return AddonPlayers.addMenuEntry(addon, entry);
    }

    @Override
    public java.util.Optional<String> playerName(UUID player) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            throw new IllegalStateException("playerName() nur im Haupt-Thread aufrufen");
        }
        // Gäste im Sprachchat zuerst, sonst die Spieler in der Nähe.
        String guest = VoiceLink.guestName(player);
        // Voice-chat guests take priority; nearby players are the fallback, and an unknown id
        // gives an empty result.
        if (guest != null) {
            return java.util.Optional.of(guest);
        }
        return java.util.Optional.ofNullable(NearbyPlayers.nameOf(minecraft, player));
    }

    @Override
    public WorldMap worldMap() {
        return WorldSampler.INSTANCE;
    }

    @Override
    public HudImage createImage(int width, int height) {
        return AddonImages.create(addon, width, height);
    }

    @Override
    public List<WaypointInfo> waypoints() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            throw new IllegalStateException("waypoints() nur im Haupt-Thread aufrufen");
        }
        List<WaypointInfo> list = new ArrayList<>();
        for (Waypoints.Waypoint waypoint : Waypoints.current(minecraft)) {
            // Hidden waypoints are skipped, so addons see only what the player sees.
            if (!waypoint.visible) {
                continue; // ausgeblendete Wegpunkte werden nicht weitergegeben
            }
            list.add(new WaypointInfo(waypoint.name, waypoint.x, waypoint.y, waypoint.z,
                    waypoint.dimension, waypoint.color, waypoint.death));
        }
        // An unmodifiable copy, so addons cannot change the list they get.
        return List.copyOf(list);
    }

    @Override
    public void copyToClipboard(String text) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!minecraft.isSameThread()) {
            throw new IllegalStateException("copyToClipboard() nur im Haupt-Thread aufrufen");
        }
        // Does nothing for null text or a disabled addon, without an error.
        if (text == null || !addon.isActive()) {
            return;
        }
        // Steuerzeichen außer Zeilenumbruch und Tab entfernen und die Länge begrenzen.
        String clean = text.replaceAll("[\\p{Cc}&&[^\\n\\t]]", "");
        // At most 2,000 UTF-16 characters are copied; longer text is cut off.
        if (clean.length() > 2_000) {
            clean = clean.substring(0, 2_000);
        }
        minecraft.keyboardHandler.setClipboard(clean);
    }
}
