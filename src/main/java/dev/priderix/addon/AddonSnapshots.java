/*
 * Caches snapshots of the game context and the local player for addons, read from the Minecraft
 * client. tick() advances a counter and rereads each snapshot only while someone asked for it
 * within the last 100 ticks. game() and player() record the request tick and, on the client
 * thread, reread at most once per tick; other threads get the last stored value through the
 * volatile fields. refreshGame and refreshPlayer stamp the tick before reading, so a read that
 * throws keeps the previous snapshot. readGame and readPlayer build record snapshots, using item
 * and screenKind to turn stacks and screens into plain strings and numbers.
 */
package dev.priderix.addon;

import dev.priderix.PrideRix;
import dev.priderix.api.EffectInfo;
import dev.priderix.api.GameInfo;
import dev.priderix.api.ItemInfo;
import dev.priderix.api.PlayerState;
import dev.priderix.screen.HudEditorScreen;
import dev.priderix.screen.HudInteractScreen;
import dev.priderix.screen.PauseMenuScreen;
import dev.priderix.screen.ServersScreen;
import dev.priderix.screen.ShellScreen;
import dev.priderix.screen.WorldsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Momentaufnahmen von Spiel und Spieler für Addons. Im Tick wird nur neu
 * gelesen, solange in den letzten 100 Ticks jemand danach gefragt hat; auf dem
 * Client-Thread frischt eine Anfrage den Wert einmal pro Tick selbst auf, andere
 * Threads bekommen den zuletzt gelesenen.
 */
final class AddonSnapshots {

    private AddonSnapshots() {}

    /** Grundwerte außerhalb einer Welt statt {@code null}. */
    static final GameInfo NO_GAME = new Game(0, -1, false, false, false, "", -1L, "", false, false, "");

