// Stand-in for Minecraft's KeyMapping: only what PrideRix uses; plain bodies.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A named binding ("key.jump", "key.priderix.menu") from an action to a key. Input reaches it
 * through {@link #click}/{@link #set} (by key) or {@link #click()}/{@link #setDown} (on the
 * mapping itself); the game reads it with {@link #isDown} and {@link #consumeClick}.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    protected InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        synchronized (KeyMapping.class) {
            KeyMapping replaced = ALL.put(name, this);
            if (replaced != null) {
                List<KeyMapping> onKey = MAP.get(replaced.key);
                if (onKey != null) {
                    onKey.remove(replaced);
                }
            }
            MAP.computeIfAbsent(this.key, k -> new ArrayList<>()).add(this);
        }
    }

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYBOARD, keyCode, category);
    }

    // ---- input, by key -------------------------------------------------------------------------

    /** One press of the key: each mapping on it counts a click. */
    public static synchronized void click(InputConstants.Key key) {
        for (KeyMapping mapping : MAP.getOrDefault(key, List.of())) {
            mapping.clickCount++;
        }
    }

    /** The key went down or up: every mapping on it follows. */
    public static synchronized void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : new ArrayList<>(MAP.getOrDefault(key, List.of()))) {
            mapping.setDown(down);
        }
    }

    /** Lets go of every mapping, e.g. when a screen opens. */
    public static synchronized void releaseAll() {
        for (KeyMapping mapping : ALL.values()) {
            mapping.release();
        }
    }

    /** Rebuilds the key lookup after keys were changed with {@link #setKey}. */
    public static synchronized void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) {
            MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    /** The mapping with that name, or null. */
    public static synchronized KeyMapping get(String name) {
        return ALL.get(name);
    }

    /** Every mapping made so far, in creation order. */
    public static synchronized Collection<KeyMapping> all() {
        return List.copyOf(ALL.values());
    }

    // ---- input, on the mapping -----------------------------------------------------------------

    /** One press: counts a click, as {@link #click(InputConstants.Key)} does for the key. */
    public void click() {
        clickCount++;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Up, with no clicks left. */
    public void release() {
        this.isDown = false;
        this.clickCount = 0;
    }

    // ---- reading -------------------------------------------------------------------------------

    public boolean isDown() {
        return isDown;
    }

    /** Takes one counted click; false when there is none. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /** Binds another key; call {@link #resetMapping()} afterwards. */
    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    /** Whether both are bound to the same key. */
    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public boolean matches(InputConstants.Key key) {
        return !isUnbound() && this.key.equals(key);
    }

    /**
     * This stub matches only key-code bindings. The game also matches mappings bound by scancode,
     * using the event's scancode.
     */
    public boolean matches(KeyEvent event) {
        return this.key.getType() == InputConstants.Type.KEYBOARD && !isUnbound() && this.key.getValue() == event.key();
    }

    /** The key's saved name, e.g. "key.keyboard.c". */
    public String saveString() {
        return key.getName();
    }

    /** The bound key as a player reads it, e.g. "C". */
    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = Integer.compare(category.order(), other.category.order());
        return byCategory != 0 ? byCategory : I18n.get(name).compareTo(I18n.get(other.name));
    }

    @Override
    public String toString() {
        return name + "=" + key.getName() + (isDown ? " (down)" : "") + (clickCount > 0 ? " clicks=" + clickCount : "");
    }

    /** A group on the controls screen, named by an identifier. */
    public record Category(Identifier id) {
        private static final List<Category> SORT_ORDER = new CopyOnWriteArrayList<>();

        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));
        public static final Category MISC = register(Identifier.withDefaultNamespace("misc"));
        public static final Category MULTIPLAYER = register(Identifier.withDefaultNamespace("multiplayer"));
        public static final Category GAMEPLAY = register(Identifier.withDefaultNamespace("gameplay"));
        public static final Category INVENTORY = register(Identifier.withDefaultNamespace("inventory"));
        public static final Category CREATIVE = register(Identifier.withDefaultNamespace("creative"));

        /**
         * Registers a category. Its namespace's language file, if the game has one, becomes
         * available to I18n.
         */
        public static Category register(Identifier id) {
            Category category = new Category(id);
            if (!SORT_ORDER.contains(category)) {
                SORT_ORDER.add(category);
            }
            I18n.loadNamespace(id.getNamespace());
            return category;
        }

        public int order() {
            int index = SORT_ORDER.indexOf(this);
            return index < 0 ? Integer.MAX_VALUE : index;
        }

        public Component label() {
            return Component.translatable(id.toLanguageKey("key.category"));
        }
    }
}
