/*
 * Runs a loopback TCP server that a joining game can talk to. An accept thread hands each
 * connection to its own daemon thread, which reads lines until the client closes. A line starting
 * with `login ` is answered with `joined survival` and then every `afterLogin` line, in the given
 * order. A line starting with `ping ` is echoed back as `pong` plus the rest of the line, and any
 * other line is ignored. Closing the server socket ends the accept loop.
 */
package dev.priderix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A server on 127.0.0.1 that speaks the stand-in game's line protocol as far as a test needs: it lets
 * every player in with {@code joined survival}, then sends the given lines (e.g. a {@code players ...}
 * list) and answers pings. It says nothing of secure chat, so it does not enforce it.
 */
public final class LineServer implements AutoCloseable {
    private final ServerSocket socket;

    public LineServer(String... afterLogin) {
        try {
            // Port 0 lets the system pick a free port, which `address` later reports; the backlog
            // is 5, and the socket binds only to the loopback interface.
            socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    // Each client gets its own thread, so a client that stays connected never
                    // blocks the next accept.
                    Thread serve = new Thread(() -> serve(client, afterLogin));
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    // After `close`, the blocked `accept` throws, which ends this loop; any other
                    // accept failure stops accepting too.
                    return;
                }
            }
        });
        // Daemon threads so a server that was never closed does not keep the test JVM alive.
        accept.setDaemon(true);
        accept.start();
    }

    /** The address to join: {@code 127.0.0.1:<port>}. */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    private static void serve(Socket client, String[] afterLogin) {
        // The client socket is one of the try-with-resources, so it closes when the read loop ends
        // or fails.
        try (client; BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("login ")) {
                    out.println("joined survival");
                    for (String next : afterLogin) out.println(next);
                } else if (line.startsWith("ping ")) {
                    // `substring(5)` drops `ping `, so `ping 42` is answered with `pong 42`.
                    out.println("pong " + line.substring(5));
                }
            }
        } catch (IOException ignored) {
            // the player left
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
