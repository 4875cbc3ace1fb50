// Stand-in for Minecraft's LanguageManager: only what PrideRix uses; plain bodies.
package net.minecraft.client.resources.language;

import java.util.List;

/** The language choice. Only en_us has translations here. */
public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public List<String> getLanguages() {
        return List.of("en_us");
    }
}
