// Stand-in for Minecraft's CharacterEvent: only what PrideRix uses; plain bodies.
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }

    /** Printable characters except the section sign, which starts a formatting code. */
    public boolean isAllowedChatCharacter() {
        return codepoint >= 32 && codepoint != 127 && codepoint != '\u00a7';
    }
}
