package dev.priderix.module.impl;

import dev.priderix.PrideRix;
import dev.priderix.hud.Notifications;
import dev.priderix.module.Setting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * Chat-Verbesserungen: dezent mit Uhrzeit, gleiche Nachrichten direkt hintereinander als „(3×)" gestapelt
 * statt zugespammt, und Strg+Klick kopiert die Nachricht in die Zwischenablage. Nur lokale Anzeige –
 * gesendet wird nichts anderes als ohne das Modul.
 */
public class ChatModule extends dev.priderix.module.Module {
    private static final List<String> FORMATS = List.of("14:05", "14:05:09");
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter LONG = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Strips the leading "[HH:mm] " or "[HH:mm:ss] " and a trailing " (n×)". A message that itself
     * starts with such a timestamp loses it too.
     */
    private static final Pattern DECORATION = Pattern.compile("^\\[\\d{2}:\\d{2}(:\\d{2})?] |\\s\\(\\d+×\\)$");

    /**
     * lastText is the undecorated text of the previous incoming message. lastShown is the exact
     * component returned for it. count is the current run length.
     */
    private String lastText;
    private Component lastShown;
    private int count;

    public ChatModule() {
        super("chat", "Chat", "Uhrzeit, gleiche Nachrichten stapeln, Strg+Klick kopiert", false, 0, 0);
    }

    /**
     * Bereitet eine eingehende Nachricht auf: Uhrzeit davor, und ein Text, der dem vorigen gleicht,
     * ersetzt dessen Anzeige und wird als „(n×)" dahinter gezählt.
     */
    public Component process(ChatComponent chat, Component content) {
        // Resetting lastText means a run never continues across disabling or a null message.
        if (!isEnabled() || content == null) {
            lastText = null;
            return content;
        }
        String text = content.getString();
        Component result = content;
        // equals() is checked before removeNewest, so a removal only happens for a real repeat. If
        // removal fails, counting restarts at 1 and "(n×)" never appears beside a copy that was
        // not removed.
        if (option("stack", true) && text.equals(lastText) && removeNewest(chat, lastShown)) {
            count++;
            // Appending to a copy leaves the incoming component untouched.
            result = content.copy().append(Component.literal(" (" + count + "×)").withStyle(ChatFormatting.GRAY));
        } else {
            count = 1;
        }
        // The stored raw text means comparisons ignore the timestamp and the counter.
        lastText = text;
        if (option("time", true)) {
            String time = LocalTime.now().format((int) option("format", 0.0) == 1 ? LONG : SHORT);
            result = Component.literal("[" + time + "] ").withStyle(ChatFormatting.DARK_GRAY).append(result);
        }
        // Must be the exact object returned, because removeNewest matches the newest chat message
        // by identity.
        lastShown = result;
        return result;
    }

    /**
     * Entfernt die zuletzt angezeigte Nachricht, damit die mit „(n×)" ergänzte Neufassung sie ersetzt
     * statt daneben zu stehen – per Reflection auf die Felder des Chats. Bei jedem Fehler bleibt die
     * Nachricht schlicht stehen.
     */
    private static boolean removeNewest(ChatComponent chat, Component shown) {
        if (shown == null || !reflect()) return false;
        try {
            List<GuiMessage> messages = (List<GuiMessage>) allMessages.get(chat);
            // Identity check: if another message arrived in between, nothing is removed.
            if (messages.isEmpty() || messages.getFirst().content() != shown) return false;
            messages.removeFirst();
            // Rebuilds the wrapped lines so the removed message disappears from view.
            refreshTrimmed.invoke(chat);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            PrideRix.LOGGER.warn("Chat: Nachricht nicht stapelbar", e);
            // Any failure switches stacking off for the rest of the session; the flag is static
            // and never cleared.
            reflectionFailed = true;
            return false;
        }
    }

    private static Field allMessages;
    private static Field trimmedMessages;
    private static Method refreshTrimmed;
    private static boolean reflectionFailed;

    /** Holt einmalig die benötigten Chat-Felder; nach einem Fehler wird es nicht erneut versucht. */
    private static boolean reflect() {
        // This check must come first: a partial lookup can leave allMessages set even though the
        // other members failed.
        if (reflectionFailed) return false;
        if (allMessages != null) return true;
        try {
            // If these names are not present at runtime, the lookup throws and both stacking and
            // copying stay off.
            allMessages = ChatComponent.class.getDeclaredField("allMessages");
            trimmedMessages = ChatComponent.class.getDeclaredField("trimmedMessages");
            refreshTrimmed = ChatComponent.class.getDeclaredMethod("refreshTrimmedMessages");
            allMessages.setAccessible(true);
            trimmedMessages.setAccessible(true);
            refreshTrimmed.setAccessible(true);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            PrideRix.LOGGER.warn("Chat-Verbesserungen: Zugriff auf den Chat nicht möglich", e);
            reflectionFailed = true;
            return false;
        }
    }

