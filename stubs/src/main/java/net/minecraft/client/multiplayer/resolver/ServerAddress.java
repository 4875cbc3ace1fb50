// Stand-in for Minecraft's ServerAddress: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer.resolver;

import java.net.IDN;
import java.util.Locale;

/** A host and port as typed into the server list ("host" or "host:port", default port 25565). */
public record ServerAddress(String host, int port) {
    public static final int DEFAULT_PORT = 25565;
    private static final ServerAddress INVALID = new ServerAddress("server.invalid", DEFAULT_PORT);

    /** Parses the address; something unparsable gives "server.invalid". */
    public static ServerAddress parseString(String input) {
        if (input == null) {
            return INVALID;
        }
        String text = input.trim();
        if (text.isEmpty()) {
            return INVALID;
        }
        String host = text;
        int port = DEFAULT_PORT;
        if (text.startsWith("[")) {
            int close = text.indexOf(']');
            if (close < 0) {
                return INVALID;
            }
            host = text.substring(1, close);
            String rest = text.substring(close + 1);
            if (rest.startsWith(":")) {
                Integer parsed = port(rest.substring(1));
                if (parsed == null) {
                    return INVALID;
                }
                port = parsed;
            } else if (!rest.isEmpty()) {
                return INVALID;
            }
        } else {
            int colon = text.lastIndexOf(':');
            if (colon >= 0 && text.indexOf(':') == colon) {
                host = text.substring(0, colon);
                Integer parsed = port(text.substring(colon + 1));
                if (parsed == null) {
                    return INVALID;
                }
                port = parsed;
            }
        }
        if (host.isEmpty()) {
            return INVALID;
        }
        try {
            return new ServerAddress(IDN.toASCII(host).toLowerCase(Locale.ROOT), port);
        } catch (IllegalArgumentException e) {
            return INVALID;
        }
    }

    private static Integer port(String text) {
        try {
            int port = Integer.parseInt(text);
            // Rejects port 0. Minecraft parses with Guava's HostAndPort, which accepts 0 through
            // 65535.
            return port > 0 && port <= 65535 ? port : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the text is an address that parseString accepts. */
    public static boolean isValidAddress(String input) {
        ServerAddress address = parseString(input);
        if (address == INVALID) {
            return false;
        }
        // Stricter than Minecraft, which accepts any non-empty host that IDN.toASCII converts.
        return address.host.matches("[a-z0-9._\\-:]+");
    }

    @Override
    public String toString() {
        return port == DEFAULT_PORT ? host : host + ":" + port;
    }
}
