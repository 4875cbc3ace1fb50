// Stand-in for Minecraft's ManageServerScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Add/edit a server: name and address fields; Done writes them into the server data and calls back with true. */
public class ManageServerScreen extends Screen {
    private final Screen lastScreen;
    private final BooleanConsumer callback;
    private final ServerData serverData;
    private EditBox nameEdit;
    private EditBox ipEdit;

    public ManageServerScreen(Screen lastScreen, Component title, BooleanConsumer callback, ServerData serverData) {
        super(title);
        this.lastScreen = lastScreen;
        this.callback = callback;
        this.serverData = serverData;
    }

    @Override
    protected void init() {
        nameEdit = addRenderableWidget(new EditBox(font, width / 2 - 100, 66, 200, 20,
                Component.translatable("addServer.enterName")));
        nameEdit.setValue(serverData.name == null ? "" : serverData.name);
        ipEdit = addRenderableWidget(new EditBox(font, width / 2 - 100, 106, 200, 20,
                Component.translatable("addServer.enterIp")));
        ipEdit.setMaxLength(128);
        ipEdit.setValue(serverData.ip == null ? "" : serverData.ip);
        setInitialFocus(nameEdit);
        // Done is always enabled here; Minecraft's screen enables it only while the address is
        // valid, and also has a server resource pack option.
        addRenderableWidget(Button.builder(Component.translatable("addServer.add"), b -> {
            serverData.name = nameEdit.getValue();
            serverData.ip = ipEdit.getValue();
            callback.accept(true);
        }).bounds(width / 2 - 100, height / 4 + 96 + 18, 200, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> callback.accept(false))
                .bounds(width / 2 - 100, height / 4 + 120 + 18, 200, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
