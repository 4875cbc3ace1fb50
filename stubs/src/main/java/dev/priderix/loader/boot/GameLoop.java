// Stand-in for the Heldix Loader's start (the host's part): builds the game, fires the loader's events, runs the commands.
package dev.priderix.loader.boot;

import com.mojang.blaze3d.platform.InputConstants;

import dev.priderix.loader.HeldixLoader;
import dev.priderix.loader.api.KeyMappings;
import dev.priderix.loader.api.event.ChatEvents;
import dev.priderix.loader.api.event.ClientEvents;
import dev.priderix.loader.api.event.HudEvents;
import dev.priderix.loader.api.event.WorldEvents;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * The game: a Minecraft built with the mods' key mappings, the title screen open, and one command
 * per line of standard input (blank lines and lines starting with # are skipped; each command is
 * echoed as "&gt; command"):
 * <pre>
 * tick [n]                      n client ticks, each followed by ClientEvents.TICK_END
 * press|hold|release &lt;mapping&gt;  the key bound to that key mapping goes down and up / down / up
 * key [ctrl+|shift+|alt+]&lt;key&gt;   a keyboard key (code or name: escape, enter, tab, a, f3, ...) down and up
 * type &lt;text&gt;                   typed characters
 * move &lt;x&gt; &lt;y&gt;                 the pointer to GUI coordinates (with no screen open it turns the player)
 * click &lt;x&gt; &lt;y&gt; [button]       button left (default), right, middle or 1..3
 * drag &lt;x1&gt; &lt;y1&gt; &lt;x2&gt; &lt;y2&gt; [button]
 * scroll &lt;x&gt; &lt;y&gt; &lt;amount&gt;
 * screen | hud                  draws the open screen (and the loading overlay over it) / the in-game
 *                               HUD and prints what was drawn; screen's first line ends with the window title;
 *                               hud first draws the level and prints what its renderers submitted
 * drop &lt;item&gt;                   an item entity with the item (by id) at the player's feet
 * join singleplayer &lt;world&gt; | join server &lt;host:port&gt; | leave
 * chat &lt;text&gt;                   a chat message arrives ("&lt;Name&gt; text" counts as a player's)
 * say &lt;text&gt;                    the player sends chat (chat screen, Enter)
 * pause | wait &lt;ms&gt; | quit
 * health &lt;n&gt;                   the player's health (at 0 he dies: the death screen)
 * tp &lt;x&gt; &lt;y&gt; &lt;z&gt;               moves the player
 * focus on|off                  the window gains or loses the focus
 * look &lt;name&gt;                  the player turns to face that player (eyes to eyes)
 * wear &lt;slot&gt; &lt;item&gt; [damage] an item (e.g. diamond_helmet) into head, chest, legs, feet, mainhand or offhand
 * effect &lt;name&gt; &lt;seconds&gt; [amplifier]  an effect (e.g. speed; amplifier 0 is level I), counting down each tick
 * </pre>
 * End of input quits too. Output goes to standard output, logs to standard error. After each tick
 * (and at each step of loading a world) the game draws a frame, the level and the HUD in a world and
 * the open screen and overlay, without printing it.
 */
public final class GameLoop {
    private static final PrintStream OUT = System.out;

    private final Minecraft mc;
    private final long window;

    private GameLoop(Minecraft mc) {
        this.mc = mc;
        this.window = mc.getWindow().handle();
    }

    public static int run(Path gameDir, String[] args) throws Exception {
        Minecraft mc = new Minecraft(gameDir, user(args), KeyMappings.all());
        mc.worldJoinListeners.add(m -> WorldEvents.JOIN.invoker().onJoin(m));
        mc.worldLeaveListeners.add(m -> WorldEvents.LEAVE.invoker().onLeave(m));
        mc.stopListeners.add(m -> ClientEvents.STOPPING.invoker().onStopping(m));
        mc.gui.setScreen(null);

        OUT.println("started: Heldix Loader " + HeldixLoader.version() + ", Minecraft " + HeldixLoader.minecraftVersion()
                + ", mods " + HeldixLoader.mods().stream().map(m -> m.id() + " " + m.version()).toList()
                + ", problems " + HeldixLoader.problems().size());
        for (String problem : HeldixLoader.problems()) OUT.println("problem: " + problem);

        GameLoop game = new GameLoop(mc);
        mc.frameListeners.add(m -> game.frame());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (mc.isRunning() && (line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            OUT.println("> " + line);
            if (line.equals("quit")) break;
            try {
                game.command(line);
            } catch (Exception | LinkageError | AssertionError e) {
                OUT.println("error: " + e);
                e.printStackTrace();
            }
            OUT.flush();
        }
        mc.stop();
        OUT.println("stopped");
        OUT.flush();
        return 0;
    }

    private static User user(String[] args) {
        String name = option(args, "--username", "Player");
        String uuid = option(args, "--uuid", null);
        String token = option(args, "--accessToken", "");
        if (uuid == null) {
            User offline = User.offline(name);
            return token.isEmpty() ? offline : new User(name, offline.getProfileId(), token, Optional.empty(), Optional.empty());
        }
        return new User(name, UUID.fromString(uuid), token, Optional.empty(), Optional.empty());
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }

    private void command(String line) throws Exception {
        String[] word = line.split("\\s+");
        String rest = line.length() > word[0].length() ? line.substring(word[0].length()).strip() : "";
        switch (word[0]) {
            case "tick" -> {
                int n = word.length > 1 ? Integer.parseInt(word[1]) : 1;
                for (int i = 0; i < n && mc.isRunning(); i++) {
                    mc.tick();
                    ClientEvents.TICK_END.invoker().onTick(mc);
                    mc.frame();
                }
            }
            case "press" -> mapping(rest, true, true);
            case "hold" -> mapping(rest, true, false);
            case "release" -> mapping(rest, false, true);
            case "key" -> key(rest);
            case "type" -> rest.codePoints().forEach(c -> mc.keyboardHandler.charTyped(window, new CharacterEvent(c, 0)));
            case "move" -> moveTo(num(word, 1), num(word, 2));
            case "click" -> {
                moveTo(num(word, 1), num(word, 2));
                MouseButtonInfo button = button(word, 3);
                mc.mouseHandler.onButton(window, button, MouseHandler.PRESS);
                mc.mouseHandler.onButton(window, button, MouseHandler.RELEASE);
            }
            case "drag" -> {
                MouseButtonInfo button = button(word, 5);
                moveTo(num(word, 1), num(word, 2));
                mc.mouseHandler.onButton(window, button, MouseHandler.PRESS);
                for (int step = 1; step <= 4; step++) {
                    moveTo(num(word, 1) + (num(word, 3) - num(word, 1)) * step / 4,
                            num(word, 2) + (num(word, 4) - num(word, 2)) * step / 4);
                }
                mc.mouseHandler.onButton(window, button, MouseHandler.RELEASE);
            }
            case "scroll" -> {
                moveTo(num(word, 1), num(word, 2));
                mc.mouseHandler.onScroll(window, 0, num(word, 3));
            }
            case "screen" -> screen();
            case "hud" -> hud();
            case "drop" -> drop(rest);
            case "join" -> join(word, rest);
            case "leave" -> {
                if (mc.level == null) OUT.println("not in a world");
                else mc.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
            }
            case "chat" -> chat(rest);
            case "say" -> say(rest);
            case "pause" -> mc.pauseGame(false);
            case "health" -> player().setHealth(Float.parseFloat(word[1]));
            case "tp" -> player().setPos(num(word, 1), num(word, 2), num(word, 3));
            case "focus" -> mc.getWindow().setFocused(word[1].equals("on"));
            case "look" -> look(rest);
            case "wear" -> wear(word);
            case "effect" -> effect(word);
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(word[1]);
                while (System.currentTimeMillis() < end) {
                    mc.runTasks();
                    Thread.sleep(Math.max(1, Math.min(10, end - System.currentTimeMillis())));
                }
                mc.runTasks();
            }
            default -> OUT.println("unknown command: " + word[0]);
        }
    }

    // ---- input ----

    /** The key mapping's key goes down and/or up, through the keyboard or mouse handler like a real key. */
    private void mapping(String name, boolean down, boolean up) {
        KeyMapping mapping = KeyMapping.get(name);
        if (mapping == null) {
            OUT.println("unknown key mapping: " + name);
            return;
        }
        InputConstants.Key key = mapping.getKey();
        if (mapping.isUnbound()) {
            // No key to press: the mapping itself is pressed, as a click would count.
            if (down) mapping.click();
            if (down) mapping.setDown(true);
            if (up) mapping.setDown(false);
        } else if (key.getType() == InputConstants.Type.MOUSE) {
            MouseButtonInfo button = new MouseButtonInfo(key.getValue(), 0);
            if (down) mc.mouseHandler.onButton(window, button, MouseHandler.PRESS);
            if (up) mc.mouseHandler.onButton(window, button, MouseHandler.RELEASE);
        } else {
            KeyEvent event = new KeyEvent(key.getValue(), 0, 0);
            if (down) mc.keyboardHandler.keyPress(window, KeyboardHandler.PRESS, event);
            if (up) mc.keyboardHandler.keyPress(window, KeyboardHandler.RELEASE, event);
        }
    }

    /** "[ctrl+][shift+][alt+]key": the modifier keys go down first and up last. */
    private void key(String spec) {
        String[] parts = spec.toLowerCase(Locale.ROOT).split("\\+");
        int modifiers = 0;
        int[] held = new int[parts.length - 1];
        for (int i = 0; i < parts.length - 1; i++) {
            switch (parts[i]) {
                case "ctrl", "control" -> { modifiers |= InputWithModifiers.MOD_CONTROL; held[i] = 224; }
                case "shift" -> { modifiers |= InputWithModifiers.MOD_SHIFT; held[i] = 225; }
                case "alt" -> { modifiers |= InputWithModifiers.MOD_ALT; held[i] = 226; }
                default -> throw new IllegalArgumentException("unknown modifier " + parts[i]);
            }
        }
        String last = parts[parts.length - 1];
        int code = last.matches("-?\\d+") ? Integer.parseInt(last)
                : InputConstants.getKey("key.keyboard." + last).getValue();
        int mods = 0;
        for (int i = 0; i < held.length; i++) {
            mc.keyboardHandler.keyPress(window, KeyboardHandler.PRESS, new KeyEvent(held[i], 0, mods));
            mods |= modifierBit(held[i]);
        }
        mc.keyboardHandler.keyPress(window, KeyboardHandler.PRESS, new KeyEvent(code, 0, modifiers));
        mc.keyboardHandler.keyPress(window, KeyboardHandler.RELEASE, new KeyEvent(code, 0, modifiers));
        for (int i = held.length - 1; i >= 0; i--) {
            mods &= ~modifierBit(held[i]);
            mc.keyboardHandler.keyPress(window, KeyboardHandler.RELEASE, new KeyEvent(held[i], 0, mods));
        }
    }

    private static int modifierBit(int code) {
        return switch (code) {
            case 224 -> InputWithModifiers.MOD_CONTROL;
            case 225 -> InputWithModifiers.MOD_SHIFT;
            default -> InputWithModifiers.MOD_ALT;
        };
    }

    /** The pointer to GUI coordinates (the handler takes window pixels). */
    private void moveTo(double x, double y) {
        int scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(window, x * scale, y * scale);
    }

    private static double num(String[] word, int i) {
        if (i >= word.length) throw new IllegalArgumentException("missing number " + i);
        return Double.parseDouble(word[i]);
    }

    private static MouseButtonInfo button(String[] word, int i) {
        String name = i < word.length ? word[i].toLowerCase(Locale.ROOT) : "left";
        int button = switch (name) {
            case "left" -> MouseButtonInfo.LEFT;
            case "right" -> MouseButtonInfo.RIGHT;
            case "middle" -> MouseButtonInfo.MIDDLE;
            default -> Integer.parseInt(name);
        };
        return new MouseButtonInfo(button, 0);
    }

    // ---- drawing ----

    private GuiGraphicsExtractor graphics() {
        return new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    /** A frame, as the game draws it after each tick: the level and the HUD in a world, then the open screen and the overlay. */
    private void frame() {
        drawLevel();
        GuiGraphicsExtractor g = graphics();
        if (mc.level != null && !mc.gui.hud.isHidden()) {
            drawHud(g);
        }
        drawScreen(g);
    }

    /** The open screen, then the loading overlay over it. */
    private void drawScreen(GuiGraphicsExtractor g) {
        int mouseX = (int) mc.mouseHandler.getScaledXPos();
        int mouseY = (int) mc.mouseHandler.getScaledYPos();
        if (mc.gui.screen() != null) {
            mc.gui.screen().extractRenderStateWithTooltipAndSubtitles(g, mouseX, mouseY, 1.0F);
        }
        if (mc.getOverlay() != null) {
            mc.getOverlay().extractRenderState(g, mouseX, mouseY, 1.0F);
        }
    }

    private void screen() {
        Screen screen = mc.gui.screen();
        String window = "window \"" + mc.getWindow().getTitle() + "\"";
        if (screen == null && mc.getOverlay() == null) {
            OUT.println("no screen open, " + window);
            return;
        }
        GuiGraphicsExtractor g = graphics();
        drawScreen(g);
        OUT.println("screen " + (mc.getOverlay() != null ? mc.getOverlay().getClass().getName()
                : screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\"")
                + " " + g.guiWidth() + "x" + g.guiHeight() + " " + window);
        print(g);
    }

    /** The game's HUD, then HudEvents.RENDER. */
    private void drawHud(GuiGraphicsExtractor g) {
        mc.gui.hud.extractRenderState(g, DeltaTracker.ONE);
        HudEvents.RENDER.invoker().onRender(g, DeltaTracker.ONE);
    }

    /** The level as the camera saw it last frame (nothing without a world): what its renderers submitted. */
    private SubmitNodeStorage drawLevel() {
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        mc.levelRenderer.renderLevel(mc.gameRenderer.mainCamera(), nodes);
        return nodes;
    }

    /** The level and the HUD as a frame draws them in a world: the level, the game's overlay, then HudEvents.RENDER. */
    private void hud() {
        if (mc.level == null) {
            OUT.println("no world: no HUD");
            return;
        }
        List<String> level = drawLevel().lines();
        if (!level.isEmpty()) {
            OUT.println("level " + level.size() + " draws");
            for (String drawn : level) OUT.println("  " + drawn);
        }
        if (mc.gui.hud.isHidden()) {
            OUT.println("HUD hidden");
            return;
        }
        GuiGraphicsExtractor g = graphics();
        drawHud(g);
        OUT.println("hud " + g.guiWidth() + "x" + g.guiHeight());
        print(g);
    }

    private static void print(GuiGraphicsExtractor g) {
        for (String drawn : g.dump()) OUT.println("  " + drawn);
    }

    /** An item entity holding one of the item (by id, e.g. diamond_sword) at the player's feet. */
    private void drop(String id) {
        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.tryParse(id)).orElse(Items.AIR);
        if (mc.player == null || item == Items.AIR) {
            OUT.println(mc.player == null ? "not in a world" : "unknown item: " + id);
            return;
        }
        mc.level.addFreshEntity(new ItemEntity(mc.level, mc.player.getX(), mc.player.getY(), mc.player.getZ(), new ItemStack(item)));
    }

    // ---- worlds and chat ----

    private void join(String[] word, String rest) {
        if (word.length < 3) throw new IllegalArgumentException("join singleplayer <world> | join server <host:port>");
        String target = rest.substring(word[1].length()).strip();
        switch (word[1]) {
            case "singleplayer" -> {
                mc.joinSingleplayer(target);
                OUT.println("joined singleplayer world " + target);
            }
            case "server" -> {
                Component failure = mc.joinServer(new ServerData(target, target, ServerData.Type.OTHER));
                OUT.println(failure == null ? "joined server " + target : "could not join " + target + ": " + failure.getString());
            }
            default -> throw new IllegalArgumentException("join singleplayer <world> | join server <host:port>");
        }
    }

    /** A message arrives: the loader's ChatEvents.RECEIVE, then the chat HUD. */
    private void chat(String text) {
        boolean fromPlayer = text.startsWith("<") && text.indexOf('>') > 1;
        Component message = Component.literal(text);
        ChatEvents.RECEIVE.invoker().onReceive(message, fromPlayer);
        mc.gui.hud.getChat().addMessage(message, null,
                fromPlayer ? GuiMessageSource.PLAYER : GuiMessageSource.SYSTEM_SERVER,
                fromPlayer ? GuiMessageTag.chatNotSecure() : GuiMessageTag.system());
    }

    private LocalPlayer player() {
        if (mc.player == null) throw new IllegalStateException("not in a world");
        return mc.player;
    }

    /** The player turns to face the other player of that name, eyes to eyes. */
    private void look(String name) {
        LocalPlayer me = player();
        for (AbstractClientPlayer other : mc.level.players()) {
            if (other != me && other.getGameProfile().name().equals(name)) {
                Vec3 from = me.getEyePosition(1.0F);
                Vec3 to = other.getEyePosition(1.0F);
                double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
                me.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
                me.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
                return;
            }
        }
        OUT.println("no player " + name);
    }

    /** "wear &lt;slot&gt; &lt;item&gt; [damage]": a new stack of the item into the player's equipment slot. */
    private void wear(String[] word) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(word[2])));
        if (word.length > 3) stack.setDamageValue(Integer.parseInt(word[3]));
        player().setItemSlot(EquipmentSlot.valueOf(word[1].toUpperCase(Locale.ROOT)), stack);
    }

    /** "effect &lt;name&gt; &lt;seconds&gt; [amplifier]": the effect of that name in MobEffects, for that long. */
    @SuppressWarnings("unchecked")
    private void effect(String[] word) throws ReflectiveOperationException {
        Holder<MobEffect> effect = (Holder<MobEffect>) MobEffects.class.getField(word[1].toUpperCase(Locale.ROOT)).get(null);
        player().addEffect(new MobEffectInstance(effect, Integer.parseInt(word[2]) * 20,
                word.length > 3 ? Integer.parseInt(word[3]) : 0));
    }

    /** The player opens the chat with the text in it and presses Enter. */
    private void say(String text) {
        if (mc.player == null) {
            OUT.println("not in a world");
            return;
        }
        mc.gui.setScreen(new ChatScreen(text));
        if (mc.gui.screen() instanceof ChatScreen) {
            mc.keyboardHandler.keyPress(window, KeyboardHandler.PRESS, new KeyEvent(40, 0, 0));
            mc.keyboardHandler.keyPress(window, KeyboardHandler.RELEASE, new KeyEvent(40, 0, 0));
        } else {
            OUT.println("the chat did not open (" + mc.gui.screen() + ")");
        }
    }
}
