/*
 * Builds the badge glyph shown before player names as a chat component, drawn in a bitmap font
 * picked by size. Each Role ties a private-use glyph, a server-side badge key, a label and a
 * Group, and lazily builds its hover tooltip. symbol() styles one glyph with the font for a scale,
 * white color and that tooltip, and prefix() puts the glyph and a space before a name.
 * roleAtStart() reads the first character of such text back into a Role. Font descriptions are
 * created on first use per scale and cached in a shared static array.
 */
package dev.priderix.social;

import dev.priderix.PrideRix;
import dev.priderix.ui.Ui;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Das Abzeichen vor dem Namen, in eigener Schriftart je Größe. */
public final class Badge {
    /** Das Zeichen des Spieler-Abzeichens. */
    public static final String CHAR = "\uE000";

    /** Größte Schriftgröße; darüber wird auf diesen Wert begrenzt. */
    public static final int MAX_SCALE = 8;

    /** Eine Schriftart je Größe, bei Bedarf angelegt. */
    private static final FontDescription[] FONTS = new FontDescription[MAX_SCALE + 1];

    /**
     * Each group's label becomes the gray second line of a role's tooltip.
     */
    public enum Group {
        PLAYER("Spielt mit PrideRix"),
        TEAM("PrideRix-Team"),
        COMMUNITY("Community-Abzeichen"),
        ADDON("Hat ein Addon im Heldix-Store");

        private final String label;

        Group(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * All glyphs are distinct single characters, which roleAtStart relies on to map a first
     * character to exactly one role.
     */
    public enum Role {
        PLAYER("\uE000", null, "PrideRix-Spieler", Group.PLAYER),

        ADMIN("\uE001", "admin", "Team-Admin", Group.TEAM),
        TEAM_DEVELOPER("\uE004", "developer-team", "Entwickler", Group.TEAM),
        MODERATOR("\uE002", "moderator", "Moderator", Group.TEAM),
        SUPPORTER("\uE005", "supporter", "Supporter", Group.TEAM),
        DESIGNER("\uE006", "designer", "Designer", Group.TEAM),
        TESTER("\uE007", "tester", "Tester", Group.TEAM),

        PARTNER("\uE008", "partner", "Partner", Group.COMMUNITY),
        CREATOR("\uE009", "creator", "Creator", Group.COMMUNITY),
        AMBASSADOR("\uE00A", "ambassador", "Botschafter", Group.COMMUNITY),

        DEVELOPER("\uE003", "developer", "Addon-Entwickler", Group.ADDON);

        private final String glyph;
        private final String key;
        private final String label;
        private final Group group;
        /**
         * Built on the first tooltip() call and reused afterwards.
         */
        private Component tooltip;

        Role(String glyph, String key, String label, Group group) {
            this.glyph = glyph;
            this.key = key;
            this.label = label;
            this.group = group;
        }

        public String glyph() {
            return glyph;
        }

        /** Der {@code badge}-Wert, über den {@link #of} den Rang findet. */
        public String key() {
            return key;
        }

        public String label() {
            return label;
        }

        public Group group() {
            return group;
        }

        /**
         * The result is the role label, then a newline and the group label in gray, for example
         * "Moderator" over "PrideRix-Team".
         */
        public Component tooltip() {
            if (tooltip == null) {
                tooltip = Component.literal(label)
                        .append(Component.literal("\n" + group.label()).withStyle(ChatFormatting.GRAY));
            }
            return tooltip;
        }

        /** {@code null} oder ein unbekannter Wert ergibt {@link #PLAYER}. */
        public static Role of(String badge) {
            // PLAYER has a null key, so equals never matches it here; it is reached only through
            // the fallback below. Matching is exact, so "developer" gives DEVELOPER and
            // "developer-team" gives TEAM_DEVELOPER.
            if (badge != null) {
                for (Role role : values()) {
                    if (badge.equals(role.key)) return role;
                }
            }
            return PLAYER;
        }
    }

    private Badge() {
    }

    /**
     * Index 0 of FONTS stays unused because the scale is clamped to 1 through MAX_SCALE first.
     */
    static FontDescription font(int scale) {
        int s = Math.clamp(scale, 1, MAX_SCALE);
        if (FONTS[s] == null) {
            // The largest size uses the plain "badge" font, and smaller sizes use a numbered one:
            // scale 12 clamps to 8 and gives "badge", while scale 0 clamps to 1 and gives
            // "badge_1".
            FONTS[s] = new FontDescription.Resource(PrideRix.id(s == MAX_SCALE ? "badge" : "badge_" + s));
        }
        return FONTS[s];
    }

    /** Spieler-Abzeichen in Weiß, mit Beschreibung als Tooltip. */
    public static MutableComponent symbol() {
        return symbol(Role.PLAYER);
    }

    public static MutableComponent symbol(Role role) {
        return symbol(role, Ui.scale());
    }

    public static MutableComponent symbol(Role role, int scale) {
        // Only the glyph itself gets the badge font, so the text appended after it keeps its own
        // style.
        return Component.literal(role.glyph())
                .withStyle(Style.EMPTY.withFont(font(scale))
                        .withColor(0xFFFFFF)
                        .withHoverEvent(new HoverEvent.ShowText(role.tooltip())));
    }

    public static Component prefix(Component name) {
        return prefix(name, Role.PLAYER);
    }

    public static Component prefix(Component name, Role role) {
        return prefix(name, role, Ui.scale());
    }

    public static Component prefix(Component name, Role role, int scale) {
        // The glyph comes first, so roleAtStart on the result gives back the same role.
        return Component.empty()
                .append(symbol(role, scale))
                .append(Component.literal(" "))
                .append(name);
    }

    /** Der Rang, dessen Zeichen am Anfang des Textes steht, sonst {@code null}. */
    public static Role roleAtStart(Component text) {
        if (text == null) return null;
        String plain = text.getString();
        if (plain.isEmpty()) return null;
        // One UTF-16 unit suffices because every glyph is a single character in the private-use
        // area.
        String first = plain.substring(0, 1);
        for (Role role : Role.values()) {
            if (role.glyph().equals(first)) return role;
        }
        return null;
    }
}
