// Stand-in for Minecraft's ProgressScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** A screen showing a task's progress. */
public class ProgressScreen extends Screen {
    private final boolean clearScreenAfterStop;

    /**
     * Nothing here reports or draws progress; Minecraft's ProgressScreen is a ProgressListener
     * that shows the task's header, stage and percentage.
     */
    public ProgressScreen(boolean clearScreenAfterStop) {
        super(Component.empty());
        this.clearScreenAfterStop = clearScreenAfterStop;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
