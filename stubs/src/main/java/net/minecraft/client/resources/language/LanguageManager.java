// Stand-in for Minecraft's LanguageManager: only what PrideRix uses; plain bodies.
package net.minecraft.client.resources.language;

/** The language choice. Only en_us has translations here. */
public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }
}
