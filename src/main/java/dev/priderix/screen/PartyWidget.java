/*
 * Draws the main-menu party block as a button and rebuilds its state on every frame:
 * `extractContents` derives `active` from `Party`, eases a hover value, picks title, detail and up
 * to four member faces, then stores the text as the button message. `onPress` checks `hasContent`
 * again before running the action.
 */
package dev.priderix.screen;

import dev.priderix.social.Party;
import dev.priderix.ui.Ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/** Der Party-Block im Hauptmenü: zeigt die aktuelle Party oder die neueste Einladung. Ohne Party und ohne Einladung
 *  wird nichts gezeichnet und der Knopf ist inaktiv. */
public class PartyWidget extends AbstractButton {
	private final Runnable action;
	/**
	 * Eased highlight between 0 and 1; each frame it moves 35% of the way to its target, so from 0
	 * with the pointer on it: 0.35, then 0.5775.
	 */
	private float hover;

	public PartyWidget(int x, int y, int width, int height, Runnable action) {
		super(x, y, width, height, Component.literal("Party"));
		this.action = action;
	}

	/**
	 * Decides both whether anything is drawn and whether a press runs the action.
	 */
	public static boolean hasContent() {
		return Party.active() || !Party.invites().isEmpty();
	}

	@Override
	public void onPress(InputWithModifiers input) { if (hasContent()) action.run(); }

	@Override
	protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		// Reset on every frame so the button turns inactive as soon as the party and all invites
		// are gone.
		active = hasContent();
		if (!active) return;
		Party.State party = Party.party();
		hover += ((isHoveredOrFocused() ? 1f : 0f) - hover) * 0.35f;

		int x = getX();
		int y = getY();
		int w = getWidth();
		int h = getHeight();
		Ui.rect(g, x, y, w, h, 8f, Ui.withAlpha(Ui.lerp(0x1A3B82F6, 0x333B82F6, hover), alpha));
		Ui.outline(g, x, y, w, h, 8f, Ui.withAlpha(0x993B82F6, alpha * (0.5f + 0.5f * hover)));

		// Symbolfeld links.
		int size = Math.min(18, h - 10);
		int fy = y + (h - size) / 2;
		Ui.rect(g, x + 6, fy, size, size, 5f, Ui.withAlpha(0x2B3B82F6, alpha));
		Ui.icon(g, "headphones", x + 6 + (size - 10) / 2f, fy + (size - 10) / 2f, 10f, Ui.withAlpha(0xFF93C5FD, alpha));

		int textX = x + 6 + size + 8;
		int detailColor = 0xFF9BA6B8;
		String title;
		String detail;
		// Bis zu vier Mitgliederköpfe rechts.
		int faces = 0;
		if (party != null) {
			faces = Math.min(4, party.members().size());
			title = "Party \u00b7 " + party.members().size() + " von " + party.max();
			Party.Location target = Party.leaderTarget();
			Party.Member leader = party.leaderMember();
			// With a known leader location the line offers joining; otherwise it shows unread chat
			// count or the leader's name.
			if (target != null && leader != null) {
				detail = leader.name()
						+ (target.world() ? " ist in der " + target.shown() : " ist auf " + target.title()) + " \u00b7 Beitreten";
				detailColor = 0xFF93C5FD;
			} else {
				int unread = Party.unreadChat();
				detail = unread > 0 ? unread + (unread == 1 ? " neue Nachricht" : " neue Nachrichten")
						: "Leiter: " + (leader != null ? leader.name() : "?");
				if (unread > 0) detailColor = 0xFF93C5FD;
			}
		} else {
			// Keine Party: die neueste Einladung zeigen.
			Party.Invite invite = Party.invites().getLast();
			// The last list entry is the one treated as the newest invite.
			title = invite.fromName() + " l\u00e4dt dich ein";
			detail = "In die Party \u00b7 Annehmen";
			detailColor = 0xFF93C5FD;
		}

		// First face is 12 wide, each further face adds 9 because they overlap, plus a 6 gap: four
		// faces give 12 + 27 + 6 = 45.
		int facesW = faces == 0 ? 0 : 12 + (faces - 1) * 9 + 6;
		int textW = w - (textX - x) - 8 - facesW;
		for (int i = 0; i < faces; i++) {
			// `faces` is only above zero in the party branch, so `party` is set here.
			Party.Member member = party.members().get(i);
			// Überlappend von rechts, Offline-Mitglieder halb durchsichtig.
			FriendWidget.face(g, member.uuid(), member.name(), x + w - 8 - 12 - (faces - 1 - i) * 9, y + (h - 12) / 2, 12,
					alpha * (member.online() ? 1f : 0.5f));
		}
		Ui.text(g, Ui.ellipsize(title, textW, Ui.Font.LABEL), textX, y + h / 2 - 10, Ui.withAlpha(0xFFEEF2F8, alpha), Ui.Font.LABEL);
		Ui.text(g, Ui.ellipsize(detail, textW, Ui.Font.SMALL), textX, y + h / 2 + 2, Ui.withAlpha(detailColor, alpha), Ui.Font.SMALL);

		// Set after drawing so narration reads the title and detail of this frame.
		setMessage(Component.literal(title + ", " + detail));
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
}
