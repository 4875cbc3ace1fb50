// Stand-in for Minecraft's ConfirmLinkScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.Blaze3D;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** "Open this link?" */
public class ConfirmLinkScreen extends ConfirmScreen {
    private final URI uri;

    public ConfirmLinkScreen(BooleanConsumer callback, URI uri) {
        // Only the open and cancel buttons here; Minecraft's link screen also offers to copy the
        // link.
        super(callback, Component.translatable("chat.link.confirmTrusted"), Component.literal(uri.toString()),
                Component.translatable("chat.link.open"), CommonComponents.GUI_CANCEL);
        this.uri = uri;
    }

    /** Asks; yes opens uri in the browser. Either way lastScreen comes back. */
    public static void confirmLinkNow(Screen lastScreen, URI uri) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(new ConfirmLinkScreen(open -> {
            if (open) Blaze3D.openUri(uri);
            minecraft.gui.setScreen(lastScreen);
        }, uri));
    }
}
