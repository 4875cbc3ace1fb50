/*
 * Runs addon-registered chat commands that start with a dot, and drives Tab completion and a
 * suggestion box for them. register stores each command as a Command record in one shared
 * copy-on-write list. handle parses a typed chat line, looks the name up in that list and passes
 * the handler to AddonManager.userAction with a CommandContext built from the line. complete and
 * hints read the same list through active() to cycle names on Tab and draw matches above the
 * input. The names "hilfe" and "help" are reserved and answered with a list of every active
 * command.
 */
package dev.priderix.addon;

import dev.priderix.PrideRix;
import dev.priderix.api.CommandContext;
import dev.priderix.api.CommandHandler;
import dev.priderix.api.Registration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Punkt-Befehle der Addons im Chat ({@code .name argumente}), samt Tab-Ergänzung und Hinweisliste
 * über dem Eingabefeld.
 */
public final class AddonCommands {
    /**
     * One character long; handle, complete and hints skip PREFIX.length() characters and turn away
     * lines starting with "..", so a double dot goes out as ordinary chat.
     */
    public static final String PREFIX = ".";

    /** Die Hilfe gehört PrideRix selbst; kein Addon darf diese Namen belegen. */
    private static final List<String> HELP = List.of("hilfe", "help");
    /**
     * Upper bound on rows drawn by hints; matches after the first eight in sorted order are
     * dropped.
     */
    private static final int MAX_HINTS = 8;

    private AddonCommands() {
    }

    /** Ein registrierter Befehl, zugleich seine Anmeldung ({@link #cancel} entfernt ihn wieder). */
    record Command(LoadedAddon addon, String name, String usage, String description, CommandHandler handler)
            implements Registration {
        @Override
        public void cancel() {
            // Removal goes by record equality, which compares all five components.
            COMMANDS.remove(this);
        }

        @Override
        public boolean isActive() {
            // A command of a disabled addon stays in the list but reports inactive here; it counts
            // as active again only while it is still registered and its addon is active.
            return COMMANDS.contains(this) && addon.isActive();
        }

        String line() {
            // Example: name "tp" with usage "<x> <z>" gives ".tp <x> <z>"; an empty usage gives
            // just ".tp".
            return PREFIX + name + (usage.isEmpty() ? "" : " " + usage);
        }
    }

    /** Copy-on-Write: wird beim Lesen durchlaufen, während Addons Befehle an- und abmelden können. */
    private static final List<Command> COMMANDS = new CopyOnWriteArrayList<>();

    // ---------- Addon-Seite ----------

    static Registration register(LoadedAddon addon, String name, String usage, String description,
                                 CommandHandler handler) {
        // handle lowercases the typed name before lookup, so a name with uppercase letters could
        // never be reached; the pattern allows only lowercase letters, digits, _ and -.
        if (name == null || !name.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("Befehlsname darf nur a-z, 0-9, _ und - enthalten: " + name);
        }
        Objects.requireNonNull(handler, "handler");
        // Reserved names are refused outright rather than prefixed, because handle answers them
        // with help before any addon command.
        if (HELP.contains(name)) {
            throw new IllegalArgumentException("Den Befehl ." + name + " hat PrideRix selbst");
        }

        // Ein freier Name geht ohne Vorsatz – andernfalls kommt die Addon-ID davor.
        String id = addon.metadata.id;
        // Example: if addon "maps" registers "go" while "go" is taken, the command is stored as
        // "maps:go"; if "maps:go" is taken too, the next line throws.
        String unique = find(name) == null ? name : id + ":" + name;
        if (find(unique) != null) {
            throw new IllegalArgumentException("Befehl ." + unique + " ist schon registriert");
        }
        if (!unique.equals(name)) {
            PrideRix.LOGGER.warn("Heldix-Addon {}: Befehl .{} gibt es schon, erreichbar als .{}",
                    addon.name(), name, unique);
        }

        // Usage and description are stripped so line() and the help list show no stray outer
        // whitespace.
        Command command = new Command(addon, unique, AddonSettings.text(usage).strip(),
                AddonSettings.text(description).strip(), handler);
        COMMANDS.add(command);
        return command;
    }

    /**
     * Linear scan returning the first match; register keeps names unique, so at most one command
     * can match.
     */
    private static Command find(String name) {
        for (Command command : COMMANDS) {
            if (command.name().equals(name)) {
                return command;
            }
        }
        return null;
    }

    /**
     * Builds a fresh list, so callers may sort or change it without touching COMMANDS; help,
     * matches, hints and names all read through here.
     */
    public static List<Command> active() {
        List<Command> result = new ArrayList<>();
        for (Command command : COMMANDS) {
            if (command.addon().isActive()) {
                result.add(command);
            }
        }
        result.sort((a, b) -> a.name().compareTo(b.name()));
        return result;
    }

