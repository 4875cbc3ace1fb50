// Stand-in for Minecraft's SoundEvents: only what PrideRix uses; plain bodies.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** The game's sounds that PrideRix plays. */
public final class SoundEvents {
    public static final SoundEvent UI_BUTTON_CLICK = register("ui.button.click");
    public static final SoundEvent UI_TOAST_IN = register("ui.toast.in");
    public static final SoundEvent UI_TOAST_OUT = register("ui.toast.out");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }
}
