// Stand-in for Minecraft's ServerData: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;

/** A server entry: name and address, and what the last ping told. */
public class ServerData {
    public String name;
    public String ip;
    public Component status = Component.empty();
    public Component motd = Component.empty();
    public ServerStatus.Players players;
    public long ping;
    public int protocol = SharedConstants.getProtocolVersion();
    public Component version = Component.literal(SharedConstants.VERSION_NAME);
    public List<Component> playerList = List.of();
    private final Type type;
    private State state = State.INITIAL;
    private byte[] iconBytes;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public Type type() {
        return type;
    }

    public boolean isLan() {
        return type == Type.LAN;
    }

    public boolean isRealm() {
        return type == Type.REALM;
    }

    public State state() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /** The server icon as PNG bytes, or null. */
    public byte[] getIconBytes() {
        return iconBytes;
    }

    public void setIconBytes(byte[] iconBytes) {
        this.iconBytes = iconBytes;
    }

    /** Takes name, address and icon of another entry. */
    public void copyNameIconFrom(ServerData other) {
        this.ip = other.ip;
        this.name = other.name;
        this.iconBytes = other.iconBytes;
    }

    /** Takes everything that is saved of another entry. */
    public void copyFrom(ServerData other) {
        // Copies only name, address and icon here. Minecraft's copyFrom also copies the resource
        // pack setting and the type.
        copyNameIconFrom(other);
    }

    @Override
    public String toString() {
        return "ServerData[" + name + ", " + ip + "]";
    }

    public enum State {
        INITIAL,
        PINGING,
        UNREACHABLE,
        INCOMPATIBLE,
        SUCCESSFUL
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
