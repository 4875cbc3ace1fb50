// Stand-in for Minecraft's ConnectScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * "Connecting to the server..." The connection is made on the screen's first tick, through
 * Minecraft.joinServer (as the game loop's "join server"); a failure shows a DisconnectedScreen.
 * Declares extractRenderState (patched by the mod).
 */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private final ServerAddress address;
    private final ServerData server;
    private Component status = Component.translatable("connect.connecting");
    private boolean started;

    public ConnectScreen(Screen parent, ServerAddress address, ServerData server) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.address = address;
        this.server = server;
    }

    /** Opens a ConnectScreen for the server (transferState: a server transfer, or null). */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server,
                                       boolean quickPlay, Object transferState) {
        // quickPlay and transferState are ignored here, and the join only happens on the screen's
        // first tick; Minecraft's startConnecting starts the connection itself in the background.
        minecraft.gui.setScreen(new ConnectScreen(parent, address, server));
    }

    public ServerAddress address() {
        return address;
    }

    public ServerData server() {
        return server;
    }

    @Override
    public void tick() {
        if (started) {
            return;
        }
        started = true;
        Component failure = minecraft.joinServer(server != null ? server
                : new ServerData(address.toString(), address.toString(), ServerData.Type.OTHER));
        if (failure != null) {
            minecraft.gui.setScreen(new DisconnectedScreen(parent, Component.translatable("connect.failed"), failure));
        }
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> minecraft.gui.setScreen(parent))
                .bounds(width / 2 - 100, height / 4 + 132, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.text(font, status, width / 2 - font.width(status) / 2, height / 2 - 50, 0xFFAAAAAA, true);
        // Where to.
        graphics.text(font, Component.literal(address.toString()), width / 2 - font.width(address.toString()) / 2, height / 2 - 38, 0xFFAAAAAA, true);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
