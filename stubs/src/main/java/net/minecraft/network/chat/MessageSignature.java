// Stand-in for Minecraft's MessageSignature: only what PrideRix uses; plain bodies.
package net.minecraft.network.chat;

/** Signature bytes of a player chat message (part of ChatComponent.addMessage's descriptor). */
public record MessageSignature(byte[] bytes) {
}
