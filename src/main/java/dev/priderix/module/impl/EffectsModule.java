/*
 * Lists the player's active effects, one row each with icon, name and level, remaining time and a
 * draining bar. entries() rebuilds the rows on every call. The longest map, kept between calls,
 * holds the largest duration seen per effect, and this sets the bar's full length. draw sizes the
 * panel from the widest text and paints the rows, mirrored when the style's align index is 2. It
 * also registers one hotspot per row, with a tooltip from details().
 */
package dev.priderix.module.impl;

import dev.priderix.hud.HudStyles;
import dev.priderix.module.HudModule;
import dev.priderix.module.Setting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.effect.MobEffects;

/**
 * Ersatz für die kleinen Effekt-Symbole, die Minecraft oben rechts zeigt:
 * Name, Stufe und Restzeit stehen untereinander, dazu ein Balken, der
 * abläuft. Die Vanilla-Symbole lassen sich ausblenden.
 */
public class EffectsModule extends HudModule {
    /**
     * Rows are 24 px apart and the icon is 18 px tall. The bar sits 1.5 px below the icon, and the
     * panel height leaves out the last row's 4 px gap.
     */
    private static final int ICON = 18;
    private static final int ROW = 24;
    /**
     * Indexed by level, so levels 2 to 10 get numerals.
     */
    private static final String[] ROMAN = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    /** Längste gesehene Restzeit je Effekt – der Balken ist der Rest daran. */
    private final Map<Holder<MobEffect>, Integer> longest = new HashMap<>();

    public EffectsModule() {
        super("effects", "Trank-Effekte", "Aktive Effekte mit Restzeit", false, 9999, 4);
    }

    /** Ob die Vanilla-Symbole ausgeblendet werden: Modul aktiv und Option an. */
    public boolean hidesVanilla() {
        return isEnabled() && option("hideVanilla", true);
    }

    /**
     * Holds everything one row needs, computed once in entries(). remaining is the bar fraction in
     * 0..1, and ending marks finite effects for which endsWithin(200) holds.
     */
    private record Entry(Holder<MobEffect> effect, Component name, Component time,
                         MobEffectCategory category, boolean ending, boolean infinite,
                         boolean ambient, float remaining) {}

    @Override
    protected long draw(GuiGraphicsExtractor g, Minecraft mc, int x, int y) {
        List<Entry> entries = entries(mc);
        if (entries.isEmpty()) return size(0, 0);

        HudStyles.Resolved s = HudStyles.current();
        boolean names = option("names", true);
        boolean bars = option("bars", true);

        // textW covers the widest time and, with names on, the widest name; it is at least 30 px
        // when bars are shown.
        int textW = 0;
        for (Entry e : entries) {
            textW = Math.max(textW, HudStyles.width(e.time(), false));
            if (names) textW = Math.max(textW, HudStyles.width(e.name(), false));
        }
        textW = Math.max(textW, bars ? 30 : 0);

        int width = stable(s.padLeft + ICON + 5 + textW + s.padRight);
        // With padY 4 and two entries the height is 8 + 48 - 4 = 52.
        int height = s.padY * 2 + entries.size() * ROW - 4;
        background(g, x, y, width, height);

        boolean mirror = s.alignIndex() == 2;
        int rowY = y + s.padY;
        long now = System.currentTimeMillis();
        for (Entry e : entries) {
            // Was bald endet, blinkt.
            float alpha = e.ending() ? 0.45f + 0.55f * (float) Math.abs(Math.sin(now / 260.0)) : 1f;
            // Ending effects fade between alpha 0.45 and 1.0, with |sin(now / 260)| repeating
            // about every 817 ms. The alpha goes into the white icon tint: 0.45 gives 114, so
            // 0x72FFFFFF.
            int iconColor = ((int) (alpha * 255f) << 24) | 0xFFFFFF;

            // Gespiegelt: Symbol rechts, Text links davon.
            int iconX = mirror ? x + width - s.padRight - ICON : x + s.padLeft;
            // Mirrored, the text column ends 5 px left of the icon, and each line is right-aligned
            // within textW.
            int textX = mirror ? iconX - 5 - textW : iconX + ICON + 5;

            g.blitSprite(RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(e.effect()),
                    iconX, rowY, ICON, ICON, iconColor);

            int nameColor = e.category() == MobEffectCategory.HARMFUL ? 0xFFFCA5A5 : s.textColor();
            int timeColor = e.ending() ? 0xFFFDE68A : s.labelColor();
            if (names) {
                int nw = HudStyles.width(e.name(), false);
                HudStyles.text(g, e.name(), mirror ? textX + textW - nw : textX, rowY, nameColor, false);
                int tw = HudStyles.width(e.time(), false);
                HudStyles.text(g, e.time(), mirror ? textX + textW - tw : textX, rowY + 10, timeColor, false);
            } else {
                int tw = HudStyles.width(e.time(), false);
                HudStyles.text(g, e.time(), mirror ? textX + textW - tw : textX, rowY + 4,
                        e.ending() ? 0xFFFDE68A : nameColor, false);
            }
            // Infinite effects get no bar; the bar spans textW starting at textX.
            if (bars && !e.infinite()) {
                int barColor = e.ending() ? 0xFFFDE68A
                        : e.category() == MobEffectCategory.HARMFUL ? 0xFFFCA5A5 : s.accent();
                HudStyles.bar(g, textX, rowY + ICON + 1.5f, textW, 1.5f, e.remaining(), barColor);
            }

            // Trefffläche je Zeile mit ausführlichem Tooltip.
            hotspot("effect:" + entries.indexOf(e), s.padLeft - 2, rowY - y - 1,
                    width - s.padLeft - s.padRight + 4, 22.0f, details(e));
            // The hotspot above is placed relative to the panel origin and named by the row's
            // index in entries.
            rowY += ROW;
        }
        return size(width, height);
    }

