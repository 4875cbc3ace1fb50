// Stand-in for the Heldix Loader's HudEvents: drawing on top of the HUD.
package dev.priderix.loader.api.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class HudEvents {
    /** Every frame while the HUD is drawn, after the vanilla HUD. */
    public static final Event<Render> RENDER = new Event<>(list -> (g, delta) -> {
        for (Render l : list) l.onRender(g, delta);
    });

    private HudEvents() {
    }

    @FunctionalInterface
    public interface Render {
        void onRender(GuiGraphicsExtractor graphics, DeltaTracker delta);
    }
}
