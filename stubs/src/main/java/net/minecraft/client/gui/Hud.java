// Stand-in for Minecraft's Hud: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * The in-game overlay (Minecraft.gui.hud): crosshair, status effect icons, chat, F3 screen and tab
 * list. Whoever runs a frame calls {@link #extractRenderState}; the mod patches extractCrosshair
 * (first 6-argument blitSprite = the crosshair) and extractEffects (cancelled at head).
 */
public class Hud {
    private static final Identifier CROSSHAIR_SPRITE = Identifier.withDefaultNamespace("hud/crosshair");
    private static final Identifier EFFECT_BACKGROUND_SPRITE = Identifier.withDefaultNamespace("hud/effect_background");
    private static final Identifier EFFECT_BACKGROUND_AMBIENT_SPRITE =
            Identifier.withDefaultNamespace("hud/effect_background_ambient");

    private final Minecraft minecraft;
    private final ChatComponent chat;
    private final DebugScreenOverlay debugOverlay;
    private final PlayerTabOverlay tabList;
    private int tickCount;
    private boolean hidden;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
        this.debugOverlay = new DebugScreenOverlay(minecraft);
        this.tabList = new PlayerTabOverlay(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public PlayerTabOverlay getTabList() {
        return tabList;
    }

    /** True while the HUD is switched off (F1). */
    public boolean isHidden() {
        return hidden;
    }

    /** Client ticks since the HUD was created. */
    public int getGuiTicks() {
        return tickCount;
    }

    public void tick() {
        tickCount++;
    }

    /** The GUI sprite of a status effect: minecraft:mob_effect/<effect path>. */
    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return effect.unwrapKey()
                .map(key -> key.identifier().withPrefix("mob_effect/"))
                .orElse(Identifier.withDefaultNamespace("mob_effect/unknown"));
    }

    /** Draws one HUD frame. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (hidden) {
            return;
        }
        if (minecraft != null && minecraft.player != null) {
            extractCrosshair(graphics, deltaTracker);
            extractEffects(graphics, deltaTracker);
        }
        chat.extractRenderState(graphics, tickCount, minecraft != null && minecraft.gui.screen() instanceof ChatScreen);
        if (debugOverlay.showDebugScreen()) {
            debugOverlay.extractRenderState(graphics);
        }
        if (tabList.isVisible()) {
            tabList.extractRenderState(graphics, graphics.guiWidth(), null, null);
        }
    }

    protected void extractCrosshair(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // Drawn whenever a player exists; the game skips the crosshair, for example, outside
        // first-person view.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, CROSSHAIR_SPRITE, (graphics.guiWidth() - 15) / 2,
                (graphics.guiHeight() - 15) / 2, 15, 15);
    }

    protected void extractEffects(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        List<MobEffectInstance> effects = minecraft.player.getActiveEffects();
        int x = graphics.guiWidth();
        for (MobEffectInstance effect : effects) {
            if (!effect.showIcon()) {
                continue;
            }
            // Every shown effect goes into one row at y 1 here, while the game puts harmful
            // effects in a second row below the beneficial ones.
            x -= 25;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                    effect.isAmbient() ? EFFECT_BACKGROUND_AMBIENT_SPRITE : EFFECT_BACKGROUND_SPRITE, x, 1, 24, 24);
            // In the last 200 ticks this stub switches between half and full alpha every 10 ticks,
            // where the game fades the icon smoothly.
            int alpha = effect.endsWithin(200) && (effect.getDuration() / 10) % 2 == 0 ? 0x80 : 0xFF;
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, getMobEffectSprite(effect.getEffect()), x + 3, 4, 18,
                    18, alpha << 24 | 0xFFFFFF);
        }
    }
}