    /** Tooltip-Zeilen zu einem Effekt. */
    private static List<String> details(Entry e) {
        // Three lines, or four for ambient effects: name, time or no limit, and category. Any
        // category other than harmful or beneficial reads as neutral.
        List<String> lines = new java.util.ArrayList<>();
        lines.add(e.name().getString());
        lines.add(e.infinite() ? "Ohne Zeitlimit" : "Restzeit " + e.time().getString());
        lines.add(switch (e.category()) {
            case HARMFUL -> "Schädlicher Effekt";
            case BENEFICIAL -> "Nützlicher Effekt";
            default -> "Neutraler Effekt";
        });
        if (e.ambient()) lines.add("Von einem Leuchtfeuer oder einer Quelle in der Nähe");
        return lines;
    }

    private List<Entry> entries(Minecraft mc) {
        List<Entry> entries = new ArrayList<>();
        if (mc.player != null && mc.level != null) {
            // Restzeit nach der aktuellen Tickrate der Welt.
            float tickrate = mc.level.tickRateManager().tickrate();

            // Copies the player's effects, so filtering and sorting leave the original collection
            // untouched.
            List<MobEffectInstance> active = new ArrayList<>(mc.player.getActiveEffects());
            // Effekte ohne Symbol werden nicht gezeigt.
            active.removeIf(e -> !e.showIcon());
            // Infinite effects map to Integer.MAX_VALUE, so the reversed order puts them first,
            // followed by the longest remaining durations.
            active.sort(Comparator
                    .<MobEffectInstance>comparingInt(e -> e.isInfiniteDuration()
                            ? Integer.MAX_VALUE : e.getDuration()).reversed());

            // Drops stored maxima of effects that are no longer active, so an effect applied again
            // measures its bar against its new duration.
            longest.keySet().removeIf(effect -> active.stream()
                    .noneMatch(e -> e.getEffect().equals(effect)));
            for (MobEffectInstance effect : active) {
                int duration = effect.getDuration();
                // merge keeps the larger of the stored and current duration. On the first call the
                // bar is 1.0, and a stored 1200 with 300 left gives 0.25. The max <= 0 check
                // avoids dividing by zero, and infinite effects stay full.
                int max = longest.merge(effect.getEffect(), duration, Math::max);
                float remaining = effect.isInfiniteDuration() || max <= 0
                        ? 1f : Math.clamp((float) duration / max, 0f, 1f);

                entries.add(new Entry(effect.getEffect(),
                        name(effect.getEffect(), effect.getAmplifier()),
                        MobEffectUtil.formatDuration(effect, 1.0f, tickrate),
                        effect.getEffect().value().getCategory(),
                        !effect.isInfiniteDuration() && effect.endsWithin(200),
                        effect.isInfiniteDuration(),
                        effect.isAmbient(), remaining));
            }
        }
        // Vorschau-Einträge, wenn nichts aktiv ist.
        if (entries.isEmpty() && isPreviewing()) {
            // The two samples appear only while previewing with no real entries; the second is
            // marked ending, so it blinks and uses the warning colour.
            entries.add(new Entry(MobEffects.SPEED, name(MobEffects.SPEED, 1),
                    net.minecraft.network.chat.Component.literal("1:30"),
                    MobEffectCategory.BENEFICIAL, false, false, false, 0.75f));
            entries.add(new Entry(MobEffects.STRENGTH, name(MobEffects.STRENGTH, 0),
                    net.minecraft.network.chat.Component.literal("0:08"),
                    MobEffectCategory.BENEFICIAL, true, false, false, 0.1f));
        }
        return entries;
    }

    private static Component name(Holder<MobEffect> effect, int amplifier) {
        // Level is amplifier + 1: amplifier 0 returns the plain name, 1 appends II, and levels
        // above 10 append the number, e.g. 11.
        Component name = effect.value().getDisplayName();
        int level = amplifier + 1;
        if (level <= 1) return name;
        // Bis X römisch, danach als Zahl.
        return name.copy().append(" " + (level < ROMAN.length ? ROMAN[level] : Integer.toString(level)));
    }

    // --- Optionen ------------------------------------------------------------

    @Override
    public java.util.List<Setting> styleOptions() {
        // hideVanilla is not among the style options; it appears only in settings().
        java.util.List<Setting> options = super.styleOptions();
        options.add(toggle("names", "Namen zeigen", "", true));
        options.add(toggle("bars", "Restzeit als Balken", "", true));
        return options;
    }

    @Override
    public java.util.List<Setting> settings() {
        // Inserted at indices 0 to 2, ahead of the inherited settings.
        java.util.List<Setting> settings = super.settings();
        settings.add(0, toggle("names", "Namen zeigen",
                "Name und Stufe des Effekts über der Restzeit", true));
        settings.add(1, toggle("bars", "Restzeit als Balken",
                "Balken unter der Zeit, der mit der Zeit kürzer wird", true));
        settings.add(2, toggle("hideVanilla", "Vanilla-Symbole ausblenden",
                "Die kleinen Symbole oben rechts von Minecraft", true));
        return settings;
    }
}
