package dev.priderix.status;

import com.google.gson.JsonObject;

import dev.priderix.PrideRix;
import dev.priderix.loader.api.event.ClientEvents;
import dev.priderix.loader.api.event.ScreenEvents;
import dev.priderix.loader.api.event.WorldEvents;
import dev.priderix.share.WorldShare;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.voice.VoiceLink;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ToggleKeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.Identifier;

/**
 * Reports the local client's presence and live game world in one machine-readable line —
 * {@code HELDIX-STATUS {json}} — always at {@code INFO}. The JSON carries:
 * <ul>
 *   <li><b>presence</b>: {@code mode} singleplayer | lan | multiplayer | realms | menu, plus the
 *       {@code server} address in multiplayer;
 *   <li><b>world state</b>: {@code dimension} (overworld|nether|end, else the raw id),
 *       {@code gameMode}, and — where known — {@code players} (currently listed),
 *       {@code maxPlayers} (advertised), {@code worldName} (singleplayer only), plus voice, party
 *       and afk facts.
 * </ul>
 * Identical lines are not written again, and writes are limited to one per
 * {@link #MIN_INTERVAL_MS}; a held-back line goes out on a later tick.
 */
public final class StatusReporter {

    /**
     * A newer line replaces a held-back one, so after a burst of changes only the latest value is
     * written once the two seconds have passed.
     */
    static final long MIN_INTERVAL_MS = 2_000L;
    /** Idle for five minutes without input arms the reported {@code afk} flag. */
    static final long AFK_MS = 5L * 60_000L;
    /**
     * Changed only by testAfkAfter. A non-positive value there falls back to AFK_MS.
     */
    private static long afkAfterMs = AFK_MS;

    /**
     * Null until the first write, so the first offered line never counts as a repeat.
     */
    private static String last;
    /** An update already rendered but held back (rate-limited) until the next flush. */
    private static String pending;
    /**
     * Starts at 0, so the first line is never held back.
     */
    private static long lastWrittenAt;
    /** Mode+server of the last reported presence. */
    private static String lastPresence;
    /**
     * Lets tick keep reporting outside a world only after a menu state was emitted, by the title
     * screen, a leave or a report without a level.
     */
    private static String lastMode;
    private static int ticks;

    // Input tracking for AFK: mouse movement and buttons, screen changes and held key mappings.
    private static long lastInputAt = System.currentTimeMillis();
    /**
     * NaN until the first tick. The first reading differs from NaN, but it only seeds the position
     * and does not count as input.
     */
    private static double lastMouseX = Double.NaN;
    private static double lastMouseY = Double.NaN;
    private static Screen lastScreen;

    private StatusReporter() {
    }

    public static void init() {
        // the title screen without a level means "not in game"
        ScreenEvents.AFTER_INIT.register((mc, screen, w, h) -> {
            if (screen instanceof TitleScreen && mc.level == null) {
                report(mc, true);
            }
        });
        WorldEvents.JOIN.register(mc -> report(mc, true));
        // leaving a world reports the menu right away
        WorldEvents.LEAVE.register(mc -> emit("menu", null, null, extras(mc, "menu"), true));
        ClientEvents.TICK_END.register(StatusReporter::tick);
    }

    /** Publishes the current state now, not at the next keep-alive. */
    public static void refresh(Minecraft mc) {
        report(mc, true);
    }

    private static void tick(Minecraft mc) {
        // Input is tracked on every tick, in menus too, so afk reflects the latest input.
        trackInput(mc);
        // ~1 s: in a world, or in a menu that was already announced
        if (++ticks % 20 == 0 && (mc.level != null || "menu".equals(lastMode))) {
            report(mc, false);
        }
        flush(false); // writes a rate-limited line once the interval has passed
    }

    /** Classifies the current client state and offers the update (possibly held back). */
    private static void report(Minecraft mc, boolean transition) {
        // Order matters: no level means menu, and an integrated server means singleplayer even
        // when shared. Otherwise realm is checked before lan, and lan before plain multiplayer.
        if (mc.level == null) {
            emit("menu", null, null, extras(mc, "menu"), transition);
            return;
        }
        if (mc.hasSingleplayerServer()) {
            emit("singleplayer", null, WorldShare.hostStatus(), extras(mc, "singleplayer"), transition);
            return;
        }
        ServerData server = mc.getCurrentServer();
        if (server == null) {
            emit("multiplayer", null, null, extras(mc, "multiplayer"), transition); // defensive edge
            return;
        }
        if (server.isRealm()) {
            emit("realms", null, null, extras(mc, "realms"), transition);
        } else if (server.isLan()) {
            emit("lan", null, null, extras(mc, "lan"), transition);
        } else {
            emit("multiplayer", server.ip, guestStatus(server.ip), extras(mc, "multiplayer"), transition);
        }
    }

    /** World status for a guest on a shared world address, otherwise {@code null}. */
    private static JsonObject guestStatus(String serverIp) {
        if (!WorldShare.isWorldAddress(serverIp)) {
            return null;
        }
        JsonObject world = new JsonObject();
        world.addProperty("address", WorldShare.normalizeAddress(serverIp));
        world.addProperty("host", false);
        return world;
    }

