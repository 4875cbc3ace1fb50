/*
 * Draws a centred pill whose width follows its label: a status dot, up to four overlapping faces
 * of online friends, and a text about who is online, prefixed by party state and replaced entirely
 * by open friend worlds. The label is rebuilt every frame from Social, Party and WorldInvites. A
 * press outside a world with open friend worlds opens the worlds page directly, otherwise it runs
 * the stored action.
 */
package dev.priderix.screen;

import dev.priderix.share.WorldInvites;
import dev.priderix.share.WorldService;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Freundesleiste: Online-Gesichter der Freunde mit Hinweisen auf Party, Einladungen und offene
 * Freundeswelten. Ist niemand online, wirbt die Leiste, Freunde einzuladen.
 */
public class FriendsStrip extends AbstractButton {

    private final Runnable action;
    private float hover;

    public FriendsStrip(int x, int y, int w, int h, Runnable action) {
        super(x, y, w, h, Component.literal("Freunde"));
        this.action = action;
    }

    /** Inhalt gibt es nur mit Dienst-Verbindung. */
    public static boolean hasContent() {
        // Content exists only while the social service is online.
        return Social.online();
    }

    @Override
    public void onPress(InputWithModifiers input) {
        // Außerhalb einer Welt führen offene Freundeswelten direkt auf die Welten-Seite.
        Minecraft mc = Minecraft.getInstance();
        // A null level means no world is loaded; the shortcut also needs the service online and at
        // least one open world.
        if (mc.level == null && Social.online() && !WorldInvites.open().isEmpty()) {
            Shell.open(mc, Shell.Page.HELDIX_WORLDS, mc.gui.screen());
            return;
        }
        action.run();
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Without a service connection the friend list counts as empty, so the label invites
        // friends.
        List<Social.Friend> friends = Social.online() ? Social.friends() : List.of();
        List<Social.Friend> online = friends.stream().filter(Social.Friend::online).toList();
        hover += ((isHoveredOrFocused() ? 1f : 0f) - hover) * 0.35f;

        int x = getX();
        int y = getY();
        int h = getHeight();
        // Base text by case: no friends, none online, exactly one online by name, else the count.
        String label = friends.isEmpty() ? "Noch keine Freunde  ·  Freunde einladen"
                : online.isEmpty() ? "Keine Freunde online  ·  Freunde einladen"
                : online.size() == 1 ? online.getFirst().shownName() + " ist online"
                : online.size() + " Freunde online";
        // Party oder die letzte Party-Einladung stehen vor dem Freundestext.
        Party.State party = Party.party();
        // A current party shows members and maximum, for example Party 2/4; without a party, the
        // last invite in the list is named.
        if (party != null) label = "Party " + party.members().size() + "/" + party.max() + "  ·  " + label;
        else if (!Party.invites().isEmpty())
            label = Party.invites().getLast().fromName() + " lädt dich in die Party ein  ·  " + label;
        // Offene Freundeswelten ersetzen den Text ganz.
        List<WorldService.FriendWorld> worlds =
                Social.online() ? WorldInvites.open() : List.of();
        // Open worlds replace the whole label, party prefix included.
        if (!worlds.isEmpty())
            label = worlds.size() == 1
                    ? "In Welt von " + worlds.getFirst().hostName() + "  ·  Beitreten"
                    : worlds.size() + " Welten von Freunden offen  ·  Beitreten";

        // At most four faces; each is 12 wide and offset 9 from the last, plus 6 of spacing: three
        // faces give 12 + 18 + 6 = 36.
        int faces = Math.min(4, online.size());
        int facesW = faces == 0 ? 0 : 12 + (faces - 1) * 9 + 6;
        // Width is 22 before the faces, the faces, the label and 18 for the chevron; the pill is
        // centred in the widget.
        int w = 22 + facesW + Ui.width(label, Ui.Font.SMALL) + 18;
        int bx = x + (getWidth() - w) / 2;
        // Radius h / 2 gives fully round ends; the fill blends toward the second value with hover.
        Ui.rect(g, bx, y, w, h, h / 2f, Ui.withAlpha(Ui.lerp(-1290857440, -652730317, hover), alpha));
        Ui.outline(g, bx, y, w, h, h / 2f, Ui.withAlpha(Ui.LINE_STRONG, alpha));
        // Status-Punkt links vor den Gesichtern.
        Ui.circle(g, bx + 11, y + h / 2f, 3f, Ui.withAlpha(online.isEmpty() ? Ui.FAINT : Ui.SUCCESS, alpha));
        // Faces start at bx + 20, after the dot centred at bx + 11.
        int fx = bx + 20;
        for (int i = 0; i < faces; i++) {
            Social.Friend f = online.get(i);
            FriendWidget.face(g, f.uuid(), f.name(), fx + i * 9, y + (h - 12) / 2, 12, alpha);
        }
        Ui.text(g, label, bx + 20 + facesW, y + (h - 8) / 2, Ui.withAlpha(Ui.TEXT, alpha), Ui.Font.SMALL);
        Ui.icon(g, "chevron-right", bx + w - 14, y + (h - 8) / 2f, 8, Ui.withAlpha(Ui.FAINT, alpha));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
