/*
 * Creates invite links and browser voice links through asynchronous services, copies them to the
 * clipboard and reports the outcome through a toast and an optional Result callback. A shared busy
 * flag lets only one request start at a time. The flag is set before the request and cleared
 * inside the completion handler, which mc.execute runs on the client thread, where clipboard and
 * toast calls are made. Service errors are turned into a user-facing message by message().
 */
package dev.priderix.social;

import dev.priderix.hud.Notifications;
import dev.priderix.voice.VoiceLink;

import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/** Einladungs- und Browser-Links erstellen und in die Zwischenablage kopieren. */
public final class Invites {
    /**
     * One shared toast id, so addOrUpdate replaces a visible toast instead of stacking a new one.
     */
    private static final SystemToast.SystemToastId TOAST = new SystemToast.SystemToastId(8000L);
    /** Verhindert, dass zwei Anfragen gleichzeitig laufen. */
    private static volatile boolean busy;

    /**
     * On failure ok is false, url is null and message holds the error text.
     */
    public record Result(boolean ok, String message, String url) {
    }

    private Invites() {
    }

    public static String currentServer(Minecraft mc) {
        // Returns null for no world, the integrated server, Realms, LAN or a blank address;
        // otherwise the address is trimmed and lowercased with Locale.ROOT, so differently typed
        // forms of one host give the same string.
        if (mc.level == null || mc.isLocalServer()) return null;
        ServerData server = mc.getCurrentServer();
        if (server == null || server.isRealm() || server.isLan()) return null;
        if (server.ip == null || server.ip.isBlank()) return null;
        return server.ip.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean browserLinkAvailable() {
        return VoiceLink.browserLinkProblem() == null;
    }

    /** Ob gerade eine Anfrage läuft. */
    public static boolean busy() {
        return busy;
    }

    /** Einladungslink erstellen und in die Zwischenablage kopieren. */
    public static void copyInvite(Minecraft mc, Consumer<Result> done) {
        // While busy, the call returns without invoking done.
        if (busy) return;
        String server = currentServer(mc);
        busy = true;
        // A null server is passed through, and the invite then comes back without a server, which
        // picks the shorter notice below.
        Social.createInvite(server, null).whenComplete((invite, error) -> mc.execute(() -> {
            busy = false;
            if (error != null) {
                finish(done, failed("Einladung nicht erstellt", error));
                return;
            }
            mc.keyboardHandler.setClipboard(invite.url());
            String notice = invite.server() != null
                    ? "Mit dem Link holen sich Freunde PrideRix, ihr seid befreundet "
                    + "und sie kommen auf " + invite.server() + "."
                    : "Mit dem Link holen sich Freunde PrideRix – danach seid ihr befreundet.";
            toast(mc, "Einladungslink kopiert", notice);
            finish(done, new Result(true, "Einladungslink kopiert. " + notice, invite.url()));
        }));
    }

    public static void copyBrowserLink(Minecraft mc, Consumer<Result> done) {
        if (busy) return;
        busy = true;
        // The group name is read before the request, so the notice names the group that was
        // current when the link was asked for.
        String mine = VoiceLink.groupName();
        VoiceLink.createBrowserLink().whenComplete((invite, error) -> mc.execute(() -> {
            busy = false;
            if (error != null) {
                finish(done, failed("Browser-Link nicht erstellt", error));
                return;
            }
            mc.keyboardHandler.setClipboard(invite.url());
            String notice = "Wer ihn öffnet, redet im Browser in „"
                    + (mine == null ? "deiner Gruppe" : mine) + "“ mit – 24 Std. gültig, höchstens 4 Gäste.";
            toast(mc, "Browser-Link kopiert", notice);
            finish(done, new Result(true, "Browser-Link kopiert. " + notice, invite.url()));
        }));
    }

    /**
     * Shows the toast here, so callers only have to forward the returned Result.
     */
    private static Result failed(String toastTitle, Throwable error) {
        String message = message(error);
        toast(Minecraft.getInstance(), toastTitle, message);
        return new Result(false, message, null);
    }

    public static String message(Throwable error) {
        // Futures wrap errors in CompletionException, so the cause is unwrapped first. Only a
        // ServiceException's own message is shown; anything else, such as a wrapped I/O error,
        // becomes the generic text.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
        return cause instanceof Social.ServiceException && cause.getMessage() != null
                ? cause.getMessage() : "Dienst nicht erreichbar";
    }

    /**
     * The callback may be null.
     */
    private static void finish(Consumer<Result> done, Result result) {
        if (done != null) done.accept(result);
    }

    public static void toast(Minecraft mc, String title, String message) {
        SystemToast.addOrUpdate(mc.gui.toastManager(), TOAST, Component.literal(title), Component.literal(message));
    }

    /** Im Spiel als Mitteilung, sonst als Toast. */
    static void notify(String source, String title, String message) {
        Minecraft mc = Minecraft.getInstance();
        // Runs on the client thread; with a world loaded it shows an in-game notification,
        // otherwise a toast.
        mc.execute(() -> {
            if (mc.level != null) {
                Notifications.show(source, title, message, null);
            } else {
                toast(mc, title, message);
            }
        });
    }
}
