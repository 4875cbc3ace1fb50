/*
 * Shows a radial menu of actions for one nearby player, chosen by UUID, and runs the selected
 * action. refresh() looks the player up in the client level, then builds a NearbyPlayers snapshot
 * and a PlayerMenu action list; tick() repeats this every 10 ticks and closes the screen once the
 * player can no longer be found. Each frame, extractRenderState draws the central plaque, places
 * one moon per action on a ring, and sets hovered from the pointer. Clicks and keys go through
 * activate(), which plays a sound and runs the action, either closing the screen first or
 * refreshing it afterwards.
 */
package dev.priderix.screen;

import dev.priderix.PrideRix;
import dev.priderix.cosmetic.CosmeticCatalog;
import dev.priderix.player.NearbyPlayers;
import dev.priderix.player.PlayerMenu;
import dev.priderix.social.Badge;
import dev.priderix.social.Social;
import dev.priderix.ui.Draw;
import dev.priderix.ui.Ui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;

/**
 * Radiales Spielermenü: die erreichbaren Aktionen sitzen wie Planeten-Monde
 * im Kreis um den Kopf des Spielers. Maus hinfahren und klicken – oder
 * Zifferntasten nutzen.
 */
public class PlayerMenuScreen extends Screen {
    /**
     * Half the edge length of an action moon at rest; hovering grows it by up to 1.5 px.
     */
    private static final float ITEM_R = 17.0f;
    /**
     * Half extents of the central plaque, so the plaque is 96 by 74 px around the screen centre.
     */
    private static final float CENTER_W = 48.0f;
    private static final float CENTER_H = 37.0f;
    private static final float CENTER_R = 37.0f;

    private final UUID target;
    private final long openedAt = System.nanoTime();

    private NearbyPlayers.Snapshot snapshot;
    private AbstractClientPlayer player;
    /**
     * Starts empty, so itemAt and the draw loop do nothing until refresh() finds the player.
     */
    private List<PlayerMenu.Action> actions = List.of();
    /**
     * Per-action hover blend from 0 to 1, indexed like actions. It is only ever padded and never
     * shrunk, so it can hold more entries than actions.
     */
    private final List<Float> hover = new ArrayList<>();
    private int hovered = -1;
    private int ticks;

    public PlayerMenuScreen(UUID target) {
        super(Component.literal("Spielermenü"));
        this.target = target;
    }

    @Override
    protected void init() {
        refresh();
    }

    private void refresh() {
        // Finding no level or no matching player leaves found null, and the else branch then
        // clears snapshot so the next tick closes the screen.
        Player found = minecraft.level == null ? null : minecraft.level.getPlayerByUUID(target);
        if (found instanceof AbstractClientPlayer abstractClientPlayer
                && minecraft.player != null) {
            player = abstractClientPlayer;
            snapshot = NearbyPlayers.of(minecraft, abstractClientPlayer);
            actions = PlayerMenu.actions(minecraft, snapshot);
            while (hover.size() < actions.size()) hover.add(0.0f);
        } else {
            snapshot = null;
            player = null;
        }
    }

