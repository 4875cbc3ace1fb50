// Stand-in for Minecraft's GuiMessage: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** One chat message as the chat window keeps it. */
public record GuiMessage(int addedTime, Component content, GuiMessageSource source, GuiMessageTag tag) {
    /** One wrapped line of a message, pointing back at its message. */
    public record Line(GuiMessage parent, FormattedCharSequence content, boolean endOfEntry) {
        public int addedTime() {
            return parent.addedTime();
        }
    }
}
