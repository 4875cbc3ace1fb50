/*
 * Builds the row lists for the Heldix menu pages: party, a friend's profile, invites, the
 * conversation list, one open chat and friend requests. Each build method appends Row objects to a
 * list it is given, reading live state from Social, Party, Messages, Invites, VoiceLink and the
 * config at build time. Each row reports its own height for a width, draws itself, and can answer
 * clicks and a find query. Fields such as openChat, openProfile, pendingMessages and the
 * confirmation keys with their timestamps keep their values between rebuilds, so two-step
 * confirmations and unsent messages survive a redraw.
 */
package dev.priderix.screen;
import dev.priderix.config.HeldixConfig;
import dev.priderix.module.Setting;
import dev.priderix.social.Badge;
import dev.priderix.social.Invites;
import dev.priderix.social.Messages;
import dev.priderix.social.Party;
import dev.priderix.social.Social;
import dev.priderix.ui.Shell;
import dev.priderix.ui.Ui;
import dev.priderix.voice.VoiceLink;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

/**
 * Heldix-Menü mit seinen Seiten und Zeilen.
 */
public class HeldixMenuScreen extends ShellScreen {

    /**
     * Screen handed to the chat report screen opened from the profile page.
     */
    private final Screen parent;
    /**
     * Starts as an empty immutable list; the build methods below append to the list passed to
     * them, not to this field.
     */
    private List<Row> rows = List.of();

    /**
     * When non-null, the shared inputRow is added to the party and request pages.
     */
    private SearchField pageInput;
    private String pageMessage;
    /**
     * Partner of the open chat; the name below is the fallback label once the partner is no longer
     * in the friend list.
     */
    private UUID openChat;
    private String openChatName;
    /**
     * Each flag adds a ConfirmBar at the top of the chat: true for reporting, false for blocking.
     */
    private boolean reporting;
    private boolean confirmingBlock;
    /**
     * Sent messages not yet confirmed; the chat page shows only those addressed to openChat, below
     * the history.
     */
    private final List<PendingMessage> pendingMessages = new ArrayList<>();
    /**
     * Number of partner messages that were unread when the chat opened; used to place the "new"
     * divider.
     */
    private int unreadAtOpen;
    private UUID openProfile;
    /**
     * May still hold another friend's profile, so buildProfileRows compares its uuid before using
     * it.
     */
    private Social.Profile profile;
    private String profileError;
    /**
     * Holds "remove" or "block" for the first click of a two-step action; it only counts within
     * 5000 ms of profileConfirmAt.
     */
    private String profileConfirm;
    private long profileConfirmAt;
    /**
     * Compared against "party:" plus the leader's address; a match within 4000 ms switches the
     * join button label.
     */
    private String confirmAddress;
    private long confirmAddressAt;

    /**
     * One instance is reused on every rebuild, so the input keeps its state across pages.
     */
    private final InputRow inputRow = new InputRow();

    private String confirmLeave;

    /**
     * Ein Eintrag im Panel.
     */
    private interface Row {
        /**
         * Height depends on width because text rows wrap.
         */
        int height(int width);

        void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY);

        /**
         * Ein Rechtsklick auf die Zeile. Standard: tut nichts.
         */
        default boolean secondaryClick(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }

        default boolean click(double mouseX, double mouseY, int x, int y, int w) {
            return false;
        }

        /**
         * Default 6 px gap below a row; Section overrides it with 4.
         */
        default int gapAfter() {
            return 6;
        }

