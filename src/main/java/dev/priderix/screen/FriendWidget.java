/*
 * Draws one friend row from a supplier that is read again every frame, and provides the shared
 * face and skin lookups used by other widgets. When the supplier yields null the row hides and
 * disables itself; otherwise it sets its narration text and draws face, presence dot, name,
 * favourite star and an activity line. Skins start as a placeholder while one background thread
 * fetches the profile; the result is stored on the client thread through mc.execute, after which
 * SKINS wins over the placeholder. Requests per UUID are throttled to one every five minutes.
 */
package dev.priderix.screen;

import com.mojang.authlib.GameProfile;

import dev.priderix.PrideRix;
import dev.priderix.social.Social;
import dev.priderix.ui.Ui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Kompakte Freundeszeile: Gesicht mit Presence-Punkt, Name mit Favoritenstern und Aktivität.
 */
public class FriendWidget extends AbstractButton {

    // Skin-Lookups je UUID: nachgeladene Profile, sonst Platzhalter aus UUID und Name.
    private static final Map<UUID, Supplier<PlayerSkin>> SKINS = new ConcurrentHashMap<>();
    /**
     * Placeholder lookups kept per UUID, so repeated frames reuse one lookup until a resolved
     * profile lands in SKINS.
     */
    private static final Map<UUID, Supplier<PlayerSkin>> FALLBACK = new HashMap<>();
    /**
     * Time in milliseconds of the last profile request per UUID, used for throttling.
     */
    private static final Map<UUID, Long> REQUESTED = new ConcurrentHashMap<>();
    /**
     * One daemon worker runs every profile fetch in order, off the render thread, and does not
     * keep the JVM running.
     */
    private static final ExecutorService PROFILES = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Heldix-Skins");
        t.setDaemon(true);
        return t;
    });

    private final Supplier<Social.Friend> friend;
    private final Runnable action;
    private float hover;

    public FriendWidget(int x, int y, int w, int h, Supplier<Social.Friend> friend, Runnable action) {
        super(x, y, w, h, Component.empty());
        this.friend = friend;
        this.action = action;
    }

    /** Kopfgesicht eines Spielers von seiner UUID her (Skin asynchron nachgeladen). */
    public static void face(GuiGraphicsExtractor g, UUID uuid, String name, int x, int y, int size, float alpha) {
        // The face is tinted by alpha; callers fade offline faces by passing a lower alpha.
        PlayerFaceExtractor.extractRenderState(g, skinOf(uuid, name), x, y, size, Ui.withAlpha(-1, alpha));
    }

    /** Skin einer UUID, asynchron über den Profil-Dienst nachgeladen, damit der Renderthread nicht
     *  blockiert; bis dahin gilt ein Platzhalter. */
    public static PlayerSkin skinOf(UUID uuid, String name) {
        // A resolved skin wins; otherwise the placeholder is used and a fetch is requested, which
        // requestProfile skips if a recent one exists.
        Supplier<PlayerSkin> skin = SKINS.get(uuid);
        if (skin == null) {
            // Built once per UUID with the name given at that time, a null name becoming an empty
            // one; later calls with another name keep the first.
            skin = FALLBACK.computeIfAbsent(uuid, id -> Minecraft.getInstance().getSkinManager()
                    .createLookup(new GameProfile(id, name == null ? "" : name), false));
            requestProfile(uuid);
        }
        return skin.get();
    }

    private static void requestProfile(UUID uuid) {
        long now = System.currentTimeMillis();
        Long last = REQUESTED.get(uuid);
        // Returns when the last request is under 300 000 ms old: requested at 0, a call at 120 000
        // returns, one at 300 000 fetches again.
        if (last != null && now - last < 300_000) return;
        // Recorded before the fetch starts, so calls during a slow fetch queue no duplicates.
        REQUESTED.put(uuid, now);
        var mc = Minecraft.getInstance();
        PROFILES.execute(() -> {
            try {
                var profile = mc.services().profileResolver().fetchById(uuid);
                // An empty result stores nothing, so the placeholder stays until a later request;
                // the map write runs on the client thread.
                profile.ifPresent(found -> mc.execute(() -> SKINS.put(uuid,
                        mc.getSkinManager().createLookup(found, false))));
            } catch (RuntimeException e) {
                // Only runtime exceptions are caught, logged at debug level, and the placeholder
                // remains.
                PrideRix.LOGGER.debug("Skin von {} nicht ladbar ({})", uuid, e.toString());
            }
        });
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // Presses on an empty slot do nothing.
        if (friend.get() != null) action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        Social.Friend f = friend.get();
        // Visibility and activity follow the supplier each frame, so a row whose friend vanished
        // is hidden and unclickable from then on.
        visible = f != null;
        active = f != null;
        if (f == null) return;
        setMessage(Component.literal(f.shownName() + ", " + f.activity()));

        hover += ((isHoveredOrFocused() ? 1f : 0f) - hover) * 0.35f;
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        if (hover > 0.01f) Ui.rect(g, x, y, w, h, 8.0f, Ui.withAlpha(Ui.SURFACE_HOVER, hover * alpha));

        // Face is at most 18 and shrinks with height: h = 24 gives 14.
        int size = Math.min(18, h - 10);
        int fx = x + 7;
        int fy = y + (h - size) / 2;
        // Offline faces are drawn at 45 % of the alpha.
        face(g, f.uuid(), f.name(), fx, fy, size, alpha * (f.online() ? 1f : 0.45f));
        if (f.online()) {
            // Presence-Punkt unten rechts am Gesicht.
            Ui.circle(g, fx + size, fy + size, 3.5f, Ui.withAlpha(-15789024, alpha));
            Ui.circle(g, fx + size, fy + size, 2.5f, Ui.withAlpha(Ui.SUCCESS, alpha));
        }

        int textX = fx + size + 9;
        // Text runs from textX to 8 before the right edge; favourites reserve 12 of it for the
        // star.
        int textW = w - (textX - x) - 8;
        String name = Ui.ellipsize(f.shownName(), textW - (f.favorite() ? 12 : 0), Ui.Font.LABEL);
        Ui.text(g, name, textX, y + h / 2 - 10, Ui.withAlpha(Ui.TEXT, alpha), Ui.Font.LABEL);
        if (f.favorite())
            Ui.icon(g, "star", textX + Ui.width(name, Ui.Font.LABEL) + 4, y + h / 2 - 10,
                    8.0f, Ui.withAlpha(-340971, alpha));
        // The status text is appended only for online friends that have one.
        String line = f.statusText() != null && f.online() ? f.activity() + " · „" + f.statusText() + "“" : f.activity();
        // Online friends in do-not-disturb use WARNING, other online friends SUCCESS, offline ones
        // FAINT.
        Ui.text(g, Ui.ellipsize(line, textW, Ui.Font.SMALL), textX, y + h / 2 + 2,
                Ui.withAlpha(f.online() ? (f.dnd() ? Ui.WARNING : Ui.SUCCESS) : Ui.FAINT, alpha), Ui.Font.SMALL);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    /** Warum gerade keine Freunde angezeigt werden; {@code null} heißt: alles in Ordnung. */
    public static String serviceHint() {
        // Returns null only for ONLINE; every other state yields a hint text.
        return switch (Social.state()) {
            case ONLINE -> null;
            case CONNECTING -> "Verbinde mit dem Heldix-Dienst …";
            case ERROR -> "Heldix-Dienst gerade nicht erreichbar";
            case OFFLINE_ACCOUNT -> "Freunde gibt es mit einem Microsoft-Konto.";
            case OFF -> "Heldix-Dienst ist ausgeschaltet.";
            case DISABLED -> "Heldix-Dienst nicht eingerichtet.";
        };
    }
}
