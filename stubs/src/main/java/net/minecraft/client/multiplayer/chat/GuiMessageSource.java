// Stand-in for Minecraft's GuiMessageSource: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer.chat;

/** Where a chat line came from. */
public enum GuiMessageSource {
    /** Chat from a player. */
    PLAYER,
    /** A message from the server. */
    SYSTEM_SERVER,
    /** A message the client made itself. */
    SYSTEM_CLIENT
}