        /**
         * Trifft {@code target} auf die Zeile zu, wird ihr Rahmen geliefert – sonst null.
         */
        default int[] find(Predicate<Row> target, int width) {
            // Bounds are relative to the row's own origin; a 200 px wide Text with three wrapped
            // lines yields {0, 0, 200, 35}.
            return target.test(this) ? new int[]{0, 0, width, height(width)} : null;
        }
    }

    /** Abschnittsüberschrift mit optionalem Hinweis daneben. */

    private final class Section implements Row {
        private final String title;
        private final String hint;

        Section(String title, String hint) {
            this.title = title;
            this.hint = hint;
        }

        public int height(int w) {
            // Fixed height, independent of width.
            return 18;
        }

        public int gapAfter() {
            return 4;
        }

        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            // Locale.ROOT keeps the uppercasing from following the user's locale rules.
            String head = title.toUpperCase(Locale.ROOT);
            Ui.text(g, head, x + 2, y + 8, -10063482, Ui.Font.SMALL);
            if (hint != null) {
                // The hint starts 8 px after the heading; with x = 10 and a 40 px heading, hx = 60
                // and the hint is cut to w - 50 px.
                int hx = x + 2 + Ui.width(head, Ui.Font.SMALL) + 8;
                Ui.text(g, Ui.ellipsize(hint, x + w - hx, Ui.Font.SMALL), hx, y + 8, -6576456, Ui.Font.SMALL);
            }
        }
    }

    /** Umgebrochener Text ohne Karte. */

    private final class Text implements Row {
        private final String text;
        private final int color;

        Text(String text, int color) {
            this.text = text;
            this.color = color;
        }

        public int height(int w) {
            // Wraps at w - 4 exactly as draw does, so the reported height matches the drawn lines:
            // 11 px per line plus 2 px, e.g. 3 lines give 35.
            return Ui.wrap(text, w - 4, Ui.Font.BODY).size() * 11 + 2;
        }

        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            int lineY = y + 2;
            for (FormattedCharSequence line : Ui.wrap(text, w - 4, Ui.Font.BODY)) {
                g.text(font, line, x + 2, lineY, color, false);
                lineY += 11;
            }
        }
    }

    /** Zeigt an, dass der Chatpartner gerade schreibt. */

    private final class TypingRow implements Row {
        public int height(int w) {
            return 14;
        }

        public void draw(GuiGraphicsExtractor g, int x, int y, int w, int mouseX, int mouseY) {
            // The friend may already be gone, so the label falls back to openChatName.
            Social.Friend f = friendOf(openChat);
            // The highlighted dot steps every 350 ms through 0, 1, 2; at 1050 ms the index is 3 %
            // 3 = 0.
            int dots = (int) ((System.currentTimeMillis() / 350L) % 3L);
            for (int i = 0; i < 3; i++) { // hervorgehobener Punkt wandert reihum
                Ui.circle(g, x + 18 + 6 + i * 5, y + 7, 1.6f, i == dots ? -7092739 : -10063482);
            }
            Ui.text(g, (f != null ? f.shownName() : openChatName) + " schreibt …", x + 18 + 24,
                    y + 3, -10063482, Ui.Font.SMALL);
        }
    }

    /**
     * Eine abgeschickte Nachricht, die der Dienst noch nicht bestätigt hat. Klappt der Versand nicht,
     * wird {@link #failed} gesetzt.
     */
    private static final class PendingMessage {
        /**
         * Shared across all instances, so local ids count up from 1 across every pending message
         * in the process.
         */
        private static long next = 1;
        final long localId = next++;
        final UUID to;
        final String text;
        final long reply;
        final Messages.Card card;
        final long at = System.currentTimeMillis();
        boolean failed;
        String error;

        PendingMessage(UUID to, String text, long reply, Messages.Card card) {
            this.to = to;
            this.text = text;
            this.reply = reply;
            this.card = card;
        }

        /**
         * A reply id of zero or less means no quote; if the quoted message is not cached, only the
         * id is kept, otherwise the cleaned text is cut to 100 characters plus an ellipsis, so a
         * 150-character text keeps its first 100.
         */
        Messages.Reply replyPreview() {
            if (reply <= 0) {
                return null;
            }
            Messages.Message m = Messages.find(to, reply);
            if (m == null) {
                return new Messages.Reply(reply, null, null);
            }
            String text = Messages.clean(m.text());
            return new Messages.Reply(reply, m.from(), text.length() > 100 ? text.substring(0, 100) + "…" : text);
        }
    }

    /**
     * Stops early on a bad service state or a service too old for parties; otherwise shows
     * incoming invites, then either the no-party view or members, voice status, chat, input and
     * settings.
     */
    private void buildPartyRows(List<Row> rows) {
        if (!addServiceState(rows)) {
            return;
        }
        if (Social.online() && !Party.available()) {
            rows.add(new Notice("info",
                    "Die Party gibt es erst ab Heldix-Dienst 1.12.0 – der verbundene Dienst ist älter.", -7092739));
            return;
        }
        addPageMessage(rows);

        List<Party.Invite> incoming = Party.invites();
        if (!incoming.isEmpty()) {
            rows.add(new Section("Einladungen", Integer.toString(incoming.size())));
            // The cast makes toList produce a List<Row> for the Group.
            rows.add(new Group(incoming.stream().map(i -> (Row) new PartyInviteRow(i)).toList()));
        }

        Party.State party = Party.party();
        if (party == null) {
            rows.add(new EmptyState("headphones", "Noch keine Party",
                    "Lade unten Freunde ein – du bist dann der Leiter. In einer Party seid ihr am selben Ort "
                            + "automatisch in einer Voice-Gruppe, und wohin der Leiter geht, könnt ihr mit einem Klick folgen."));
            addPartyInviteFriends(rows);
            addPartySettings(rows, false);
            return;
        }

        Party.Location target = Party.leaderTarget();
        Party.Member leader = party.leaderMember();
        if (target != null && leader != null) {
            // True only when this target was clicked within the last 4 s, turning the button into
            // "Welt verlassen?".
            boolean ask = ("party:" + target.address()).equals(confirmAddress)
                    && System.currentTimeMillis() - confirmAddressAt < 4000L;
            rows.add(new Notice("play",
                    leader.name() + (target.world() ? " ist in der " + target.shown() + "." : " ist auf " + target.title() + "."),
                    -7092739).action(ask ? "Welt verlassen?" : "Beitreten",
                    () -> {
                        // The join runs only when confirmLeave accepts the key for this target.
                        if (confirmLeave("party:" + target.address())) {
                            Party.join(minecraft, target);
                        }
                    }));
        }

        // Passed to each member row and decides whether the invite section is shown; without a
        // party everyone sees it.
        boolean lead = Party.isLeader();
        rows.add(new Section("Mitglieder", party.members().size() + " von " + party.max()));
        List<Row> members = new ArrayList<>();
        for (Party.Member m : party.members()) {
            members.add(new PartyMemberRow(m, lead));
        }
        // Pending invites are appended after the members in the same group.
        for (Party.Pending p : party.invites()) {
            members.add(new PartyPendingRow(p, lead));
        }
        rows.add(new Group(members));
        if (party.voiceGroup() != null) {
            // Three cases: already in the party group, own voice group taking precedence, or voice
            // chat not active.
            rows.add(new Text(VoiceLink.inPartyGroup()
                    ? "Voice: Du bist in der Voice-Gruppe der Party."
                    : VoiceLink.groupName() != null
                            ? "Voice: Deine eigene Voice-Gruppe hat Vorrang vor der Gruppe der Party."
                            : "Voice: Schalte den Voice Chat ein – wer am selben Ort ist, ist dann in der Gruppe der Party.",
                    -10063482));
        }

        // A null hint hides the count while the chat is empty.
        rows.add(new Section("Party-Chat", Party.chat().isEmpty() ? null : Integer.toString(Party.chat().size())));
        List<Party.ChatMessage> chat = Party.chat();
        if (chat.isEmpty()) {
            rows.add(new Text("Noch keine Nachrichten. Der Party-Chat liegt nur im Speicher des Dienstes "
                    + "(die letzten 50).", -6576456));
        } else {
            List<Row> lines = new ArrayList<>();
            for (Party.ChatMessage m : chat) {
                lines.add(new PartyChatRow(m));
            }
            rows.add(new Group(lines));
        }
        if (pageInput != null) {
            rows.add(inputRow);
        }

        if (lead) {
            addPartyInviteFriends(rows);
        }
        addPartySettings(rows, true);
    }

    private void addPartyInviteFriends(List<Row> rows) {
        // Friends already in the party are left out; with none left no section is added.
        List<Social.Friend> free = sortedFriends().stream().filter(f -> !Party.contains(f.uuid())).toList();
        if (free.isEmpty()) {
            return;
        }
        rows.add(new Section("Freunde einladen", null));
        rows.add(new Group(free.stream().map(f -> (Row) new PartyInviteFriendRow(f)).toList()));
    }

    private void addPartySettings(List<Row> rows, boolean inParty) {
        HeldixConfig.Data c = HeldixConfig.get();
        List<Row> group = new ArrayList<>();
        // Reads and writes partyAutoFollow through lambdas on the config object fetched once
        // above.
        group.add(new SettingRow(configToggle("Automatisch folgen",
                "Wechselt der Leiter den Server bzw. die Welt, gehst du mit – nur aus dem Hauptmenü, nie mitten aus einer Welt",
                () -> c.partyAutoFollow, v -> c.partyAutoFollow = v)));
        if (inParty) {
            // Only shown inside a party; the description depends on whether the user is leader.
            group.add(new SettingRow(new Setting.Action("Party verlassen",
                    Party.isLeader() ? "Die Leitung geht an den, der am längsten dabei ist"
                            : "Du kannst jederzeit wieder eingeladen werden",
                    "Verlassen", () -> report(Party.leave(), "Du hast die Party verlassen."))));
        }
        rows.add(new Section("Einstellungen", null));
        rows.add(new Group(group));
    }

    private void buildProfileRows(List<Row> rows) {
        Social.Friend f = friendOf(openProfile);
        // The friend can vanish between rebuilds, so the page falls back to an empty state.
        if (f == null) {
            rows.add(new EmptyState("user", "Kein Freund mehr",
                    "Dieser Spieler ist nicht mehr in deiner Freundesliste."));
            return;
        }
        addPageMessage(rows);

        rows.add(new ProfileHero(f));

        List<Row> info = new ArrayList<>();
        // A since value of zero or less hides the row.
        if (f.since() > 0) {
            info.add(new Info("Befreundet seit", date(f.since())));
        }
        // Online friends show their activity; offline ones show how long ago, or "nicht sichtbar"
        // when lastOnline is zero or less.
        info.add(new Info(f.online() ? "Gerade" : "Zuletzt online",
                f.online() ? f.activity() : (f.lastOnline() > 0 ? Social.ago(f.lastOnline()) : "nicht sichtbar")));
        // A missing badge counts as PLAYER, and the group label is appended only for groups other
        // than PLAYER.
        var role = f.badge() != null ? f.badge() : Badge.Role.PLAYER;
        info.add(new Info("Abzeichen", role.label()
                + (role.group() != Badge.Group.PLAYER ? " · " + role.group().label() : "")));
        if (profile != null && profile.friend().uuid().equals(f.uuid())) {
            info.add(new Info("Gemeinsame Freunde", Integer.toString(profile.mutual().size())));
        }
        rows.add(new Group("info", "Über " + f.shownName(), null, info));

        // An error takes precedence and offers a retry through loadProfile; otherwise a loading
        // text or the mutual friends are shown.
        if (profileError != null) {
            rows.add(new Notice("warning", profileError, -278748)
                    .action("Erneut", this::loadProfile));
        } else if (profile == null) {
            rows.add(new Text("Lade Profil …", -6576456));
        } else if (!profile.mutual().isEmpty()) {
            rows.add(new Section("Gemeinsame Freunde", Integer.toString(profile.mutual().size())));
            rows.add(new Group(profile.mutual().stream().map(m -> (Row) new MutualRow(m)).toList()));
        }

        // Einstellungen nur für die eigene Liste – der Freund sieht sie nicht
        List<Row> own = new ArrayList<>();
        for (Setting s : profileSettings()) {
            own.add(new SettingRow(s));
        }
        own.add(new SettingRow(new Setting.Toggle("Favorit",
                "Steht oben in deiner Freundesliste; „Ist online“ wahlweise nur für Favoriten",
                () -> {
                    // Re-reads the friend on every query so the toggle reflects the current list,
                    // not the snapshot f.
                    Social.Friend now = friendOf(f.uuid());
                    return now != null && now.favorite();
                },
                on -> Social.setFavorite(f.uuid(), on)
                        .exceptionally(ex -> {
                            // The failure callback may run off the client thread, so
                            // minecraft.execute moves the message onto it.
                            minecraft.execute(() -> pageMessage(errorText(ex), false));
                            return null;
                        }))));
        rows.add(new Group("edit", "Nur für dich", "der Freund sieht das nicht", own));

        // Both flags are captured when the rows are built, so a second click confirms only after a
        // rebuild has seen the first click, and only within 5000 ms of it.
        boolean confirmRemove = "remove".equals(profileConfirm)
                && System.currentTimeMillis() - profileConfirmAt < 5000;
        boolean confirmBlock = "block".equals(profileConfirm)
                && System.currentTimeMillis() - profileConfirmAt < 5000;
        rows.add(new Group("shield", "Aktionen", null, List.of(
                new SettingRow(new Setting.Action("Entfernen",
                        confirmRemove ? "Wirklich? Euer Chat wird dabei gelöscht." : "Ihr seid danach nicht mehr befreundet",
                        confirmRemove ? "Endgültig entfernen" : "Entfernen", () -> {
                    if (confirmRemove) {
                        profileConfirm = null;
                        report(Social.removeFriend(f.uuid()), f.name() + " ist nicht mehr dein Freund");
                    } else {
                        profileConfirm = "remove";
                        profileConfirmAt = System.currentTimeMillis();
                    }
                })),
                new SettingRow(new Setting.Action("Blockieren",
                        confirmBlock
                                ? "Wirklich? Freundschaft und Chat werden gelöscht, keine Anfragen mehr."
                                : "Freigeben geht unter Privatsphäre",
                        confirmBlock ? "Endgültig blockieren" : "Blockieren", () -> {
                    if (confirmBlock) {
                        profileConfirm = null;
                        report(Messages.block(f.uuid()), f.name() + " ist blockiert");
                    } else {
                        profileConfirm = "block";
                        profileConfirmAt = System.currentTimeMillis();
                    }
                })),
                new SettingRow(new Setting.Action("Melden",
                        "Mit der Meldung gehen die letzten Nachrichten eures Chats an den Betreiber",
                        "Melden", () -> minecraft.gui.setScreen(chatReport(parent, f.uuid(), f.name())))))));
    }

    private static String date(long epochMillis) {
        // Formats as dd.MM.yyyy in the system time zone; a new formatter is built on each call.
        return DateTimeFormatter.ofPattern("dd.MM.yyyy")
                .format(Instant.ofEpochMilli(epochMillis)
                        .atZone(ZoneId.systemDefault()));
    }

    private void addInviteRows(List<Row> rows) {
        String server = Invites.currentServer(minecraft);
        // While an invite is being prepared, both buttons show "Erstellt …".
        boolean preparing = Invites.busy();
        List<Row> group = new ArrayList<>();
        group.add(new SettingRow(new Setting.Action("Freunde einladen",
                server != null
                        ? "Link mit Download und deinem Server " + server
                        + " – wer ihn annimmt, ist danach mit dir befreundet"
                        : "Link mit Download für Freunde ohne PrideRix – wer ihn annimmt,"
                        + " ist danach mit dir befreundet",
                preparing ? "Erstellt …" : "Link kopieren",
                () -> Invites.copyInvite(minecraft, r -> pageMessage(r.message(), r.ok())))));

        String voiceGroup = VoiceLink.groupName();
        // The browser link is offered only inside a voice group and when guests are available.
        if (voiceGroup != null && VoiceLink.guestsAvailable()) {
            group.add(new SettingRow(new Setting.Action("Browser-Link für die Voice-Gruppe",
                    "Kopieren (24 Std. gültig): Freunde reden ohne PrideRix im Browser in „"
                            + voiceGroup + "“ mit",
                    preparing ? "Erstellt …" : "Kopieren",
                    () -> Invites.copyBrowserLink(minecraft, r -> pageMessage(r.message(), r.ok())))));
        }
        rows.add(new Group("user-plus", "Freunde einladen", null, group));
        rows.add(new Text("Für Freunde, die du einlädst, gibt es Belohnungen (Partikel und ein Cape) – den "
                + "Fortschritt siehst du im Launcher und auf der Webseite.", -10063482));
    }

    private void buildMessageRows(List<Row> rows) {
        if (!addServiceState(rows)) {
            return;
        }
        addPageMessage(rows);
        // Receiving is switched off in the config; the notice links to the privacy page.
        if (!HeldixConfig.get().socialMessages) {
            rows.add(new Notice("info", "Du nimmst gerade keine Nachrichten an. Einschalten unter Privatsphäre.",
                    -7092739).action("Privatsphäre", () -> go(Shell.Page.PRIVACY)));
        }

        List<Messages.Conversation> chats = Messages.conversations();
        if (!chats.isEmpty()) {
            int unread = Messages.unreadTotal();
            rows.add(new Section("Unterhaltungen", unread > 0 ? unread + " ungelesen" : null));
            rows.add(new Group(chats.stream().map(c -> (Row) new ConversationRow(c)).toList()));
        } else if (!Messages.conversationsLoaded() && Social.state() == Social.State.ONLINE) {
            rows.add(new Text("Lade Unterhaltungen …", -6576456));
        }

        Set<UUID> withChat = new HashSet<>();
        for (Messages.Conversation c : chats) {
            withChat.add(c.uuid());
        }
        // Friends who already have a conversation are left out, so each friend appears once on the
        // page.
        List<Social.Friend> others = sortedFriends().stream().filter(f -> !withChat.contains(f.uuid())).toList();
        if (!others.isEmpty()) {
            rows.add(new Section(chats.isEmpty() ? "Schreib einem Freund" : "Neue Unterhaltung", null));
            rows.add(new Group(others.stream().map(f -> (Row) new StartChatRow(f)).toList()));
        }

        // Shown only when online, so a missing connection is not mistaken for having no friends.
        if (Social.friends().isEmpty() && Social.state() == Social.State.ONLINE) {
            rows.add(new EmptyState("chat", "Noch keine Freunde",
                    "Nachrichten gibt es zwischen Freunden. Unter „Freunde“ schickst du eine Anfrage."));
        }

        rows.add(new Text("Nachrichten liegen höchstens 30 Tage beim Heldix-Dienst und sind nicht "
                + "Ende-zu-Ende verschlüsselt. Entfernst du einen Freund, ist auch der Chat gelöscht.",
                -10063482));
    }

    private void buildChatRows(List<Row> rows) {
        // Without a connection, the service hint is shown when there is one, otherwise a generic
        // text.
        if (!Social.online()) {
            rows.add(new Notice("warning", FriendWidget.serviceHint() != null
                    ? FriendWidget.serviceHint() : "Keine Verbindung", -278748));
            return;
        }
        if (reporting) {
            rows.add(new ConfirmBar(true));
        }
        if (confirmingBlock) {
            rows.add(new ConfirmBar(false));
        }

        Social.Friend friend = friendOf(openChat);
        if (friend == null) {
            rows.add(new EmptyState("chat", "Kein Freund mehr",
                    openChatName + " ist nicht mehr in deiner Freundesliste. Damit ist auch der Chat gelöscht."));
            return;
        }

        List<Messages.Message> msgs = Messages.history(openChat);
        // The loading text appears only while nothing is cached; cached messages are shown while
        // more load.
        if (msgs.isEmpty() && Messages.loading(openChat)) {
            rows.add(new Text("Lade Nachrichten …", -6576456));
            return;
        }
        // The empty state is shown only when there is no older page to load and the history is
        // empty.
        if (Messages.hasMore(openChat)) {
            rows.add(new LoadOlderRow());
        } else if (msgs.isEmpty()) {
            rows.add(new EmptyState("chat", "Noch keine Nachrichten",
                    "Schreib unten die erste Nachricht an " + openChatName + ". Nachrichten liegen "
                            + "höchstens 30 Tage beim Heldix-Dienst und sind nicht Ende-zu-Ende verschlüsselt."));
        }

        // älteste der beim Öffnen ungelesenen Nachrichten des Partners, von hinten gezählt
        long firstUnread = Long.MAX_VALUE;
        // Walks back from the newest message and counts only the partner's; with unreadAtOpen = 2
        // and partner ids 1, 3, 4, it stops at 3. With fewer partner messages it ends at the
        // oldest one, and at zero it stays Long.MAX_VALUE, so no divider is shown.
        if (unreadAtOpen > 0) {
            int n = 0;
            for (int i = msgs.size() - 1; i >= 0; i--) {
                if (!msgs.get(i).mine()) {
                    firstUnread = msgs.get(i).id();
                    if (++n >= unreadAtOpen) {
                        break;
                    }
                }
            }
        }

        LocalDate day = null;
        Messages.Message prev = null;
        for (int i = 0; i < msgs.size(); i++) {
            Messages.Message m = msgs.get(i);
            LocalDate d = day(m.at());
            // A new day inserts a DayRow and resets prev, so the first bubble of a day never
            // continues the previous group.
            if (!d.equals(day)) {
                rows.add(new DayRow(dayLabel(d)));
                day = d;
                prev = null;
            }
            // The divider also breaks grouping, so the first unread message starts a fresh group.
            if (m.id() == firstUnread) {
                rows.add(new NewDivider());
                prev = null;
            }
            Messages.Message next = i + 1 < msgs.size() ? msgs.get(i + 1) : null;
            // Grouped when the sender matches and the gap is under 5 minutes: messages at 12:00
            // and 12:04 join, 12:00 and 12:06 do not.
            boolean continued = prev != null && prev.from().equals(m.from())
                    && m.at() - prev.at() < 5 * 60_000L;
            // Mirrors the conditions under which the next message would start a new group, so a
            // group's last bubble is marked exactly where it ends.
            boolean last = next == null || !next.from().equals(m.from())
                    || next.at() - m.at() >= 5 * 60_000L || !day(next.at()).equals(d)
                    || next.id() == firstUnread;
            rows.add(new Bubble(m, continued, last));
            prev = m;
        }

        // eigene abgeschickte Nachrichten stehen unten im Verlauf, solange der Dienst sie nicht bestätigt hat
        boolean chain = prev != null && prev.mine();
        for (PendingMessage p : pendingMessages) {
            if (!p.to.equals(openChat)) {
                continue;
            }
            rows.add(new Bubble(p, chain));
            chain = true;
        }

        // The typing indicator comes after all bubbles, followed by any page message.
        if (Messages.typing(openChat)) {
            rows.add(new TypingRow());
        }
        addPageMessage(rows);
    }

    private void buildRequestRows(List<Row> rows) {
        if (!addServiceState(rows)) {
            return;
        }
        // The input for sending a request comes first, above the received and sent lists.
        if (pageInput != null) {
            rows.add(inputRow);
        }
        addPageMessage(rows);

        List<Social.Request> incoming = Social.incoming();
        List<Social.Request> outgoing = Social.outgoing();

        if (!incoming.isEmpty()) {
            rows.add(new Section("Erhalten", Integer.toString(incoming.size())));
            rows.add(new Group(incoming.stream().map(r -> (Row) new RequestRow(r, true)).toList()));
        }
        if (!outgoing.isEmpty()) {
            rows.add(new Section("Gesendet", Integer.toString(outgoing.size())));
            rows.add(new Group(outgoing.stream().map(r -> (Row) new RequestRow(r, false)).toList()));
        }

        // Shown only when online, so an offline page does not claim there are no requests.
        if (incoming.isEmpty() && outgoing.isEmpty() && Social.state() == Social.State.ONLINE) {
            rows.add(new EmptyState("user-plus", "Keine offenen Anfragen",
                    "Schickt dir jemand eine Anfrage, erscheint sie hier. Oben kannst du selbst eine senden."));
        }
    }
}