    /**
     * Strg+Klick auf eine Chatzeile kopiert den Text der ganzen Nachricht.
     *
     * @return {@code true}, wenn dieses Modul den Klick verbraucht hat – sonst reagiert der Chat ganz normal
     */
    public boolean click(MouseButtonEvent event) {
        // Returning false lets the chat handle the click normally.
        if (!isEnabled() || !option("copy", true)
                || !Minecraft.getInstance().hasControlDown()) return false;
        String text = messageAt(event.x(), event.y());
        if (text == null) return false;
        Minecraft.getInstance().keyboardHandler.setClipboard(text);
        Notifications.show("chat-copy", "Nachricht kopiert", text, null);
        return true;
    }

    /** Die Nachricht unter der Maus, ohne Uhrzeit und Stapelzähler ({@code null} ausserhalb). */
    public static String messageAt(double mouseX, double mouseY) {
        var mc = Minecraft.getInstance();
        var chat = mc.gui.hud.getChat();
        // The collector is fed by the chat's clickable-text pass; nothing is drawn.
        var lines = new LineFinder((float) mouseX, (float) mouseY, mc.font.lineHeight);
        chat.captureClickableText(lines, mc.getWindow().getGuiScaledHeight(), mc.gui.hud.getGuiTicks(),
                ChatComponent.DisplayMode.FOREGROUND);
        if (lines.hit == null || !reflect()) return null;
        try {
            for (var line : (List<GuiMessage.Line>) trimmedMessages.get(chat)) {
                // Identity match between the captured line and the stored wrapped line.
                if (line.content() == lines.hit) {
                    // Die Zeile ist nur ein umbrochener Ausschnitt – gelesen wird die ganze Nachricht.
                    return DECORATION.matcher(line.parent().content().getString()).replaceAll("");
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Unlike removeNewest, a read failure here does not disable reflection.
            PrideRix.LOGGER.warn("Chat: Nachricht nicht lesbar", e);
        }
        return null;
    }

    /**
     * Sammelt beim Klick-Durchlauf des Chats die Zeile unter der Maus, statt etwas zu zeichnen.
     */
    private static final class LineFinder implements ActiveTextCollector {
        private final float mouseX;
        private final float mouseY;
        private final int lineHeight;
        private Parameters parameters = new Parameters(new Matrix3x2f());
        FormattedCharSequence hit;

        LineFinder(float mouseX, float mouseY, int lineHeight) {
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.lineHeight = lineHeight;
        }

        @Override
        public Parameters defaultParameters() {
            return parameters;
        }

        @Override
        public void defaultParameters(Parameters parameters) {
            this.parameters = parameters;
        }

        @Override
        public void accept(TextAlignment alignment, int x, int y, Parameters params,
                FormattedCharSequence text) {
            // Transforms the mouse position into the line's local coordinates via the inverse
            // pose.
            var local = new Matrix3x2f(params.pose()).invert().transformPosition(
                    new Vector2f(mouseX, mouseY));
            int width = Minecraft.getInstance().font.width(text);
            int left = alignment.calculateLeft(x, width);
            // Hit box: 1 px above the line, one line height tall, 4 px horizontal slack, and at
            // least 20 px wide so short lines stay clickable.
            if (local.y < y - 1 || local.y >= y + lineHeight || local.x < left - 4
                    || local.x > left + Math.max(width, 20) + 4) return;
            // Later matching lines overwrite earlier ones, so the last match wins.
            hit = text;
        }

        @Override
        public void acceptScrolling(Component text, int centerX, int left, int right,
                int top, int bottom, Parameters params) {
            // Scrollende Texte werden nicht ausgewertet.
        }
    }

    @Override
    public List<Setting> settings() {
        var settings = super.settings();
        settings.add(toggle("time", "Uhrzeit", "Zeit vor jeder Nachricht", true));
        settings.add(choice("format", "Uhrzeit-Format", "", FORMATS, 0));
        settings.add(toggle("stack", "Gleiche Nachrichten stapeln",
                "Wiederholungen direkt hintereinander als „(3×)“ zusammenfassen", true));
        settings.add(toggle("copy", "Strg+Klick kopiert",
                "Mit gedrückter Strg-Taste auf eine Nachricht klicken kopiert ihren Text", true));
        return settings;
    }
}
