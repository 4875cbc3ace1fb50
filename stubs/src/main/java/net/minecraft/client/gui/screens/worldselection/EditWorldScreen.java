// Stand-in for Minecraft's EditWorldScreen: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.screens.worldselection;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelStorageSource;

/** "Edit World" for one world folder; the callback gets whether something was changed. */
public class EditWorldScreen extends Screen {
    private final LevelStorageSource.LevelStorageAccess access;
    private final BooleanConsumer callback;

    private EditWorldScreen(LevelStorageSource.LevelStorageAccess access, BooleanConsumer callback) {
        super(Component.translatable("selectWorld.edit.title"));
        this.access = access;
        this.callback = callback;
    }

    public static EditWorldScreen create(Minecraft minecraft, LevelStorageSource.LevelStorageAccess access,
                                         BooleanConsumer callback) {
        // Ignores minecraft and reads nothing, so it never fails; the real method reads the
        // world's summary and can throw IOException.
        return new EditWorldScreen(access, callback);
    }

    public LevelStorageSource.LevelStorageAccess access() {
        return access;
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, b -> onClose())
                .bounds(width / 2 - 100, height / 4 + 144, 200, 20).build());
    }

    @Override
    public void onClose() {
        callback.accept(false);
    }
}
