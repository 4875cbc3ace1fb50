// Stand-in for Minecraft's InputConstants: only what PrideRix uses; plain bodies.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Keys by type and code. Keyboard codes follow this game's HID-style numbering (4 = A ... 29 = Z,
 * 30..39 = 1..0, 40 Enter, 41 Escape, 42 Backspace, 43 Tab, 44 Space, 58.. F1.., 79..82 arrows,
 * 224..231 the modifier keys); mouse buttons are 1 left, 2 middle, 3 right. Names are
 * "key.keyboard.&lt;name&gt;" and "key.mouse.&lt;name&gt;", as saved in options.txt.
 */
public final class InputConstants {
    private static final Map<String, Integer> KEYBOARD_CODES = new HashMap<>();
    private static final Map<Integer, String> KEYBOARD_NAMES = new HashMap<>();
    private static final Map<Integer, String> KEYBOARD_DISPLAY = new HashMap<>();

    static {
        // These codes differ from the game, which uses GLFW key codes (A is 65, Space is 32) and
        // 0-based mouse buttons (0 left, 1 right, 2 middle).
        for (int i = 0; i < 26; i++) {
            char c = (char) ('a' + i);
            name(4 + i, String.valueOf(c), String.valueOf(Character.toUpperCase(c)));
        }
        for (int i = 1; i <= 9; i++) {
            name(29 + i, String.valueOf(i), String.valueOf(i));
        }
        name(39, "0", "0");
        name(40, "enter", "Enter");
        name(41, "escape", "Escape");
        name(42, "backspace", "Backspace");
        name(43, "tab", "Tab");
        name(44, "space", "Space");
        name(45, "minus", "-");
        name(46, "equal", "=");
        name(47, "left.bracket", "[");
        name(48, "right.bracket", "]");
        name(49, "backslash", "\\");
        name(51, "semicolon", ";");
        name(52, "apostrophe", "'");
        name(53, "grave.accent", "`");
        name(54, "comma", ",");
        name(55, "period", ".");
        name(56, "slash", "/");
        name(57, "caps.lock", "Caps Lock");
        for (int i = 1; i <= 12; i++) {
            name(57 + i, "f" + i, "F" + i);
        }
        name(70, "print.screen", "Print Screen");
        name(71, "scroll.lock", "Scroll Lock");
        name(72, "pause", "Pause");
        name(73, "insert", "Insert");
        name(74, "home", "Home");
        name(75, "page.up", "Page Up");
        name(76, "delete", "Delete");
        name(77, "end", "End");
        name(78, "page.down", "Page Down");
        name(79, "right", "Right Arrow");
        name(80, "left", "Left Arrow");
        name(81, "down", "Down Arrow");
        name(82, "up", "Up Arrow");
        name(83, "num.lock", "Num Lock");
        name(84, "keypad.divide", "Keypad /");
        name(85, "keypad.multiply", "Keypad *");
        name(86, "keypad.subtract", "Keypad -");
        name(87, "keypad.add", "Keypad +");
        name(88, "keypad.enter", "Keypad Enter");
        for (int i = 1; i <= 9; i++) {
            name(88 + i, "keypad." + i, "Keypad " + i);
        }
        name(98, "keypad.0", "Keypad 0");
        name(99, "keypad.decimal", "Keypad .");
        name(103, "keypad.equal", "Keypad =");
        for (int i = 13; i <= 24; i++) {
            name(91 + i, "f" + i, "F" + i);
        }
        name(118, "menu", "Menu");
        name(224, "left.control", "Left Control");
        name(225, "left.shift", "Left Shift");
        name(226, "left.alt", "Left Alt");
        name(227, "left.win", "Left Win");
        name(228, "right.control", "Right Control");
        name(229, "right.shift", "Right Shift");
        name(230, "right.alt", "Right Alt");
        name(231, "right.win", "Right Win");
    }

    private static void name(int code, String name, String display) {
        KEYBOARD_CODES.put(name, code);
        KEYBOARD_NAMES.put(code, name);
        KEYBOARD_DISPLAY.put(code, display);
    }

    /** No key. */
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    private InputConstants() {
    }

    /** The key a name stands for, e.g. "key.keyboard.c" or "key.mouse.left"; unknown names throw. */
    public static Key getKey(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Unknown key name: null");
        }
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.equals("key.keyboard.unknown")) {
            return UNKNOWN;
        }
        if (lower.startsWith("key.keyboard.")) {
            String rest = lower.substring("key.keyboard.".length());
            Integer code = KEYBOARD_CODES.get(rest);
            if (code != null) {
                return Type.KEYBOARD.getOrCreate(code);
            }
            if (rest.matches("\\d+")) {
                return Type.KEYBOARD.getOrCreate(Integer.parseInt(rest));
            }
        } else if (lower.startsWith("key.mouse.")) {
            String rest = lower.substring("key.mouse.".length());
            switch (rest) {
                case "left" -> {
                    return Type.MOUSE.getOrCreate(1);
                }
                case "middle" -> {
                    return Type.MOUSE.getOrCreate(2);
                }
                case "right" -> {
                    return Type.MOUSE.getOrCreate(3);
                }
                default -> {
                    if (rest.matches("\\d+")) {
                        return Type.MOUSE.getOrCreate(Integer.parseInt(rest));
                    }
                }
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /** The keyboard key of a key event. */
    public static Key getKey(KeyEvent event) {
        // The result is always a keyboard key, even for key code -1, where the game falls back to
        // a scancode key built from the event's scancode.
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    public enum Type {
        KEYBOARD("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            Key existing = keys.get(value);
            if (existing != null) {
                return existing;
            }
            // Built outside the map: naming may initialise InputConstants, which creates UNKNOWN.
            Key created = new Key(this, value, nameOf(this, value));
            Key raced = keys.putIfAbsent(value, created);
            return raced != null ? raced : created;
        }

        private String nameOf(Type type, int value) {
            if (type == KEYBOARD) {
                String known = value == -1 ? "unknown" : KEYBOARD_NAMES.get(value);
                return prefix + "." + (known != null ? known : String.valueOf(value));
            }
            if (type == MOUSE) {
                return prefix + "." + switch (value) {
                    case 1 -> "left";
                    case 2 -> "middle";
                    case 3 -> "right";
                    default -> String.valueOf(value);
                };
            }
            return prefix + "." + value;
        }
    }

    /** One key: its type, code and saved name. Keys are interned per type and code. */
    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /** The key as a player reads it, e.g. "C", "Right Shift", "Middle Button". */
        public Component getDisplayName() {
            return Component.literal(displayText());
        }

        /**
         * The names here are fixed English text, unlike the game, which translates key names and
         * asks GLFW for the keyboard layout's label of printable keys.
         */
        public String displayText() {
            if (type == Type.KEYBOARD) {
                if (value == -1) {
                    return "Not Bound";
                }
                String display = KEYBOARD_DISPLAY.get(value);
                return display != null ? display : "Key " + value;
            }
            if (type == Type.MOUSE) {
                return switch (value) {
                    case 1 -> "Left Button";
                    case 2 -> "Middle Button";
                    case 3 -> "Right Button";
                    default -> "Button " + value;
                };
            }
            return "Scancode " + value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key other && other.type == type && other.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