    // ---------- Chat-Seite ----------

    /**
     * Erkennt Punkt-Befehle; {@code true} = behandelt, die Nachricht wird nicht verschickt.
     *
     * @param addToHistory {@code true}, wenn die Zeile in den Eingabeverlauf des Chats soll.
     */
    public static boolean handle(String message, boolean addToHistory) {
        if (message == null) {
            return false;
        }
        String text = message.strip();
        // Turns away lines without the prefix, a lone ".", and any line starting with "..".
        if (!text.startsWith(PREFIX) || text.length() < PREFIX.length() + 1 || text.startsWith(".."
        )) {
            return false;
        }
        String body = text.substring(PREFIX.length());
        int space = body.indexOf(' ');
        // Example: ".Tp 10  20" gives body "Tp 10  20", name "tp" and rest "10  20".
        String name = (space < 0 ? body : body.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : body.substring(space + 1).strip();

        Command command = find(name);
        // Unknown names return false, so the chat screen sends the line to the server unchanged.
        if (command == null && !HELP.contains(name)) {
            return false; // unbekannter Punkt-Befehl: ganz normal verschicken
        }

        Minecraft mc = Minecraft.getInstance();

        // The line enters the input history only after it is known to be handled here.
        if (addToHistory) {
            mc.gui.hud.getChat().addRecentChat(text);
        }

        // A null command at this point means a reserved help name was typed.
        if (command == null) {
            help();
            return true;
        }
        // Befehle abgeschalteter Addons laufen nicht.
        if (!command.addon().isActive()) {
            system("Das Addon " + command.addon().name() + " ist abgeschaltet (siehe Heldix-Menü → Mods & Addons).");
            return true;
        }

        // rest is already stripped, so the split yields no empty first element; "10  20" becomes
        // ["10", "20"].
        List<String> args = rest.isEmpty() ? List.of() : List.of(rest.split("\\s+"));
        AddonContext context = command.addon().context;
        CommandContext ctx = new CommandContext() {
            @Override
            public String name() {
                return name;
            }

            @Override
            public List<String> args() {
                return args;
            }

            @Override
            public String arg(int index) {
                // Unlike args(), this lowercases; an index outside the list gives "" instead of
                // throwing.
                return index >= 0 && index < args.size() ? args.get(index).toLowerCase(Locale.ROOT) : "";
            }

            @Override
            public String argsText() {
                return rest;
            }

            @Override
            public void reply(String reply) {
                // Replies go through the addon's own context, so they appear with the addon's name
                // as prefix.
                context.chat(reply);
            }
        };
        // Ausführung als Benutzeraktion des Addons über den AddonManager.
        AddonManager.userAction(command.addon(), "Befehl ." + command.name(), () -> command.handler().run(ctx));
        // Returning true keeps the dot line from being sent to the server once the handler has
        // been passed on.
        return true;
    }

    /** Listet alle Befehle aktiver Addons auf. */
    private static void help() {
        // Uses active(), so commands of disabled addons are left out and the list is sorted by
        // name.
        List<Command> commands = active();
        if (commands.isEmpty()) {
            system("Keine Addon-Befehle. Addons gibt es im Heldix-Menü unter Mods & Addons → Store.");
            return;
        }
        system("Addon-Befehle (Tab ergänzt den Namen):");
        for (Command command : commands) {
            String description = command.description().isEmpty() ? "" : " – " + command.description();
            system("  " + command.line() + description + " (" + command.addon().name() + ")");
        }
    }

    /** Ausgabe direkt in den lokalen Chatverlauf, mit PrideRix als Absender. */
    private static void system(String message) {
        // Same colour as AddonContext.chat, but with a fixed "[PrideRix] " label.
        Component prefix = Component.literal("[PrideRix] ")
                .withStyle((UnaryOperator<Style>) s -> s.withColor(TextColor.fromRgb(0x7DD3FC)));
        Minecraft.getInstance().gui.hud.getChat()
                .addClientSystemMessage(Component.empty().append(prefix).append(Component.literal(message)));
    }

    // ---------- Tab und Hinweisliste ----------

    private static List<String> matches(String typed) {
        // Only "hilfe" is offered as a help entry, never "help"; the result is sorted so complete
        // can cycle through it in order.
        List<String> names = new ArrayList<>();
        for (Command command : active()) {
            if (command.name().startsWith(typed)) {
                names.add(command.name());
            }
        }
        if ("hilfe".startsWith(typed)) {
            names.add("hilfe");
        }
        names.sort(String::compareTo);
        return names;
    }

    /**
     * Tab im Chatfeld: vervollständigt Punkt-Befehle. Ist der Name schon genau getroffen, springt
     * Tab zum nächsten Befehl, nach dem letzten wieder zum ersten.
     *
     * @return ersetzter Wert oder {@code null}, wenn hier nichts zu tun ist (kein Punkt, schon ein
     *         Argument, keine Treffer).
     */
    public static String complete(String value) {
        // Once a space is present an argument is being typed, so Tab is left to the normal chat
        // handling.
        if (value == null || !value.startsWith(PREFIX) || value.contains(" ")
                || value.startsWith("..")) {
            return null;
        }
        // With no active addon commands Tab does nothing, even for ".hilfe".
        if (active().isEmpty()) {
            return null;
        }
        String typed = value.substring(PREFIX.length()).toLowerCase(Locale.ROOT);
        List<String> all = matches("");
        // Cycling example: with names [alpha, beta, hilfe], ".beta" becomes ".hilfe" and ".hilfe"
        // wraps to ".alpha"; ".b" is not exact, so the prefix branch below returns ".beta".
        int exact = all.indexOf(typed); // schon genau getroffen → zum nächsten Eintrag
        if (exact >= 0) {
            return PREFIX + all.get((exact + 1) % all.size());
        }
        List<String> found = matches(typed);
        return found.isEmpty() ? null : PREFIX + found.getFirst();
    }

    /**
     * Zeichnet über dem Eingabefeld eine Liste passender Befehle mit Beschreibung und Addon-Namen.
     */
    public static void hints(GuiGraphicsExtractor g, String value, int inputX, int inputY) {
        // Unlike complete, input with a space still shows hints, but only for the exactly named
        // command.
        if (value == null || !value.startsWith(PREFIX) || value.startsWith("..")) {
            return;
        }
        String body = value.substring(PREFIX.length());
        int space = body.indexOf(' ');
        String typed = (space < 0 ? body : body.substring(0, space)).toLowerCase(Locale.ROOT);

        List<String[]> lines = new ArrayList<>();
        for (Command command : active()) {
            // Before the first space any name starting with the typed text fits; after it only the
            // exact name does.
            boolean fits = space < 0 ? command.name().startsWith(typed)
                    : command.name().equals(typed);
            if (fits) {
                lines.add(new String[]{command.line(),
                        command.description() + " · " + command.addon().name()});
            }
        }
        if (lines.isEmpty()) {
            return;
        }
        // The help row is added only when at least one command matched, so it never appears on its
        // own.
        if (space < 0 && "hilfe".startsWith(typed)) {
            lines.add(new String[]{".hilfe", "Alle Addon-Befehle anzeigen"});
        }
        // subList returns a view over the first eight rows, which the loops below modify in place.
        if (lines.size() > MAX_HINTS) {
            lines = lines.subList(0, MAX_HINTS);
        }

        Font font = Minecraft.getInstance().font;
        // Befehlsspalte höchstens zwei Drittel des Platzes, die Beschreibung bekommt den Rest.
        int room = Math.max(60, g.guiWidth() - inputX - 12);
        int left = 0;
        for (String[] line : lines) {
            line[0] = cut(font, line[0], room * 2 / 3);
            left = Math.max(left, font.width(line[0]));
        }
        int width = left + 10;
        for (String[] line : lines) {
            line[1] = cut(font, line[1], room - left - 10);
            width = Math.max(width, left + 10 + font.width(line[1]));
        }

        // Rows are 12 pixels high with 4 pixels of padding, and the box sits 3 pixels above the
        // input field.
        int row = 12;
        int height = lines.size() * row + 4;
        int x = inputX;
        int y = inputY - height - 3;
        // Semi-transparent background first, then a one-pixel accent strip on the left edge drawn
        // over it.
        g.fill(x, y, x + width + 8, y + height, 0xD0000000);
        g.fill(x, y, x + 1, y + height, 0xFF38BDF8);
        int ly = y + 3;
        for (String[] line : lines) {
            g.text(font, line[0], x + 5, ly, 0xFF7DD3FC, false);
            g.text(font, line[1], x + 5 + left + 10, ly, 0xFFB9CBE6, false);
            ly += row;
        }
    }

    /**
     * Returns text unchanged when it fits; otherwise shortens it so text plus ellipsis stays
     * within maxWidth, or gives "" when not even the ellipsis fits.
     */
    private static String cut(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Zu schmal selbst für die Auslassungspunkte.
        if (maxWidth <= font.width("…")) {
            return "";
        }
        // Cuts to the width left after the ellipsis and strips trailing spaces, so the ellipsis
        // does not sit after a gap.
        return font.plainSubstrByWidth(text, maxWidth - font.width("…")).stripTrailing() + "…";
    }

    /** Die Namen aller Befehle aktiver Addons. */
    public static List<String> names() {
        // Same order as active(), that is, sorted by name.
        return active().stream().map(Command::name).toList();
    }
}
