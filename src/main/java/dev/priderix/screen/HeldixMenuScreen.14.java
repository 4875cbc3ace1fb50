/*
 * Builds the right-click menu for a friend and the list rows for party invites, the party summary,
 * party members, pending invites, friends to invite, party chat and player suggestions. Every row
 * class implements Row and Groupable. height gives the row's size, draw paints it at the given
 * origin, and click repeats the same layout math from x and w to hit-test its buttons. A button
 * hit plays click() and passes the Party, Social or Suggestions future to report() with a success
 * text. Several rows also write their button centres into settingCenters on each draw. The menu
 * actions either run calls directly or arm timestamped confirmation fields such as confirmRemove
 * and profileConfirm.
 */
package dev.priderix.screen;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.social.Suggestions;
import dev.priderix.ui.ContextMenu;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

// This file is one part of the HeldixMenuScreen class. It holds the friend context menu
// and the rows for the party, suggestion and chat lists. The members used here, declared elsewhere in the class:
//   private void openProfile(UUID friend)
//   private void openChat(UUID uuid, String name)
//   private void joinFriend(Social.Friend friend)
//   private boolean joinable(Social.Friend friend)
//   private static String errorText(Throwable error)
//   private void go(Shell.Page target)
//   private void pageMessage(String message, boolean ok)
//   private void report(CompletableFuture<Void> call, String success)
//   private int friendName(GuiGraphicsExtractor g, Social.Friend friend, int x, int y, int maxW)
//   private void tag(GuiGraphicsExtractor g, String label, int x, int y, int fill, int color)
//   private Social.Friend friendOf(UUID uuid)
//   private static String clock(long at)
//   private void avatar(GuiGraphicsExtractor g, Social.Friend friend, int x, int y)
//   private void pill(GuiGraphicsExtractor g, String label, int x, int y, int w, boolean primary, boolean hover)
//   private void click()
public class HeldixMenuScreen extends ShellScreen {

	/**
	 * Maps a key such as "party-accept:" plus the party, or "suggestion:" plus a name, to the {x,
	 * y} centre of a button. The entry is overwritten on every draw, so it holds the position from
	 * the latest frame.
	 */
	private final Map<String, int[]> settingCenters = new HashMap<>();
	private String pageMessage;

	/** A row in a page list. */
	private interface Row {
		/**
		 * Row height in pixels for the given width. Here only PartyChatRow's height changes with
		 * width, because it wraps its text.
		 */
		int height(int width);

		void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

		/**
		 * Returns false to mean "not handled", so rows without buttons ignore clicks unless they
		 * override this.
		 */
		default boolean click(double mouseX, double mouseY, int x, int y, int w) {
			return false;
		}

		default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
			return false;
		}

		/** Space below this row. */
		default int gapAfter() {
			return 6;
		}

