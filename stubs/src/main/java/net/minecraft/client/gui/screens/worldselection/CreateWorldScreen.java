// Stand-in for Minecraft's CreateWorldScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** "Create New World". Cancel/Escape runs onClose (world creation itself is not stood in). */
public class CreateWorldScreen extends Screen {
    private final Runnable onClose;

    private CreateWorldScreen(Runnable onClose) {
        super(Component.translatable("selectWorld.create"));
        this.onClose = onClose;
    }

    /** Opens a fresh create-world screen; onClose runs when it is left without creating. */
    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        // Opens at once here; the real method first loads the data packs for the new world.
        minecraft.gui.setScreen(new CreateWorldScreen(onClose));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    @Override
    public void onClose() {
        onClose.run();
    }
}
