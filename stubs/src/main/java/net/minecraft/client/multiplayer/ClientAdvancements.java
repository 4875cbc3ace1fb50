// Stand-in for Minecraft's ClientAdvancements: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer;

/** The advancements the server told the client about. The stand-in has none. */
public class ClientAdvancements {
    private final ClientPacketListener connection;

    public ClientAdvancements(ClientPacketListener connection) {
        this.connection = connection;
    }
}
