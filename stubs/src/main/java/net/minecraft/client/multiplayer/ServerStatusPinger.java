// Stand-in for Minecraft's ServerStatusPinger: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.network.EventLoopGroupHolder;

/**
 * Asks servers for their status. Only servers on this machine can be reached: a host name other
 * than localhost is unknown and any other address unreachable, so nothing leaves the machine. A
 * local server is asked with the stand-in's line protocol ("status", see IntegratedServer).
 */
public class ServerStatusPinger {
    private static final int CONNECT_TIMEOUT_MS = 2000;
    private static final int READ_TIMEOUT_MS = 3000;

    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    /**
     * Pings the server and fills its entry (motd, players, version, protocol, ping, icon). Runs
     * onPersistentDataChange when the icon changed and onResponse once the answer is in.
     */
    public void pingServer(ServerData data, Runnable onPersistentDataChange, Runnable onResponse,
                           EventLoopGroupHolder eventLoopGroup) throws UnknownHostException, IOException {
        if (!ServerAddress.isValidAddress(data.ip)) {
            throw new UnknownHostException(data.ip);
        }
        ServerAddress address = ServerAddress.parseString(data.ip);
        InetAddress target = localAddress(address.host());
        long start = System.currentTimeMillis();
        // Blocks until the server answers or a timeout passes. Minecraft's pingServer only opens
        // the connection and sends the handshake and status request, and the answer arrives later
        // on network threads.
        try (Socket socket = new Socket()) {
            open.add(socket);
            socket.connect(new InetSocketAddress(target, address.port()), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write("status\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            if (line == null || !line.startsWith("status ")) {
                throw new IOException("No status from " + data.ip);
            }
            data.ping = System.currentTimeMillis() - start;
            apply(data, JsonParser.parseString(line.substring(7)).getAsJsonObject(), onPersistentDataChange);
        } finally {
            open.removeIf(Socket::isClosed);
        }
        onResponse.run();
    }

    /** The address if it is this machine; throws otherwise. */
    static InetAddress localAddress(String host) throws UnknownHostException, ConnectException {
        if (host.equalsIgnoreCase("localhost") || host.toLowerCase(java.util.Locale.ROOT).endsWith(".localhost")) {
            return InetAddress.getLoopbackAddress();
        }
        boolean literal = host.matches("[0-9.]+") || host.contains(":");
        if (!literal) {
            throw new UnknownHostException(host);
        }
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new ConnectException("Connection refused: " + host);
        }
        return address;
    }

    private static void apply(ServerData data, JsonObject json, Runnable onPersistentDataChange) {
        String description = json.has("description") ? json.get("description").getAsString() : "";
        data.motd = Component.literal(description);
        if (json.has("version")) {
            JsonObject version = json.getAsJsonObject("version");
            data.version = Component.literal(version.get("name").getAsString());
            data.protocol = version.get("protocol").getAsInt();
        }
        if (json.has("players")) {
            JsonObject players = json.getAsJsonObject("players");
            data.players = new ServerStatus.Players(players.get("max").getAsInt(), players.get("online").getAsInt());
            data.status = Component.literal(data.players.online() + "/" + data.players.max());
        } else {
            data.players = null;
            data.status = Component.literal("???");
        }
        byte[] icon = json.has("favicon") ? Base64.getDecoder().decode(json.get("favicon").getAsString()) : null;
        if (!Arrays.equals(icon, data.getIconBytes())) {
            data.setIconBytes(icon);
            onPersistentDataChange.run();
        }
    }

    /** Advances pings in flight (they finish inside pingServer here). */
    public void tick() {
        open.removeIf(Socket::isClosed);
    }

    /** Drops every ping in flight. */
    public void removeAll() {
        for (Socket socket : open) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed anyway
            }
        }
        open.clear();
    }
}
