// Stand-in for Minecraft's I18n: only what PrideRix uses; plain bodies.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Translations for the selected language (en_us). A few vanilla strings are built in; each
 * namespace's assets/&lt;namespace&gt;/lang/en_us.json on the class path is read when that
 * namespace is first named (e.g. by a key category). Missing keys read as themselves.
 */
public final class I18n {
    private static final Map<String, String> TRANSLATIONS = new ConcurrentHashMap<>();
    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();

    static {
        TRANSLATIONS.put("selectServer.defaultName", "Minecraft Server");
        TRANSLATIONS.put("gui.cancel", "Cancel");
        TRANSLATIONS.put("gui.done", "Done");
        TRANSLATIONS.put("gui.back", "Back");
        TRANSLATIONS.put("menu.game", "Game Menu");
        TRANSLATIONS.put("multiplayer.status.quitting", "Quitting");
        TRANSLATIONS.put("connect.connecting", "Connecting to the server...");
        TRANSLATIONS.put("connect.failed", "Failed to connect to the server");
        TRANSLATIONS.put("multiplayer.unsecureserver.toast.title", "Chat messages can't be verified");
        TRANSLATIONS.put("multiplayer.unsecureserver.toast", "Messages sent on this server may be modified and might not reflect the original message");
        TRANSLATIONS.put("key.forward", "Walk Forwards");
        TRANSLATIONS.put("key.back", "Walk Backwards");
        TRANSLATIONS.put("key.left", "Strafe Left");
        TRANSLATIONS.put("key.right", "Strafe Right");
        TRANSLATIONS.put("key.jump", "Jump");
        TRANSLATIONS.put("key.sneak", "Sneak");
        TRANSLATIONS.put("key.sprint", "Sprint");
        TRANSLATIONS.put("key.attack", "Attack/Destroy");
        TRANSLATIONS.put("key.use", "Use Item/Place Block");
        TRANSLATIONS.put("key.pickItem", "Pick Block");
        TRANSLATIONS.put("key.inventory", "Open/Close Inventory");
        TRANSLATIONS.put("key.drop", "Drop Selected Item");
        TRANSLATIONS.put("key.swapOffhand", "Swap Item With Offhand");
        TRANSLATIONS.put("key.chat", "Open Chat");
        TRANSLATIONS.put("key.playerlist", "List Players");
        TRANSLATIONS.put("key.command", "Open Command");
        TRANSLATIONS.put("key.screenshot", "Take Screenshot");
        TRANSLATIONS.put("key.togglePerspective", "Toggle Perspective");
        TRANSLATIONS.put("key.fullscreen", "Toggle Fullscreen");
        for (int i = 1; i <= 9; i++) {
            TRANSLATIONS.put("key.hotbar." + i, "Hotbar Slot " + i);
        }
    }

    private I18n() {
    }

    /** The translation of key, formatted with args; the key itself when there is none. */
    public static String get(String key, Object... args) {
        String pattern = TRANSLATIONS.get(key);
        if (pattern == null) {
            return key;
        }
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            // A format error gives the bare pattern here, whereas Minecraft returns the pattern
            // prefixed with a format-error message.
            return pattern;
        }
    }

    public static boolean exists(String key) {
        return TRANSLATIONS.containsKey(key);
    }

    /** Reads every assets/&lt;namespace&gt;/lang/en_us.json on the class path, once per namespace. */
    public static void loadNamespace(String namespace) {
        if (namespace == null || !LOADED.add(namespace)) {
            return;
        }
        String path = "assets/" + namespace + "/lang/en_us.json";
        ClassLoader[] loaders = {I18n.class.getClassLoader(), Thread.currentThread().getContextClassLoader()};
        Set<String> seen = ConcurrentHashMap.newKeySet();
        for (ClassLoader loader : loaders) {
            if (loader == null) {
                continue;
            }
            try {
                Enumeration<URL> urls = loader.getResources(path);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if (seen.add(url.toString())) {
                        read(url);
                    }
                }
            } catch (IOException ignored) {
                // no translations from this loader
            }
        }
    }

    private static void read(URL url) {
        try (InputStream in = url.openStream()) {
            JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            if (root.isJsonObject()) {
                JsonObject object = root.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        TRANSLATIONS.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // a broken language file adds nothing
        }
    }
}