    /**
     * The world facts for the given mode, plus party and afk facts, which are reported in every
     * mode.
     */
    private static JsonObject extras(Minecraft mc, String mode) {
        JsonObject extras = new JsonObject();
        if (!"menu".equals(mode) && mc.level != null) {
            extras.addProperty("dimension", dimension(mc.level.dimension().identifier()));
            if (mc.gameMode != null) {
                extras.addProperty("gameMode", mc.gameMode.getPlayerMode().getName());
            }
            if ("singleplayer".equals(mode)) {
                IntegratedServer internal = mc.getSingleplayerServer();
                if (internal != null) {
                    extras.addProperty("worldName", internal.getWorldData().getLevelName());
                }
            } else {
                // listed = what the player's own tab shows; max = advertised, only when known
                ClientPacketListener connection = mc.getConnection();
                if (connection != null) {
                    extras.addProperty("players", connection.getListedOnlinePlayers().size());
                }
                ServerData server = mc.getCurrentServer();
                if (server != null && server.players != null && server.players.max() > 0) {
                    extras.addProperty("maxPlayers", server.players.max());
                }
            }
            // compact voice facts: whether in a group, and how many others are there
            if (VoiceLink.status() == VoiceLink.Status.CONNECTED) {
                // && binds tighter than ||. The player is in a call when a named group is
                // available without a problem, or whenever in the party group. Example: groupName
                // null and inPartyGroup true gives inGroup true, and others is the group's member
                // count.
                boolean inCall = VoiceLink.groupName() != null
                        && VoiceLink.groupsAvailable() && VoiceLink.groupProblem() == null
                        || VoiceLink.inPartyGroup();
                JsonObject voice = new JsonObject();
                voice.addProperty("inGroup", inCall);
                voice.addProperty(
                        "others", inCall ? VoiceLink.groupMembers().size() : VoiceLink.peers().size());
                extras.add("voice", voice);
            }
        }
        JsonObject party = Party.statusJson();
        if (party != null) {
            extras.add("party", party);
        }
        // Only ever added as true. An active player has no afk key at all, not false.
        if (System.currentTimeMillis() - lastInputAt >= afkAfterMs) {
            extras.addProperty("afk", true);
        }
        return extras;
    }

    /** The namespace is dropped only for the vanilla dimensions; any other id is kept whole. */
    public static String dimension(Identifier dimension) {
        if ("minecraft".equals(dimension.getNamespace())) {
            switch (dimension.getPath()) {
                case "overworld":
                    return "overworld";
                case "the_nether":
                    return "nether";
                case "the_end":
                    return "end";
                default:
                    break;
            }
        }
        return dimension.toString();
    }

    private static void emit(String mode, String server, JsonObject world, JsonObject extras, boolean transition) {
        String presence = mode + "|" + server;
        boolean changed = !presence.equals(lastPresence);
        // events without world status always notify; otherwise only a changed presence does
        if (transition ? world == null || changed : changed) {
            Social.statusChanged(mode, server);
        }
        // Recorded even when the line is equal or held back, so Social is told of each presence
        // change once.
        lastPresence = presence;
        lastMode = mode;

        JsonObject json = new JsonObject();
        json.addProperty("mode", mode);
        if (server != null) {
            json.addProperty("server", server);
        }
        if (world != null) {
            json.add("world", world);
        }
        if (extras != null) {
            // Extras sit beside mode at the top level. An extra with the same key would replace
            // mode, server or world.
            extras.entrySet().forEach(entry -> json.add(entry.getKey(), entry.getValue()));
        }
        String line = json.toString();
        // Compared with the written line, not the pending one. When the value returns to what was
        // last written, the held-back line is dropped.
        if (line.equals(last)) {
            pending = null; // the value came back: nothing to write
            return;
        }
        pending = line;
        flush(false);
    }

    private static void flush(boolean force) {
        if (pending == null) {
            return;
        }
        // Only testReport passes force, to skip the interval.
        if (!force && System.currentTimeMillis() - lastWrittenAt < MIN_INTERVAL_MS) {
            return; // rate-limited; the next flush picks the final value up
        }
        // last is set before logging, so later emits compare against what was actually written.
        last = pending;
        pending = null;
        lastWrittenAt = System.currentTimeMillis();
        PrideRix.LOGGER.info("HELDIX-STATUS {}", last);
    }

    /** Records the time of the latest player input, used for the {@code afk} flag. */
    private static void trackInput(Minecraft mc) {
        boolean active = false;
        double x = mc.mouseHandler.xpos();
        double y = mc.mouseHandler.ypos();
        if (x != lastMouseX || y != lastMouseY) {
            active = !Double.isNaN(lastMouseX);
            lastMouseX = x;
            lastMouseY = y;
        }
        if (mc.mouseHandler.isLeftPressed() || mc.mouseHandler.isRightPressed()
                || mc.mouseHandler.isMiddlePressed()) {
            active = true;
        }
        // Any change of screen, including to or from none, counts as input.
        Screen screen = mc.gui.screen();
        if (screen != lastScreen) {
            lastScreen = screen;
            active = true;
        }
        // Key mappings are scanned only when nothing else already counted.
        if (!active) {
            for (KeyMapping key : mc.options.keyMappings) {
                if (key.isDown() && !(key instanceof ToggleKeyMapping)) {
                    active = true; // toggle bindings don't count as input
                    break;
                }
            }
        }
        if (active) {
            lastInputAt = System.currentTimeMillis();
        }
    }

    /** TEST HOOK: the last written line. */
    public static String lastLine() {
        return last;
    }

    /** TEST HOOK: AFK threshold (accepted only as positive). */
    public static void testAfkAfter(long millis) {
        afkAfterMs = millis > 0L ? millis : AFK_MS;
    }

    /** TEST HOOK: offer the current state + flush synchronously. */
    public static void testReport(Minecraft mc) {
        report(mc, false);
        // Force skips the rate limit, so lastLine shows the result at once. An unchanged state
        // still writes nothing.
        flush(true);
    }

    /** TEST HOOK: when the status line was last written. */
    public static long lastWrittenAt() {
        return lastWrittenAt;
    }

}
