// Stand-in helper (no Minecraft class): the shared body of the plain vanilla screen stand-ins.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** A plain screen with only a Done button. Done/Escape goes back to the last screen. */
public abstract class DoneBackScreen extends Screen {
    protected final Screen lastScreen;

    protected DoneBackScreen(Component title, Screen lastScreen) {
        super(title);
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
