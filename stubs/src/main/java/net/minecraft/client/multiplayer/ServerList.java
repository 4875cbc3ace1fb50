// Stand-in for Minecraft's ServerList: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The saved server list, in servers.json in the game directory:
 * {"servers": [{"name", "ip", "icon"?, "hidden"?}]}. Hidden entries are servers joined directly
 * that are remembered without being shown.
 */
public class ServerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerList");

    private final Path file;
    private final List<ServerData> servers = new ArrayList<>();
    private final List<ServerData> hiddenServers = new ArrayList<>();

    public ServerList(Minecraft minecraft) {
        // Keeps the list as JSON in servers.json here; Minecraft stores it as NBT in servers.dat.
        this.file = minecraft.gameDirectory.toPath().resolve("servers.json");
        load();
    }

    public void load() {
        servers.clear();
        hiddenServers.clear();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject() || !root.getAsJsonObject().has("servers")) {
                return;
            }
            for (JsonElement element : root.getAsJsonObject().getAsJsonArray("servers")) {
                JsonObject entry = element.getAsJsonObject();
                ServerData data = new ServerData(string(entry, "name"), string(entry, "ip"), ServerData.Type.OTHER);
                String icon = string(entry, "icon");
                if (!icon.isEmpty()) {
                    try {
                        data.setIconBytes(Base64.getDecoder().decode(icon));
                    } catch (IllegalArgumentException ignored) {
                        // no icon
                    }
                }
                if (entry.has("hidden") && entry.get("hidden").getAsBoolean()) {
                    hiddenServers.add(data);
                } else {
                    servers.add(data);
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't load server list", e);
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    public void save() {
        JsonArray array = new JsonArray();
        for (ServerData data : servers) {
            array.add(json(data, false));
        }
        for (ServerData data : hiddenServers) {
            array.add(json(data, true));
        }
        JsonObject root = new JsonObject();
        root.add("servers", array);
        try {
            Files.createDirectories(file.getParent());
            // Overwrites the file directly; Minecraft's save first writes a temporary file and
            // then replaces servers.dat with it, keeping the previous file as servers.dat_old.
            Files.writeString(file, root.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.error("Couldn't save server list", e);
        }
    }

    private static JsonObject json(ServerData data, boolean hidden) {
        JsonObject entry = new JsonObject();
        entry.addProperty("name", data.name);
        entry.addProperty("ip", data.ip);
        if (data.getIconBytes() != null) {
            entry.addProperty("icon", Base64.getEncoder().encodeToString(data.getIconBytes()));
        }
        if (hidden) {
            entry.addProperty("hidden", true);
        }
        return entry;
    }

    public ServerData get(int index) {
        return servers.get(index);
    }

    /** Moves a hidden entry with that address into the list and returns it; null when there is none. */
    public ServerData unhide(String ip) {
        for (int i = 0; i < hiddenServers.size(); i++) {
            ServerData data = hiddenServers.get(i);
            if (data.ip.equals(ip)) {
                hiddenServers.remove(i);
                servers.add(data);
                return data;
            }
        }
        return null;
    }

    public void remove(ServerData data) {
        if (!servers.remove(data)) {
            hiddenServers.remove(data);
        }
    }

    /** Adds an entry, visible or hidden. */
    public void add(ServerData data, boolean hidden) {
        if (hidden) {
            hiddenServers.addFirst(data);
            while (hiddenServers.size() > 16) {
                hiddenServers.removeLast();
            }
        } else {
            servers.add(data);
        }
    }

    public int size() {
        return servers.size();
    }
}
