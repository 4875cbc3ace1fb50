// Stand-in for Minecraft's AdvancementsScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** The advancement tree. Done/Escape goes back to the last screen. */
public class AdvancementsScreen extends Screen {
    private final ClientAdvancements advancements;
    private final Screen lastScreen;

    public AdvancementsScreen(ClientAdvancements advancements, Screen lastScreen) {
        super(Component.translatable("gui.advancements"));
        this.advancements = advancements;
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