    @Override
    public void tick() {
        // Re-reads the player and actions every 10 ticks, so distance and enabled states can lag
        // by up to half a second.
        if (++ticks % 10 == 0) refresh();
        if (snapshot == null) onClose();   // Spieler ist weg
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // --- Radial-Metriken ---

    private float ringRadius() {
        // The ring radius is 30 % of the shorter screen side, clamped to 72–104 px; a height of
        // 480 gives 144, which is clamped to 104.
        return Math.clamp(Math.min(width, height) * 0.30f, 72.0f, 104.0f);
    }

    private float[] itemCenter(int index) {
        // Each action gets an equal slice starting at the top (−90°); with 4 actions they sit at
        // top, right, bottom and left, in list order. max(1, …) avoids dividing by zero for an
        // empty list.
        int count = Math.max(1, actions.size());
        double angle = Math.toRadians(-90.0 + index * 360.0 / count);
        // Scaling by appear() makes the moons fly out from the centre while the screen opens.
        float r = ringRadius() * appear();
        return new float[]{
            width / 2.0f + (float) Math.cos(angle) * r,
            height / 2.0f + (float) Math.sin(angle) * r
        };
    }

    /** 0→1 weicher Aufgang. */
    private float appear() {
        // t reaches 1 after 150 ms, because elapsed nanoseconds are divided by 150 000 000.
        float t = (System.nanoTime() - openedAt) / 150_000_000f;
        return Draw.easeOut(t);
    }

    private int itemAt(double mouseX, double mouseY) {
        if (actions.isEmpty()) return -1;
        double dx = mouseX - width / 2.0;
        double dy = mouseY - height / 2.0;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Only the annulus counts as a hit: at least 33 px from centre, and at most ringRadius +
        // 17 + 46 px, for example 167 px with a 104 px ring.
        if (distance < 33.0 || distance > ringRadius() + ITEM_R + 46.0f) return -1;
        // Adding 90° makes straight up read as 0°, matching itemCenter. With 4 actions, pointing
        // right gives atan2 = 0°, so 90°, so index 1. Pointing top-left gives −45°, which rounds
        // to 0, so index 0. floorMod folds negative and wrapped values back into range.
        double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90.0;
        double step = 360.0 / actions.size();
        int index = (int) Math.round(angle / step);
        return Math.floorMod(index, actions.size());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float deltaTicks) {
        g.fill(0, 0, width, height, Ui.withAlpha(0x66060a13, appear()));
    }

    @Override
    public void extractRenderState(
            GuiGraphicsExtractor g, int mouseX, int mouseY, float deltaTicks) {
        super.extractRenderState(g, mouseX, mouseY, deltaTicks);
        if (snapshot == null || player == null) return;
        float t = appear();
        int cx = width / 2;
        int cy = height / 2;
        // hovered is recomputed every frame here, and later drives the highlight and the footer
        // hint. Clicks call itemAt themselves instead of reading this field.
        hovered = itemAt(mouseX, mouseY);

        // --- zentrale Kopf-Plakette ---
        Ui.shadow(g, cx - CENTER_W, cy - CENTER_H, CENTER_W * 2, CENTER_H * 2, 0.55f * t);
        Ui.rect(g, cx - CENTER_W, cy - CENTER_H, CENTER_W * 2, CENTER_H * 2, 12,
                Ui.withAlpha(0xf20f1420, t));
        Ui.outline(g, cx - CENTER_W, cy - CENTER_H, CENTER_W * 2, CENTER_H * 2, 12,
                Ui.withAlpha(0x2affffff, t));
        PlayerFaceExtractor.extractRenderState(g, player.getSkin(), cx - 9, cy - 28, 18);
        String name = snapshot.name();
        Badge.Role role = Social.roleOf(target);
        String nameShown = Ui.ellipsize(name, (int) (CENTER_W * 2 - 12), Ui.Font.LABEL);
        Ui.textCentered(g, nameShown, cx, cy - 4, Ui.withAlpha(0xffeef2f8, t), Ui.Font.LABEL);
        // A null role makes the subline read "Kein PrideRix" in grey.
        String sub = role != null ? role.label()
                : "Kein PrideRix";
        Ui.textCentered(g, Ui.ellipsize(sub, (int) (CENTER_W * 2 - 12), Ui.Font.SMALL),
                cx, cy + 8, Ui.withAlpha(role != null ? 0xff93c5fd : 0xff667186, t), Ui.Font.SMALL);
        Ui.textCentered(g, Math.round(snapshot.distance()) + " m", cx, cy + 20,
                Ui.withAlpha(0xff667186, t), Ui.Font.SMALL);

        // --- Aktions-Monde ---
        for (int i = 0; i < actions.size(); i++) {
            PlayerMenu.Action action = actions.get(i);
            // This float named target shadows the UUID field for the rest of the loop body.
            // Disabled actions never ease towards the hover state.
            float target = i == hovered && action.enabled() ? 1.0f : 0.0f;
            float h = hover.get(i);
            // Each frame closes 35 % of the remaining gap, 0 → 0.35 → 0.58 and so on, so the speed
            // of the easing depends on the frame rate.
            h += (target - h) * 0.35f;
            hover.set(i, h);
            float[] c = itemCenter(i);
            float r = ITEM_R + h * 1.5f;

            Ui.shadow(g, c[0] - r, c[1] - r, r * 2, r * 2, 0.45f * t);
            int fill = !action.enabled() ? 0xd9141a26
                    : Ui.lerp(0xf21a2233, 0xff3b82f6, h);
            Ui.rect(g, c[0] - r, c[1] - r, r * 2, r * 2, 10, Ui.withAlpha(fill, t));
            Ui.outline(g, c[0] - r, c[1] - r, r * 2, r * 2, 10,
                    Ui.withAlpha(action.enabled() ? 0x2affffff : 0x16ffffff, t));
            if (i == hovered && action.enabled()) {
                Ui.focusRing(g, c[0] - r, c[1] - r, r * 2, r * 2, 10, t);
            }

            int iconColor = !action.enabled() ? 0xff667186
                    : Ui.lerp(0xff93c5fd, 0xffffffff, h);
            Ui.icon(g, action.icon(), c[0] - 7, c[1] - 7, 14, Ui.withAlpha(iconColor, t));

            // Hotkey-Badge für 1–9
            if (i < 9) {
                Ui.text(g, Integer.toString(i + 1), Math.round(c[0] + r - 8f),
                        Math.round(c[1] - r + 3f), Ui.withAlpha(0xff667186, t), Ui.Font.SMALL);
            }

            // Beschriftung, radial außen platziert
            String label = action.label();
            int lw = Ui.width(label, Ui.Font.SMALL) + 10;
            double angle = Math.atan2(c[1] - cy, c[0] - cx);
            // The label is pushed outward along the moon's radial direction: a moon on the right
            // gets its label's left edge r + 6 px beyond its centre, while a moon at the top gets
            // a centred label r + 16 px above.
            float lx = c[0] + (float) Math.cos(angle) * (r + 6f + lw / 2f) - lw / 2f;
            float ly = c[1] + (float) Math.sin(angle) * (r + 10f) - 6f;
            // Horizontal clamping keeps labels on screen, but vertical position is not clamped.
            lx = Math.clamp(lx, 4f, width - lw - 4);
            Ui.rect(g, lx, ly, lw, 13, 6.5f,
                    Ui.withAlpha(i == hovered ? 0xf23b82f6 : 0xe60f1420, t));
            Ui.text(g, label, Math.round(lx + 5f), Math.round(ly + 3f),
                    Ui.withAlpha(action.enabled() ? 0xffeef2f8 : 0xff667186, t), Ui.Font.SMALL);
        }

        // --- Trägt-Zeile (Cosmetics) und Fußhinweis ---
        String worn = worn();
        // The footer sits 22 px below the lowest moon unless that would leave less than 20 px, or
        // 34 px with a worn line, above the screen bottom. For example, cy 240 with ring 104 gives
        // 383, well within 480 − 20.
        int bottom = Math.min(Math.round(cy + ringRadius() + ITEM_R + 22), height
                - (worn != null ? 34 : 20));
        // An action's own hint replaces the default only while that action is under the pointer.
        String hint = hovered >= 0 && actions.get(hovered).hint() != null
                ? actions.get(hovered).hint() : "Klick oder 1–9 wählt · Esc schließt";
        int hw = Ui.width(hint, Ui.Font.BODY) + 16;
        Ui.rect(g, cx - hw / 2f, bottom, hw, 16, 8f, Ui.withAlpha(0xe60f1420, t));
        Ui.textCentered(g, hint, cx, bottom + 4, Ui.withAlpha(0xff9ba6b8, t), Ui.Font.BODY);
        if (worn != null) {
            Ui.textCentered(g, Ui.ellipsize(worn, width - 40, Ui.Font.SMALL), cx, bottom + 22,
                    Ui.withAlpha(0xff667186, t), Ui.Font.SMALL);
        }
    }

    private String worn() {
        java.util.List<String> names = new ArrayList<>();
        // Slots are read in this fixed order. An id missing from the catalog is shown raw, and the
        // method returns null when every slot is empty, which suppresses the extra line.
        for (String slot : List.of("head", "back", "aura", "companion")) {
            String id = Social.cosmeticOf(target, slot);
            if (id == null) continue;
            CosmeticCatalog.Item item = CosmeticCatalog.item(id);
            names.add(item != null ? item.name() : id);
        }
        return names.isEmpty() ? null : "Trägt: " + String.join(" · ", names);
    }

    private void activate(int index) {
        // Covers the −1 returned by itemAt for a miss and any key beyond the action count.
        if (index < 0 || index >= actions.size()) return;
        PlayerMenu.Action action = actions.get(index);
        if (!action.enabled()) return;
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        // keepOpen is read before onClose runs. Non-keeping actions close the screen before they
        // run, while keeping actions run first and then refresh so the ring reflects their effect.
        boolean keep = action.keepOpen();
        if (!keep) onClose();
        action.run().run();
        if (keep) refresh();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 1) {         // linke Maustaste wählt die Aktion unter dem Zeiger
            activate(itemAt(event.x(), event.y()));
            return true;
        }
        // Every click is consumed, so nothing underneath the screen receives it.
        onClose();                         // andere Maustasten schließen
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Key codes 30 to 38 map to action indexes 0 to 8, for example 30 selects the first
        // action.
        if (key >= 30 && key <= 38) {
            activate(key - 30);
            return true;
        }
        // The menu key toggles the menu closed. Other keys fall through to the base screen
        // handling.
        if (PrideRix.playerMenuKey.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Clears the screen only while this menu is still showing, so a late call from tick()
        // cannot dismiss a screen an action opened.
        if (minecraft.gui.screen() == this) minecraft.gui.setScreen(null);
    }

    public java.util.List<String> actionLabels() {
        return actions.stream().map(PlayerMenu.Action::label).toList();
    }

    /** Ids der Aktionen in Ringreihenfolge. */
    public java.util.List<String> actionIds() {
        return actions.stream().map(PlayerMenu.Action::id).toList();
    }

    /** Bildschirm-Zentrum eines Aktions-Mondes. */
    public int[] actionCenter(int index) {
        // Uses the animated radius, so during the first 150 ms the returned point lies closer to
        // the centre than its final place.
        float[] c = itemCenter(index);
        return new int[]{Math.round(c[0]), Math.round(c[1])};
    }

    public UUID target() {
        return target;
    }
}