		/**
		 * Returns bounds relative to the row origin as {0, 0, width, height} when the predicate
		 * accepts this row, otherwise null. For example, a PartyMemberRow at width 200 yields {0,
		 * 0, 200, 36}.
		 */
		default int[] find(Predicate<Row> match, int width) {
			return match.test(this) ? new int[] { 0, 0, width, height(width) } : null;
		}
	}

	/**
	 * Every row in this part implements this with an empty grouped().
	 */
	private interface Groupable {
		void grouped();
	}

	/**
	 * Set together with confirmAt by the "Entfernen …" menu action. That action only records which
	 * friend was chosen and when; it removes nothing itself.
	 */
	private UUID confirmRemove;
	private long confirmAt;
	private UUID openChat;
	/** The friend whose profile is open. */
	private UUID openProfile;
	/**
	 * Set to "block" with profileConfirmAt by the "Blockieren …" menu action, right after that
	 * friend's profile is opened.
	 */
	private String profileConfirm;
	private long profileConfirmAt;

	/**
	 * Built once with null arguments; openFriendMenu refills it with fresh items on every open.
	 */
	private final ContextMenu menu = new ContextMenu(null, null);

	/** The context menu on a friend row. */
	private void openFriendMenu(Social.Friend friend, int x, int y) {
		// Items are added in display order: header, profile and chat, party invite, join, then a
		// separator with favourite and nickname, and a final separator with remove and block.
		List<ContextMenu.Item> items = new ArrayList<>();
		items.add(new ContextMenu.Header(friend.shownName(), "user"));

		// Read once, so all entries gated on it agree within a single menu.
		boolean friendsOn = Social.friends2();
		if (friendsOn) {
			items.add(new ContextMenu.Action("Profil anzeigen", "user", () -> openProfile(friend.uuid())));
		}
		items.add(new ContextMenu.Action("Nachricht schreiben", "chat",
				() -> openChat(friend.uuid(), friend.name())));

		// The invite entry appears whenever parties are available. Its label becomes "Schon in der
		// Party" for members, and its fourth argument is true only when the friend is not a member
		// and Party.canInvite allows it.
		if (friendsOn && Party.available()) {
			boolean member = Party.contains(friend.uuid());
			items.add(new ContextMenu.Action(member ? "Schon in der Party" : "In Party einladen", "headphones",
					null, !member && Party.canInvite(friend.uuid()), false,
					() -> report(Party.invite(friend.uuid()), friend.name() + " ist in die Party eingeladen")));
		}

		// Offered only when joinable(friend) holds. The label warns about leaving the world when a
		// level is loaded, and friend.server() goes in the third slot.
		if (joinable(friend)) {
			items.add(new ContextMenu.Action(
					minecraft.level != null ? "Welt verlassen und beitreten" : "Beitreten", "play",
					friend.server(), true, false, () -> joinFriend(friend)));
		}

		if (friendsOn) {
			items.add(new ContextMenu.Separator());
			// Sends the opposite of the favourite flag in this friend snapshot. exceptionally runs
			// on whichever thread completes the future, so the error message is posted through
			// minecraft.execute.
			items.add(new ContextMenu.Action(friend.favorite() ? "Favorit entfernen" : "Als Favorit markieren", "star",
					() -> Social.setFavorite(friend.uuid(), !friend.favorite())
							.exceptionally(e -> { minecraft.execute(() -> pageMessage(errorText(e), false)); return null; })));
			items.add(new ContextMenu.Action("Spitzname und Notiz …", "edit",
					() -> openProfile(friend.uuid())));
		}

		items.add(new ContextMenu.Separator());
		// Remove and block pass true for both trailing flags, unlike the other actions.
		items.add(new ContextMenu.Action("Entfernen …", "trash", null, true, true, () -> {
			confirmRemove = friend.uuid();
			confirmAt = System.currentTimeMillis();
		}));
		if (friendsOn) {
			// The block confirmation is armed after openProfile has run, so the profile opens with
			// profileConfirm already set to "block".
			items.add(new ContextMenu.Action("Blockieren …", "ban", null, true, true, () -> {
				openProfile(friend.uuid());
				profileConfirm = "block";
				profileConfirmAt = System.currentTimeMillis();
			}));
		}

		// Passes the click position along with the screen's width and height.
		menu.open(items, x, y, width, height);
	}

	/* ================================================================================= */
	/*  Party                                                                              */
	/* ================================================================================= */

	/** An incoming party invite with accept and decline buttons. */
	private final class PartyInviteRow implements Row, Groupable {
		private final Party.Invite invite;

		PartyInviteRow(Party.Invite invite) {
			this.invite = invite;
		}

		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 36;
		}

		/**
		 * Returns {acceptX, acceptW, declineX, declineW}, laid out from the right edge. Decline
		 * ends 10 px before the edge and accept sits 6 px to its left. For example, with x=0,
		 * w=300, accept width 60 and decline width 56, declineX is 234 and acceptX is 168.
		 */
		private int[] buttons(int x, int w) {
			int accept = Ui.width("Annehmen", Ui.Font.SMALL) + 16;
			int decline = Ui.width("Ablehnen", Ui.Font.SMALL) + 16;
			int declineX = x + w - 10 - decline;
			return new int[] { declineX - 6 - accept, accept, declineX, decline };
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			if (Ui.inside(mouseX, mouseY, x, y, w, 36)) {
				Ui.rect(g, x + 3, y + 2, w - 6, 32, 7, 0x0DFFFFFF);
			}
			if (invite.fromUuid() != null) {
				FriendWidget.face(g, invite.fromUuid(), invite.fromName(), x + 11, y + 9, 18, 1f);
			}
			int[] b = buttons(x, w);
			// Text starts at x+38, so this leaves 8 px before the accept pill; in the example
			// above it gives 168-46=122.
			int textW = b[0] - x - 46;
			Ui.text(g, Ui.ellipsize(invite.fromName() + " lädt dich in die Party ein", textW, Ui.Font.LABEL),
					x + 38, y + 8, 0xFFEEF2F8, Ui.Font.LABEL);
			// One member uses the singular form. Remaining time is whole minutes, clamped to at
			// least 1: 150 s left gives 150000/60000=2, and 30 s gives 0, shown as 1. The time
			// part is omitted when expires is 0 or less.
			String detail = (invite.members() == 1 ? "1 Mitglied" : invite.members() + " Mitglieder")
					+ " · Leiter: " + invite.leaderName()
					+ (invite.expires() > 0
							? " · noch " + Math.max(1, (invite.expires() - System.currentTimeMillis()) / 60000) + " Min."
							: "");
			Ui.text(g, Ui.ellipsize(detail, textW, Ui.Font.SMALL), x + 38, y + 21, 0xFF9BA6B8, Ui.Font.SMALL);

			pill(g, "Annehmen", b[0], y + 10, b[1], true, Ui.inside(mouseX, mouseY, b[0], y + 10, b[1], 16));
			pill(g, "Ablehnen", b[2], y + 10, b[3], false, Ui.inside(mouseX, mouseY, b[2], y + 10, b[3], 16));
			// Keyed by the party, so two invites to different parties keep separate entries.
			settingCenters.put("party-accept:" + invite.party(), new int[] { b[0] + b[1] / 2, y + 18 });
			settingCenters.put("party-decline:" + invite.party(), new int[] { b[2] + b[3] / 2, y + 18 });
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			int[] b = buttons(x, w);
			// Uses the same buttons(x, w) as draw, so the 16 px tall hit areas at y+10 match the
			// drawn pills.
			if (Ui.inside(mouseX, mouseY, b[0], y + 10, b[1], 16)) {
				HeldixMenuScreen.this.click();
				report(Party.accept(invite.party()), "Du bist jetzt in der Party von " + invite.leaderName() + ".");
				return true;
			}
			if (Ui.inside(mouseX, mouseY, b[2], y + 10, b[3], 16)) {
				HeldixMenuScreen.this.click();
				report(Party.decline(invite.party()), "Einladung abgelehnt");
				return true;
			}
			return false;
		}
	}

	/** Your party as one row that opens the party page. */
	private final class PartySummaryRow implements Row, Groupable {
		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 34;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			// With no party, nothing is drawn, but the row still takes 34 px and a click still
			// opens the party page.
			Party.State party = Party.party();
			if (party == null) {
				return;
			}
			boolean hover = Ui.inside(mouseX, mouseY, x, y, w, 34);
			if (hover) {
				Ui.rect(g, x + 3, y + 2, w - 6, 30, 7, 0x0DFFFFFF);
			}

			Ui.rect(g, x + 10, y + 8, 18, 18, 5, 0x2B3B82F6);
			Ui.icon(g, "headphones", x + 14, y + 12, 10, 0xFF93C5FD);

			// Up to five faces are right-aligned so the last one sits at fx, spaced 13 px apart.
			// With three members the offsets are 26, 13 and 0 to the left of fx. Offline members
			// are drawn at half alpha.
			int fx = x + w - 30;
			int shown = Math.min(5, party.members().size());
			for (int i = 0; i < shown; i++) {
				Party.Member member = party.members().get(i);
				FriendWidget.face(g, member.uuid(), member.name(), fx - (shown - 1 - i) * 13, y + 11, 12,
						member.online() ? 1f : 0.5f);
			}

			Party.Member leader = party.leaderMember();
			// Narrows the text by the width of the face stack, 13 px per shown face.
			int textW = w - 40 - shown * 13 - 30;
			Ui.text(g, Ui.ellipsize("Party · " + party.members().size() + " von " + party.max(), textW, Ui.Font.LABEL),
					x + 36, y + 7, 0xFFEEF2F8, Ui.Font.LABEL);
			Party.Location target = Party.leaderTarget();
			// When a leader target and a leader are both known, this shows where the leader is, as
			// a world ("in der") or by title ("auf"). Otherwise it shows the leader's name, or "?"
			// if unknown, plus the unread chat count when above zero. The blue colour marks the
			// target case.
			String detail = target != null && leader != null
					? leader.name() + " ist " + (target.world()
							? "in der " + target.shown() : "auf " + target.title()) + " · Beitreten auf der Seite Party"
					: "Leiter: " + (leader != null ? leader.name() : "?")
							+ (Party.unreadChat() > 0 ? " · " + Party.unreadChat() + " neue Nachrichten" : "");
			Ui.text(g, Ui.ellipsize(detail, textW, Ui.Font.SMALL), x + 36, y + 20,
					target != null ? 0xFF93C5FD : 0xFF9BA6B8, Ui.Font.SMALL);

			Ui.icon(g, "chevron-right", x + w - 16, y + 13, 8, hover ? 0xFFEEF2F8 : 0xFF667186);
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			// No hit test: any click on the row switches to the party page and is reported as
			// handled.
			HeldixMenuScreen.this.click();
			go(Shell.Page.PARTY);
			return true;
		}
	}

	/** A party member with the actions allowed on them. */
	private final class PartyMemberRow implements Row, Groupable {
		private final Party.Member member;
		private final boolean lead;

		PartyMemberRow(Party.Member member, boolean lead) {
			this.member = member;
			this.lead = lead;
		}

		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 36;
		}

		/** Whether this member is the local player. */
		private boolean self() {
			// Compares this member with the local player's profile id.
			return member.uuid().equals(minecraft.getUser().getProfileId());
		}

		/**
		 * Your own row gets "Verlassen". Another member's row gets "Leitung geben" and "Entfernen"
		 * only when lead is set, and none otherwise. Buttons are placed from x+w-10 leftwards,
		 * each the label width plus 16, with 6 px gaps. addFirst keeps them in left-to-right order
		 * as {label, x, width}. For example, with x=0, w=300 and widths 70 and 58, "Entfernen"
		 * lands at 232 and "Leitung geben" at 156.
		 */
		private List<Object[]> buttons(int x, int w) {
			List<String> labels = new ArrayList<>();
			if (self()) {
				labels.add("Verlassen");
			} else if (lead) {
				labels.add("Leitung geben");
				labels.add("Entfernen");
			}
			List<Object[]> result = new ArrayList<>();
			int right = x + w - 10;
			for (int i = labels.size() - 1; i >= 0; i--) {
				int bw = Ui.width(labels.get(i), Ui.Font.SMALL) + 16;
				right -= bw;
				result.addFirst(new Object[] { labels.get(i), right, bw });
				right -= 6;
			}
			return result;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			if (Ui.inside(mouseX, mouseY, x, y, w, 36)) {
				Ui.rect(g, x + 3, y + 2, w - 6, 32, 7, 0x0DFFFFFF);
			}
			FriendWidget.face(g, member.uuid(), member.name(), x + 10, y + 8, 20, member.online() ? 1f : 0.45f);
			if (member.online() && !member.away()) {
				Ui.circle(g, x + 30, y + 28, 4f, 0xFF161C28);
				Ui.circle(g, x + 30, y + 28, 3f, 0xFF34D399);
			}

			List<Object[]> buttons = buttons(x, w);
			// The text stops at the first button's left edge, or at the right padding when there
			// are no buttons.
			int left = buttons.isEmpty() ? x + w - 10 : (int) buttons.getFirst()[1];
			int textW = left - x - 46;

			Social.Friend friend = friendOf(member.uuid());
			// Your own row gets "(du)". A friend is shown by their shownName, and anyone else by
			// the party's member name.
			String name = self() ? member.name() + " (du)" : (friend != null ? friend.shownName() : member.name());
			// Reserves 40 px for the "Leiter" tag drawn after the name.
			name = Ui.ellipsize(name, textW - (member.leader() ? 40 : 0), Ui.Font.LABEL);
			Ui.text(g, name, x + 40, y + 8, 0xFFEEF2F8, Ui.Font.LABEL);
			if (member.leader()) {
				tag(g, "Leiter", x + 44 + Ui.width(name, Ui.Font.LABEL), y + 7, 0x33FACC15, 0xFFFACC15);
			}
			Ui.text(g, Ui.ellipsize(member.where(), textW, Ui.Font.SMALL), x + 40, y + 21,
					member.away() ? 0xFFFBBF24 : 0xFF9BA6B8, Ui.Font.SMALL);

			for (Object[] b : buttons) {
				int bx = (int) b[1];
				int bw = (int) b[2];
				pill(g, (String) b[0], bx, y + 10, bw, false, Ui.inside(mouseX, mouseY, bx, y + 10, bw, 16));
				// The key holds both the button label and the member name, so each member's
				// buttons get separate entries.
				settingCenters.put("party-member:" + b[0] + ":" + member.name(), new int[] { bx + bw / 2, y + 18 });
			}
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			for (Object[] b : buttons(x, w)) {
				if (!Ui.inside(mouseX, mouseY, (int) b[1], y + 10, (int) b[2], 16)) {
					continue;
				}
				HeldixMenuScreen.this.click();
				// Dispatches on the label string, which must match the labels built in buttons().
				switch ((String) b[0]) {
					case "Verlassen" -> report(Party.leave(), "Du hast die Party verlassen.");
					case "Leitung geben" -> report(Party.promote(member.uuid()), member.name() + " leitet jetzt die Party.");
					case "Entfernen" -> report(Party.kick(member.uuid()), member.name() + " ist nicht mehr in der Party.");
					default -> {}
				}
				// Any hit on a button counts as handled, even for a label the switch does not
				// know.
				return true;
			}
			return false;
		}
	}

	/** An invitation that has not been answered yet. */
	private final class PartyPendingRow implements Row, Groupable {
		private final Party.Pending pending;
		private final boolean lead;

		PartyPendingRow(Party.Pending pending, boolean lead) {
			this.pending = pending;
			this.lead = lead;
		}

		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 32;
		}

		private int pillWidth() {
			return Ui.width("Zurückziehen", Ui.Font.SMALL) + 16;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			FriendWidget.face(g, pending.uuid(), pending.name(), x + 12, y + 8, 16, 0.55f);
			// Only when lead is set is room reserved for the withdraw pill; otherwise the text
			// uses the full width.
			int pw = lead ? pillWidth() : 0;
			int textW = w - 48 - pw - 10;
			Ui.text(g, Ui.ellipsize(pending.name(), textW, Ui.Font.LABEL), x + 40, y + 6, 0xFF9BA6B8, Ui.Font.LABEL);
			// Same minute rounding as the invite row: integer minutes, at least 1, and omitted
			// when expires is 0 or less.
			String left = pending.expires() > 0
					? " · noch " + Math.max(1, (pending.expires() - System.currentTimeMillis()) / 60000) + " Min." : "";
			Ui.text(g, Ui.ellipsize("eingeladen, wartet auf Antwort" + left, textW, Ui.Font.SMALL),
					x + 40, y + 18, 0xFF667186, Ui.Font.SMALL);
			if (lead) {
				int px = x + w - 10 - pw;
				pill(g, "Zurückziehen", px, y + 8, pw, false, Ui.inside(mouseX, mouseY, px, y + 8, pw, 16));
			}
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			// Without lead no pill is drawn, so clicks are never handled. The hit area repeats
			// draw's x+w-10-pw at y+8.
			if (!lead) {
				return false;
			}
			int pw = pillWidth();
			if (!Ui.inside(mouseX, mouseY, x + w - 10 - pw, y + 8, pw, 16)) {
				return false;
			}
			HeldixMenuScreen.this.click();
			report(Party.revoke(pending.uuid()), "Einladung an " + pending.name() + " zurückgezogen");
			return true;
		}
	}

	/** A friend in the invite list of the party page. */
	private final class PartyInviteFriendRow implements Row, Groupable {
		private final Social.Friend friend;

		PartyInviteFriendRow(Social.Friend friend) {
			this.friend = friend;
		}

		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 34;
		}

		private int pillWidth() {
			// Adds 28 rather than 16 to fit the icon at px+7 before the label at px+20.
			return Ui.width("Einladen", Ui.Font.SMALL) + 28;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			if (Ui.inside(mouseX, mouseY, x, y, w, 34)) {
				Ui.rect(g, x + 3, y + 2, w - 6, 30, 7, 0x0DFFFFFF);
			}
			avatar(g, friend, x + 10, y + 6);

			int pw = pillWidth();
			int textW = w - 40 - pw - 16;
			friendName(g, friend, x + 38, y + 8, textW);
			Ui.text(g, Ui.ellipsize(friend.activity(), textW, Ui.Font.SMALL), x + 38, y + 20,
					friend.online() ? 0xFF34D399 : 0xFF667186, Ui.Font.SMALL);

			int px = x + w - 10 - pw;
			// Checked on every frame. When invites are not allowed, the pill is greyed, shows no
			// hover, and click rejects it through the same check.
			boolean can = Party.canInvite(friend.uuid());
			boolean over = can && Ui.inside(mouseX, mouseY, px, y + 9, pw, 16);
			Ui.rect(g, px, y + 9, pw, 16, 8, !can ? 0x0DFFFFFF : over ? 0xFF5A97F8 : 0xFF3B82F6);
			Ui.icon(g, "headphones", px + 7, y + 12.5f, 9, can ? 0xFFFFFFFF : 0xFF667186);
			Ui.text(g, "Einladen", px + 20, y + 13, can ? 0xFFFFFFFF : 0xFF667186, Ui.Font.SMALL);
			settingCenters.put("party-invite:" + friend.name(), new int[] { px + pw / 2, y + 17 });
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			int pw = pillWidth();
			if (Party.canInvite(friend.uuid()) && Ui.inside(mouseX, mouseY, x + w - 10 - pw, y + 9, pw, 16)) {
				HeldixMenuScreen.this.click();
				report(Party.invite(friend.uuid()), friend.name() + " ist in die Party eingeladen");
				return true;
			}
			return false;
		}
	}

	/** One message of the party chat. */
	private final class PartyChatRow implements Row, Groupable {
		private final Party.ChatMessage message;

		PartyChatRow(Party.ChatMessage message) {
			this.message = message;
		}

		@Override public void grouped() {}

		private List<FormattedCharSequence> lines(int w) {
			// Wraps the message to the row width minus 52, because the text starts at x+34.
			return Ui.wrap(message.text(), w - 52, Ui.Font.BODY);
		}

		@Override
		public int height(int width) {
			// A 20 px header band plus 11 px per wrapped line, so three lines give 53. draw starts
			// the lines at y+17 with the same 11 px step.
			return 20 + lines(width).size() * 11;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			if (message.from() != null) {
				FriendWidget.face(g, message.from(), message.name(), x + 12, y + 7, 14, 1f);
			}
			Ui.text(g, message.mine() ? message.name() + " (du)" : message.name(), x + 34, y + 6,
					message.mine() ? 0xFF93C5FD : 0xFFEEF2F8, Ui.Font.LABEL);
			Ui.textRight(g, clock(message.at()), x + w - 12, y + 7, 0xFF667186, Ui.Font.SMALL);
			int ly = y + 17;
			for (FormattedCharSequence line : lines(w)) {
				g.text(font, line, x + 34, ly, 0xFFD5DCE8, false);
				ly += 11;
			}
		}
	}

	/** A suggested player with the reason for the suggestion. */
	private final class SuggestionRow implements Row, Groupable {
		private final UUID uuid;
		private final String name;
		private final String why;
		private final boolean nearby;

		SuggestionRow(UUID uuid, String name, String why, boolean nearby) {
			this.uuid = uuid;
			this.name = name;
			this.why = why;
			this.nearby = nearby;
		}

		@Override public void grouped() {}

		@Override
		public int height(int width) {
			return 34;
		}

		private int pillWidth() {
			return Ui.width("Anfrage senden", Ui.Font.SMALL) + 16;
		}

		@Override
		public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
			if (Ui.inside(mouseX, mouseY, x, y, w, 34)) {
				Ui.rect(g, x + 3, y + 2, w - 6, 30, 7, 0x0DFFFFFF);
			}
			FriendWidget.face(g, uuid, name, x + 11, y + 8, 18, 1f);

			int pw = pillWidth();
			// A nearby suggestion shifts the pill 24 px left to leave room for the dismiss icon.
			// click repeats this offset so the hit area matches.
			int px = x + w - 10 - pw - (nearby ? 24 : 0);
			int textW = px - x - 46;
			Ui.text(g, Ui.ellipsize(name, textW, Ui.Font.LABEL), x + 38, y + 7, 0xFFEEF2F8, Ui.Font.LABEL);
			Ui.text(g, Ui.ellipsize(why, textW, Ui.Font.SMALL), x + 38, y + 20, 0xFF9BA6B8, Ui.Font.SMALL);

			pill(g, "Anfrage senden", px, y + 9, pw, true, Ui.inside(mouseX, mouseY, px, y + 9, pw, 16));
			settingCenters.put("suggestion:" + name, new int[] { px + pw / 2, y + 17 });

			if (nearby) {
				boolean over = Ui.inside(mouseX, mouseY, x + w - 30, y, 26, 34);
				Ui.icon(g, "close", x + w - 24, y + 11, 11, over ? 0xFFEEF2F8 : 0xFF667186);
				if (over) {
					Ui.requestTooltip("Nicht mehr vorschlagen", mouseX, mouseY);
				}
			}
		}

		@Override
		public boolean click(double mouseX, double mouseY, int x, int y, int w) {
			int pw = pillWidth();
			int px = x + w - 10 - pw - (nearby ? 24 : 0);
			if (Ui.inside(mouseX, mouseY, px, y + 9, pw, 16)) {
				HeldixMenuScreen.this.click();
				// Nearby players get a request by name through Social; other suggestions go
				// through Suggestions by uuid.
				report(nearby ? Social.sendRequest(name) : Suggestions.request(uuid),
						"Anfrage an " + name + " gesendet");
				return true;
			}
			// The dismiss area is a 26 by 34 strip starting 30 px from the right edge. It is only
			// active for nearby suggestions, matching where draw shows the close icon.
			if (nearby && Ui.inside(mouseX, mouseY, x + w - 30, y, 26, 34)) {
				HeldixMenuScreen.this.click();
				Suggestions.dismiss(uuid);
				return true;
			}
			return false;
		}
	}

}
