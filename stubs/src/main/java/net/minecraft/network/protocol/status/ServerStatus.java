// Stand-in for Minecraft's ServerStatus: only what PrideRix uses; plain bodies.
package net.minecraft.network.protocol.status;

import java.util.Optional;

import net.minecraft.network.chat.Component;

/** What a server answers to a status ping. */
public record ServerStatus(Component description, Optional<Players> players, Optional<Version> version,
                           Optional<Favicon> favicon) {

    /** Player counts. */
    public record Players(int max, int online) {
    }

    /** Game version name and protocol number. */
    public record Version(String name, int protocol) {
    }

    /** The server icon as PNG bytes. */
    public record Favicon(byte[] iconBytes) {
    }
}
