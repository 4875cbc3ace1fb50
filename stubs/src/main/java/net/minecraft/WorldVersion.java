// Stand-in for Minecraft's WorldVersion: only what PrideRix uses; plain bodies.
package net.minecraft;

/** The game version: display name, id and network protocol. */
public record WorldVersion(String name, String id, int protocolVersion) {
}
