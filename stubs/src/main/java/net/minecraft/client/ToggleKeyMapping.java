// Stand-in for Minecraft's ToggleKeyMapping: only what PrideRix uses; plain bodies.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.BooleanSupplier;

/** A mapping that, while its toggle option is on, flips on each press instead of following the key. */
public class ToggleKeyMapping extends KeyMapping {
    private final BooleanSupplier needsToggle;

    public ToggleKeyMapping(String name, int keyCode, Category category, BooleanSupplier needsToggle) {
        super(name, InputConstants.Type.KEYBOARD, keyCode, category);
        this.needsToggle = needsToggle;
    }

    @Override
    public void setDown(boolean down) {
        if (needsToggle.getAsBoolean()) {
            if (down) {
                super.setDown(!isDown());
            }
        } else {
            super.setDown(down);
        }
    }
}
