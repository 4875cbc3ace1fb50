/*
 * Turns an addon key code into a Minecraft InputConstants key: a static table maps the code to a
 * name suffix, which is looked up as "key.keyboard." plus that name. Codes missing from the table
 * or rejected by the lookup end up as UNKNOWN, leaving the key unbound. migrate checks already
 * stored bindings and resets those that are unparseable or still sit on the raw code read as a
 * keyboard key, saving the options once if anything changed.
 */
package dev.priderix.addon;

import com.mojang.blaze3d.platform.InputConstants;

import dev.priderix.PrideRix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Übersetzt den Tastencode eines Addons über den Tastennamen von {@link InputConstants} in eine
 * Minecraft-Taste.
 */
final class AddonKeys {

    private AddonKeys() {
    }

    /**
     * Code to name suffix, filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(32, "space");
        NAMES.put(39, "apostrophe");
        NAMES.put(44, "comma");
        NAMES.put(45, "minus");
        NAMES.put(46, "period");
        NAMES.put(47, "slash");
        // Codes 48 to 57 map to "0" through "9".
        for (int i = 0; i <= 9; i++) {
            NAMES.put(48 + i, String.valueOf(i));
        }
        NAMES.put(59, "semicolon");
        NAMES.put(61, "equal");
        for (char c = 'A'; c <= 'Z'; c++) {
            NAMES.put((int) c, String.valueOf(Character.toLowerCase(c)));
            // Upper- and lowercase letter codes share one name, e.g. both 65 and 97 resolve to
            // "a".
            NAMES.put((int) Character.toLowerCase(c), String.valueOf(Character.toLowerCase(c)));
        }
        NAMES.put(91, "left.bracket");
        NAMES.put(92, "backslash");
        NAMES.put(93, "right.bracket");
        NAMES.put(96, "grave.accent");

        NAMES.put(256, "escape");
        NAMES.put(257, "enter");
        NAMES.put(258, "tab");
        NAMES.put(259, "backspace");
        NAMES.put(260, "insert");
        NAMES.put(261, "delete");
        NAMES.put(262, "right");
        NAMES.put(263, "left");
        NAMES.put(264, "down");
        NAMES.put(265, "up");
        NAMES.put(266, "page.up");
        NAMES.put(267, "page.down");
        NAMES.put(268, "home");
        NAMES.put(269, "end");
        NAMES.put(280, "caps.lock");
        NAMES.put(281, "scroll.lock");
        NAMES.put(282, "num.lock");
        NAMES.put(283, "print.screen");
        NAMES.put(284, "pause");
        // Codes 290 to 313 map to "f1" through "f24".
        for (int i = 0; i < 24; i++) {
            NAMES.put(290 + i, "f" + (i + 1));
        }
        // Codes 320 to 329 map to "keypad.0" through "keypad.9".
        for (int i = 0; i <= 9; i++) {
            NAMES.put(320 + i, "keypad." + i);
        }
        NAMES.put(330, "keypad.decimal");
        NAMES.put(331, "keypad.divide");
        NAMES.put(332, "keypad.multiply");
        NAMES.put(333, "keypad.subtract");
        NAMES.put(334, "keypad.add");
        NAMES.put(335, "keypad.enter");
        NAMES.put(336, "keypad.equal");
        NAMES.put(340, "left.shift");
        NAMES.put(341, "left.control");
        NAMES.put(342, "left.alt");
        NAMES.put(343, "left.win");
        NAMES.put(344, "right.shift");
        NAMES.put(345, "right.control");
        NAMES.put(346, "right.alt");
        NAMES.put(347, "right.win");
        NAMES.put(348, "menu");
    }

    /**
     * Übersetzt den Code in eine Taste. Ist der Code unbekannt, wird {@code UNKNOWN} zurückgegeben,
     * die Taste bleibt also frei; für jeden Code außer -1 wird das geloggt.
     */
    static InputConstants.Key toMinecraft(int code) {
        String name = NAMES.get(code);
        if (name == null) {
            // -1 means "no key" and is not logged; every other unmapped code is warned about.
            if (code != -1) {
                PrideRix.LOGGER.warn("Heldix-Addons: Tastencode {} ist unbekannt – Taste bleibt frei", code);
            }
            return InputConstants.UNKNOWN;
        }
        // If InputConstants rejects the built name with a RuntimeException, the key is left
        // unbound rather than failing registration.
        try {
            return InputConstants.getKey("key.keyboard." + name);
        } catch (RuntimeException e) {
            return InputConstants.UNKNOWN;
        }
    }

    /**
     * Setzt Addon-Tasten auf ihre Standardtaste zurück, wenn die gespeicherte Belegung ungültig ist
     * oder noch auf dem rohen Addon-Code als Tastaturtaste liegt, der von der Standardtaste abweicht.
     * Wurde etwas geändert, werden die Optionen gespeichert.
     */
    static void migrate(List<AddonManager.Key> keys) {
        Minecraft minecraft = Minecraft.getInstance();
        // Before options exist there are no stored bindings to check.
        if (minecraft == null || minecraft.options == null) {
            return;
        }
        boolean changed = false;
        for (AddonManager.Key key : keys) {
            KeyMapping mapping = key.mapping();
            int raw = key.apiCode();
            // The raw code read directly as a keyboard key, i.e. the binding produced without
            // translation; -1 has no such form.
            InputConstants.Key wrong = raw == -1
                ? null : InputConstants.Type.KEYBOARD.getOrCreate(raw);
            InputConstants.Key current;
            try {
                // The stored binding is parsed back from its save string; a parse failure counts
                // as invalid.
                current = InputConstants.getKey(mapping.saveString());
            } catch (RuntimeException e) {
                current = null;
            }
            // Invalid means unparseable, or a keyboard key with a negative value other than
            // UNKNOWN itself.
            boolean invalid = current == null
                || (current.getType() == InputConstants.Type.KEYBOARD && current.getValue() < 0
                    && !current.equals(InputConstants.UNKNOWN));
            // Counts as stale only if the raw-code key differs from the default and the mapping
            // currently matches it; a user binding to any other key is left alone.
            boolean old = wrong != null && !wrong.equals(mapping.getDefaultKey()) && mapping.matches(wrong);
            if (!invalid && !old) {
                continue;
            }
            mapping.setKey(mapping.getDefaultKey());
            changed = true;
        }
        if (changed) {
            // Mapping lookups are rebuilt after all setKey calls and the options are saved once,
            // not per key.
            KeyMapping.resetMapping();
            minecraft.options.save();
            PrideRix.LOGGER.info("Heldix-Addons: alte Tastenbelegung auf die richtigen Standardtasten gesetzt");
        }
    }
}
