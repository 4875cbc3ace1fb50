/*
 * Draws a prompt card above the hotbar for the knock that WorldShare currently reports. The card
 * shows the knocker's name, the bound allow and deny keys, and how many other knocks are waiting.
 * It fades in and carries a bar that empties over two minutes. visible checks the same conditions
 * as render and also requires the HUD not to be hidden.
 */
package dev.priderix.share;

import dev.priderix.PrideRix;
import dev.priderix.ui.Ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Die Anklopf-Meldung über der Hotbar: wer beitreten möchte, die Tasten zum
 * Erlauben und Ablehnen, und ein schmaler Streifen am unteren Rand, der in
 * zwei Minuten leerläuft.
 */
public final class KnockPrompt {
    private static final int HEIGHT = 36;

    private KnockPrompt() {}

    public static void render(GuiGraphicsExtractor g) {
        Minecraft mc = Minecraft.getInstance();
        // Nur im Spiel und ohne offenen Screen.
        if (mc.player == null || mc.gui.screen() != null) return;
        WorldShare.Knock knock = WorldShare.currentKnock();
        if (knock == null) return;
        List<WorldShare.Knock> all = WorldShare.knocks();

        String title = knock.name() + " möchte beitreten";
        String keys = "[" + PrideRix.knockAllowKey.getTranslatedKeyMessage().getString() + "] Erlauben   [" + PrideRix.knockDenyKey.getTranslatedKeyMessage().getString() + "] Ablehnen";
        // Counts only the knocks beyond the one shown, so three pending knocks give "+2 weitere"
        // and a single knock gives nothing.
        String more = all.size() > 1 ? "  ·  +" + (all.size() - 1) + " weitere" : "";
        int textW = Math.max(Ui.width(title, Ui.Font.LABEL), Ui.width(keys + more, Ui.Font.SMALL));
        // Adds 34 for the icon column and 12 for right padding, then clamps between 180 and 20
        // less than the screen width, but never below 180. For example, a text width of 150 gives
        // 196.
        int w = Math.clamp(34 + textW + 12, 180, Math.max(180, g.guiWidth() - 20));
        int x = (g.guiWidth() - w) / 2;
        // über der Hotbar und der HUD-Schnellleiste
        int y = g.guiHeight() - 59 - 18 - HEIGHT;

        long age = System.currentTimeMillis() - knock.at();
        // Fades in over 200 ms: at an age of 100 ms, in is 0.5, so alpha is 0.7.
        float in = Math.clamp(age / 200.0f, 0f, 1f);
        float alpha = 0.4f + 0.6f * in;

        Ui.shadow(g, x, y, w, HEIGHT, 0.45f * alpha);
        Ui.rect(g, x, y, w, HEIGHT, 9.0f, Ui.withAlpha(0xF2121826, alpha));
        Ui.outline(g, x, y, w, HEIGHT, 9.0f, Ui.withAlpha(0x993B82F6, alpha));

        Ui.rect(g, x + 7, y + 7, 22, 22, 6, Ui.withAlpha(0x2B3B82F6, alpha));
        Ui.icon(g, "user-plus", x + 12, y + 12, 12, Ui.withAlpha(0xFF93C5FD, alpha));

        // Both lines are cut to w - 46 so the text stays inside the card after its 36 px left
        // offset.
        Ui.text(g, Ui.ellipsize(title, w - 46, Ui.Font.LABEL), x + 36, y + 8, Ui.withAlpha(0xFFEEF2F8, alpha), Ui.Font.LABEL);
        Ui.text(g, Ui.ellipsize(keys + more, w - 46, Ui.Font.SMALL), x + 36, y + 21, Ui.withAlpha(0xFF9BA6B8, alpha), Ui.Font.SMALL);

        // Restzeit des zweiminütigen Fensters ab dem Anklopfen.
        float remaining = Math.clamp(1f - (float) age / 120000.0f, 0f, 1f);
        // At an age of 60 s, remaining is 0.5 and the bar spans half of w - 18.
        Ui.rect(g, x + 9, y + HEIGHT - 2.5f, (w - 18) * remaining, 1f, 0.5f, Ui.withAlpha(0x993B82F6, alpha));
    }

    public static boolean visible(Minecraft mc) {
        return mc.player != null && mc.gui.screen() == null && !mc.gui.hud.isHidden() && WorldShare.currentKnock() != null;
    }
}
