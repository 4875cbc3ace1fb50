/*
 * Draws a small non-modal card above the hotbar for the current party prompt. The prompt is either
 * a followed leader's whereabouts or a party invite. render takes the title, key labels, timestamp
 * and icon from whichever prompt is set, then builds the key hint from the knock allow and deny
 * bindings. When KnockPrompt.visible reports the knock card, this card moves up and is dimmed.
 * visible repeats render's guards and also requires the HUD to be shown.
 */
package dev.priderix.social;

import dev.priderix.PrideRix;
import dev.priderix.share.KnockPrompt;
import dev.priderix.ui.Ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Der kleine, nicht modale Hinweis zu Party-Einladungen und gefolgten Spielern. Er sitzt über der Knock-Anzeige,
 *  damit beide sichtbar bleiben. */
public final class PartyPrompt {
    private static final int HEIGHT = 36;

    private PartyPrompt() {}

    public static void render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.screen() != null) return;
        Party.Prompt prompt = Party.prompt();
        if (prompt == null) return;
        String title;
        String allow;
        String deny;
        long at;
        String icon;
        if (prompt.follow() != null) {
            Party.Follow follow = prompt.follow();
            title = follow.leaderName() + (follow.target().world() ? " ist in der " + follow.target().shown() : " ist auf " + follow.target().title());
            allow = "Beitreten";
            deny = "Ausblenden";
            at = follow.at();
            icon = "play";
        } else {
            Party.Invite invite = prompt.invite();
            title = invite.fromName() + " lädt dich in die Party ein";
            allow = "Annehmen";
            deny = "Ablehnen";
            // A missing or non-positive invite time falls back to now, so age is zero on every
            // frame. A future time is capped at now, which stops age from going negative.
            at = invite.at() > 0L ? Math.min(invite.at(), System.currentTimeMillis()) : System.currentTimeMillis();
            icon = "friends";
        }
        String keys = "[" + PrideRix.knockAllowKey.getTranslatedKeyMessage().getString() + "] " + allow + "   [" + PrideRix.knockDenyKey.getTranslatedKeyMessage().getString() + "] " + deny;
        boolean knock = KnockPrompt.visible(mc);
        if (knock) keys = "Nach dem Anklopfen: " + keys;
        int textW = Math.max(Ui.width(title, Ui.Font.LABEL), Ui.width(keys, Ui.Font.SMALL));
        // The Math.max keeps the upper bound at least 180, so Math.clamp never gets min above max.
        // With text 200 wide, the card is 246, inside 180 to guiWidth-20.
        int w = Math.clamp(34 + textW + 12, 180, Math.max(180, g.guiWidth() - 20));
        int x = (g.guiWidth() - w) / 2;
        // The card is lifted 42 more pixels while the knock card is shown, so the two don't
        // overlap.
        int y = g.guiHeight() - 59 - 18 - HEIGHT - (knock ? 42 : 0);
        long age = Math.max(0L, System.currentTimeMillis() - at);
        // The card fades in over 200 ms, with alpha going from 0.4 to 1.0. At age 100 ms, in is
        // 0.5 and alpha is 0.7.
        float in = Math.clamp(age / 200.0F, 0.0F, 1.0F);
        float alpha = (0.4F + 0.6F * in) * (knock ? 0.75F : 1.0F);
        Ui.shadow(g, x, y, w, HEIGHT, 0.45F * alpha);
        Ui.rect(g, x, y, w, HEIGHT, 9.0F, Ui.withAlpha(0xF2121826, alpha));
        Ui.outline(g, x, y, w, HEIGHT, 9.0F, Ui.withAlpha(0x993B82F6, alpha));
        Ui.rect(g, x + 7, y + 7, 22, 22, 6.0F, Ui.withAlpha(0x2B3B82F6, alpha));
        Ui.icon(g, icon, x + 12, y + 12, 12.0F, Ui.withAlpha(0xFF93C5FD, alpha));
        Ui.text(g, Ui.ellipsize(title, w - 46, Ui.Font.LABEL), x + 36, y + 8, Ui.withAlpha(0xFFEEF2F8, alpha), Ui.Font.LABEL);
        Ui.text(g, Ui.ellipsize(keys, w - 46, Ui.Font.SMALL), x + 36, y + 21, Ui.withAlpha(0xFF9BA6B8, alpha), Ui.Font.SMALL);
        // The bottom bar shrinks over 30 s. At age 15000 ms it is half of w-18.
        float remaining = Math.clamp(1.0F - age / 30000.0F, 0.0F, 1.0F);
        Ui.rect(g, x + 9, y + HEIGHT - 2.5F, (w - 18) * remaining, 1.0F, 0.5F, Ui.withAlpha(0x993B82F6, alpha));
    }

    /** True wenn ein Hinweis angezeigt wird. */
    public static boolean visible(Minecraft mc) {
        return mc.player != null && mc.gui.screen() == null && !mc.gui.hud.isHidden() && Party.prompt() != null;
    }
}
