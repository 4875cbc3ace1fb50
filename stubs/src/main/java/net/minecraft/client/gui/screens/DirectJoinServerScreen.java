// Stand-in for Minecraft's DirectJoinServerScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** "Direct Connection": an address field; Join writes it into the server data and calls back with true. */
public class DirectJoinServerScreen extends Screen {
    private final Screen lastScreen;
    private final BooleanConsumer callback;
    private final ServerData serverData;
    private EditBox ipEdit;

    public DirectJoinServerScreen(Screen lastScreen, BooleanConsumer callback, ServerData serverData) {
        super(Component.translatable("selectServer.direct"));
        this.lastScreen = lastScreen;
        this.callback = callback;
        this.serverData = serverData;
    }

    @Override
    protected void init() {
        ipEdit = addRenderableWidget(new EditBox(font, width / 2 - 100, 116, 200, 20,
                Component.translatable("addServer.enterIp")));
        ipEdit.setMaxLength(128);
        ipEdit.setValue(serverData.ip == null ? "" : serverData.ip);
        setInitialFocus(ipEdit);
        // Join is always enabled here; Minecraft's screen enables it only while the field holds a
        // valid server address.
        addRenderableWidget(Button.builder(Component.translatable("selectServer.select"), b -> {
            serverData.ip = ipEdit.getValue();
            callback.accept(true);
        }).bounds(width / 2 - 100, height / 4 + 96 + 12, 200, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> callback.accept(false))
                .bounds(width / 2 - 100, height / 4 + 120 + 12, 200, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
