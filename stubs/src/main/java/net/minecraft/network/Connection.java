// Stand-in for Minecraft's Connection: only what PrideRix uses; plain bodies.
package net.minecraft.network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * A link between client and server. Either in memory (the singleplayer host) or a socket that
 * carries the stand-in's line protocol (see IntegratedServer): one command per line.
 */
public class Connection {
    private final SocketAddress remoteAddress;
    private final Socket socket;
    private final BufferedReader in;
    private final BufferedWriter out;
    private volatile boolean connected = true;
    private volatile Consumer<Component> disconnectListener = reason -> {
    };

    private Connection(SocketAddress remoteAddress, Socket socket) throws IOException {
        this.remoteAddress = remoteAddress;
        this.socket = socket;
        this.in = socket == null ? null
            : new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.out = socket == null ? null
            : new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
    }

    /** A connection over an open socket. */
    public Connection(Socket socket) throws IOException {
        this(socket.getRemoteSocketAddress(), socket);
    }

    /** A connection inside this process (the singleplayer host). */
    public static Connection memory() {
        try {
            return new Connection(InetSocketAddress.createUnresolved("local", 0), null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public boolean isMemoryConnection() {
        return socket == null;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Sends one line; dropped for memory connections and once closed. */
    public void send(String line) {
        // Memory connections drop every line here, while Minecraft's in-memory connection still
        // delivers packets over a local channel.
        if (out == null || !connected) {
            return;
        }
        synchronized (out) {
            try {
                // Newlines are escaped so that one message stays one line, while Minecraft frames
                // its packets by a length prefix.
                out.write(line.replace("\r", "").replace("\n", "\\n"));
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                close(Component.literal("Connection lost"));
            }
        }
    }

    /** The next line from the other side, or null at the end. */
    public String readLine() throws IOException {
        return in == null ? null : in.readLine();
    }

    /** Tells the other side why, then closes. */
    public void disconnect(Component reason) {
        if (!connected) {
            return;
        }
        // Here the reason is sent as a line before closing, while Minecraft's
        // Connection.disconnect only closes the channel.
        send("disconnect " + reason.getString());
        close(reason);
    }

    /** Closes without telling the other side (it went away). */
    public void close(Component reason) {
        if (!connected) {
            return;
        }
        connected = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already gone
            }
        }
        disconnectListener.accept(reason);
    }

    @Override
    public String toString() {
        return "Connection[" + remoteAddress + (connected ? "" : ", closed") + "]";
    }
}