    /** Rüstungsplätze von oben nach unten. */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET};

    /** Die zuletzt gelesene Momentlage, nie {@code null}. */
    private static volatile GameInfo game = NO_GAME;

    /**
     * Last player snapshot: null until the first read, and null whenever the last successful read
     * found no player or no level.
     */
    private static volatile PlayerState player;

    /** Zähler der Client-Ticks. */
    private static volatile long tick;

    /** Tick, in dem {@link #game} zuletzt gelesen wurde. */
    private static long gameTick = -1L;

    /** Tick, in dem {@link #player} zuletzt gelesen wurde. */
    private static long playerTick = -1L;

    /** Tick der letzten Anfrage nach Spieldaten. */
    private static volatile long gameAsked = Long.MIN_VALUE / 2;

    /** Tick der letzten Anfrage nach Spielerdaten. */
    private static volatile long playerAsked = Long.MIN_VALUE / 2;

    /**
     * The request fields start at Long.MIN_VALUE / 2, so tick minus them cannot overflow and stays
     * far above 100 until a first request. Example: a request at tick 50 keeps refreshes going
     * through tick 149; at tick 150 the difference is 100 and reading stops.
     */
    static void tick() {
        tick++;
        Minecraft mc = Minecraft.getInstance();
        // Before the client exists, the counter still advances but nothing is read.
        if (mc == null) {
            return;
        }
        if (tick - gameAsked < 100L) {
            refreshGame(mc);
        }
        if (tick - playerAsked < 100L) {
            refreshPlayer(mc);
        }
    }

    /** Spielkontext des aktuellen Moments. */
    static GameInfo game() {
        // The request is recorded even off the client thread, so the following ticks keep the
        // snapshot current. The gameTick check lets repeated calls within one tick reuse the
        // value.
        gameAsked = tick;
        Minecraft mc = Minecraft.getInstance();
        // Only the client thread reads Minecraft state directly. Other threads get whatever the
        // tick loop stored last, which is NO_GAME if nothing was read yet.
        if (mc != null && mc.isSameThread() && gameTick != tick) {
            refreshGame(mc);
        }
        return game;
    }

    /** Zustand des eigenen Spielers, {@code null} außerhalb einer Welt. */
    static PlayerState player() {
        // Same pattern as game(). Callers off the client thread get null until a tick has read a
        // player.
        playerAsked = tick;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.isSameThread() && playerTick != tick) {
            refreshPlayer(mc);
        }
        return player;
    }

    private static void refreshGame(Minecraft mc) {
        // The tick is stamped before the read, so a read that throws still counts as done for this
        // tick and is not retried until the next one.
        gameTick = tick;
        try {
            game = readGame(mc);
        } catch (RuntimeException e) {
            PrideRix.LOGGER.debug("Heldix-Addons: Spieldaten nicht lesbar", e);
        }
    }

    private static void refreshPlayer(Minecraft mc) {
        playerTick = tick;
        try {
            player = readPlayer(mc);
        } catch (RuntimeException e) {
            PrideRix.LOGGER.debug("Heldix-Addons: Spielerdaten nicht lesbar", e);
        }
    }

    private static GameInfo readGame(Minecraft mc) {
        // Both level and player are required; otherwise the world fields fall back to ping -1, an
        // empty address, time -1 and empty weather.
        boolean inWorld = mc.level != null && mc.player != null;
        boolean singleplayer = inWorld && mc.isLocalServer();
        // Latenz aus dem eigenen Eintrag der Spielerliste.
        int ping = -1;
        ClientPacketListener connection = mc.getConnection();
        if (inWorld && connection != null) {
            // The latency comes from the player's own tab-list entry; ping stays -1 if there is no
            // entry.
            PlayerInfo info = connection.getPlayerInfo(mc.player.getUUID());
            if (info != null) {
                ping = info.getLatency();
            }
        }
        ServerData server = mc.getCurrentServer();
        // The address is filled only for a non-local server. A singleplayer world reports an empty
        // string even if a server entry exists.
        String address = inWorld && !singleplayer && server != null ? server.ip : "";
        // Tageszeit auf 0 bis 24000 abgebildet.
        long time = inWorld ? Math.floorMod(mc.level.getDefaultClockTime(), 24000L) : -1L;
        // Thunder is checked before rain, so a thunderstorm reports "thunder" rather than "rain".
        String weather = !inWorld ? "" : mc.level.isThundering() ? "thunder" : mc.level.isRaining() ? "rain" : "clear";
        int fps = mc.getFps();
        // Outside a world, singleplayer and multiplayer are both false.
        boolean multiplayer = inWorld && !singleplayer;
        // The argument order must match the Game components: fps, ping, flags, address, time,
        // weather, paused, hud, screen.
        return new Game(fps, ping, inWorld, singleplayer, multiplayer, address, time, weather, mc.isPaused(),
                mc.gui.hud.isHidden(), screenKind(mc.gui.screen()));
    }

    private static PlayerState readPlayer(Minecraft mc) {
        LocalPlayer localPlayer = mc.player;
        // null here is what player() hands out to mean "no world".
        if (localPlayer == null || mc.level == null) {
            return null;
        }
        // Rounds yaw to hundredths and wraps it into 0 to 359.99. For example, -90.004 becomes
        // -9000 hundredths; floorMod gives 27000, so the result is 270.0.
        float yaw = Math.floorMod(Math.round(localPlayer.getYRot() * 100f), 36000L) / 100f;
        // Quarters are centred on the compass points: 0 is south, 90 west, 180 north and 270 east.
        // The % 4 folds a rounded 4 back to 0, so yaw 350 gives 350 / 90 = 3.89, which rounds to 4
        // and then becomes 0, "south".
        String facing = switch (Math.round(yaw / 90f) % 4) {
            case 0 -> "south";
            case 1 -> "west";
            case 2 -> "north";
            default -> "east";
        };
        // Delta movement is per tick, so the horizontal length is multiplied by 20 ticks per
        // second: 0.1 blocks per tick reads as 2.0.
        Vec3 velocity = localPlayer.getDeltaMovement();
        // Horizontal, in Blöcken pro Sekunde.
        double speed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z) * 20.0;
        // Without a game mode controller, the mode defaults to survival.
        GameType mode = mc.gameMode != null ? mc.gameMode.getPlayerMode() : GameType.SURVIVAL;
        // Dimension and biome keep only the path, with the namespace dropped; the biome is empty
        // if it has no key.
        String dimension = mc.level.dimension().identifier().getPath();
        String biome = mc.level.getBiome(localPlayer.blockPosition()).unwrapKey()
                .map(k -> k.identifier().getPath()).orElse("");
        // Filled in ARMOR order from head to feet. Empty slots become ItemInfo.EMPTY, so the list
        // always has four entries.
        List<ItemInfo> armor = new ArrayList<>(4);
        for (EquipmentSlot slot : ARMOR) {
            armor.add(item(localPlayer.getItemBySlot(slot)));
        }
        List<EffectInfo> effects = new ArrayList<>();
        // Unlike dimension and biome, effect ids keep their namespace. Infinite effects report a
        // duration of -1, and only the HARMFUL category sets the harmful flag.
        for (MobEffectInstance effect : localPlayer.getActiveEffects()) {
            String id = effect.getEffect().unwrapKey().map(k -> k.identifier().toString()).orElse("");
            effects.add(new EffectInfo(id, effect.getEffect().value().getDisplayName().getString(),
                    effect.getAmplifier(), effect.isInfiniteDuration() ? -1 : effect.getDuration(),
                    effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL));
        }
        // Lists are passed through List.copyOf into the record. Yaw is the wrapped value while
        // pitch is raw, and the game mode name is lowercased with Locale.ROOT.
        return new Player(localPlayer.getName().getString(), localPlayer.getUUID().toString(), localPlayer.getX(),
                localPlayer.getY(), localPlayer.getZ(), yaw, localPlayer.getXRot(), facing, speed,
                localPlayer.getHealth(), localPlayer.getMaxHealth(), localPlayer.getAbsorptionAmount(),
                localPlayer.getFoodData().getFoodLevel(), localPlayer.getFoodData().getSaturationLevel(),
                localPlayer.getArmorValue(), localPlayer.experienceLevel, localPlayer.experienceProgress,
                mode.getSerializedName().toLowerCase(Locale.ROOT), localPlayer.isSprinting(),
                localPlayer.isShiftKeyDown(), localPlayer.getAbilities().flying, localPlayer.onGround(),
                localPlayer.isInWater(), dimension, biome, localPlayer.getInventory().getSelectedSlot(),
                item(localPlayer.getItemBySlot(EquipmentSlot.MAINHAND)),
                item(localPlayer.getItemBySlot(EquipmentSlot.OFFHAND)), List.copyOf(armor), List.copyOf(effects));
    }

    /**
     * A null or empty stack gives ItemInfo.EMPTY. Damage is reported only when the stack is
     * damageable with a positive maximum; otherwise damage and max are both 0.
     */
    static ItemInfo item(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemInfo.EMPTY;
        }
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        int max = stack.isDamageableItem() ? stack.getMaxDamage() : 0;
        return new ItemInfo(id, stack.getHoverName().getString(), stack.getCount(),
                max > 0 ? stack.getDamageValue() : 0, max);
    }

    /** Grobe Art des offenen Screens; alle übrigen Container-Screens zählen als "container". */
    static String screenKind(Screen screen) {
        // Checks run in order. The inventory test must come before the container test, because
        // both inventory screens are also AbstractContainerScreen and would otherwise report
        // "container".
        if (screen == null) {
            return "";
        }
        if (screen instanceof ChatScreen) {
            return "chat";
        }
        if (screen instanceof DeathScreen) {
            return "death";
        }
        if (screen instanceof PauseScreen || screen instanceof PauseMenuScreen) {
            return "pause";
        }
        if (screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen) {
            return "inventory";
        }
        if (screen instanceof AbstractContainerScreen) {
            return "container";
        }
        if (screen instanceof TitleScreen) {
            return "title";
        }
        if (screen instanceof WorldsScreen) {
            return "worlds";
        }
        if (screen instanceof ServersScreen) {
            return "servers";
        }
        if (screen instanceof LevelLoadingScreen || screen instanceof ConnectScreen
                || screen instanceof ProgressScreen || screen instanceof GenericMessageScreen) {
            return "loading";
        }
        if (screen instanceof ShellScreen || screen instanceof HudEditorScreen || screen instanceof HudInteractScreen) {
            return "heldix";
        }
        // Übrige Vanilla-Screens nach ihrem Paket einordnen
        String name = screen.getClass().getName();
        // Prefix matching on the class name covers every screen class in these vanilla packages.
        // The world-selection and multiplayer packages share labels with the mod's own
        // WorldsScreen and ServersScreen.
        if (name.startsWith("net.minecraft.client.gui.screens.options.")) {
            return "options";
        }
        if (name.startsWith("net.minecraft.client.gui.screens.worldselection.")) {
            return "worlds";
        }
        if (name.startsWith("net.minecraft.client.gui.screens.multiplayer.")) {
            return "servers";
        }
        return "other";
    }

    /**
     * Private snapshot type that callers see only as GameInfo.
     */
    private record Game(int fps, int ping, boolean inWorld, boolean singleplayer, boolean multiplayer,
                        String serverAddress, long timeOfDay, String weather, boolean paused, boolean hudHidden,
                        String screen) implements GameInfo {
    }

    /**
     * Private snapshot type that callers see only as PlayerState; the lists it receives are copies
     * made in readPlayer.
     */
    private record Player(String name, String uuid, double x, double y, double z, float yaw, float pitch,
                          String facing, double speed, float health, float maxHealth, float absorption, int food,
                          float saturation, int armorPoints, int xpLevel, float xpProgress, String gameMode,
                          boolean sprinting, boolean sneaking, boolean flying, boolean onGround, boolean inWater,
                          String dimension, String biome, int selectedSlot, ItemInfo mainHand, ItemInfo offHand,
                          List<ItemInfo> armorItems, List<EffectInfo> effects) implements PlayerState {
    }
}
