/*
 * Redirects selected Minecraft client methods into static methods of dev/priderix/transform/Hooks
 * by editing their ASM class trees. targets() names the classes by internal name, and transform()
 * switches on that same name, either patching inline or handing the node to a private helper for
 * that class. Each patch finds a method by name and descriptor, then uses Patches to add code at
 * its head, before its returns or at its tail, to replace matching calls, or to rewrite a returned
 * value. Hook descriptors are mostly assembled from the shared constants, so each hook's parameter
 * list must match exactly what the injected code leaves on the operand stack.
 */
package dev.priderix.transform;

import dev.priderix.loader.api.transform.ClassTransformer;
import dev.priderix.loader.api.transform.Code;
import dev.priderix.loader.api.transform.PatchException;
import dev.priderix.loader.api.transform.Patches;

import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Klassen-Transformer, der die Minecraft-Client-Klassen über {@link Patches}
 * mit den Hooks verbindet.
 */
public final class HeldixPatches implements ClassTransformer, Opcodes {

    /**
     * Constants without a leading L are JVM internal names used as owners; those written as
     * "L...;" are type descriptors ready to splice into method descriptors, and where a bare name
     * serves as a parameter type the code wraps it itself as "L" + name + ";".
     */
    private static final String HOOKS = "dev/priderix/transform/Hooks";
    private static final String CAMERA = "net/minecraft/client/Camera";
    private static final String MINECRAFT = "net/minecraft/client/Minecraft";
    private static final String MOUSE = "net/minecraft/client/MouseHandler";
    private static final String GRAPHICS = "net/minecraft/client/gui/GuiGraphicsExtractor";
    private static final String SELECTION_LIST = "net/minecraft/client/gui/components/AbstractSelectionList";
    private static final String TITLE = "net/minecraft/client/gui/screens/TitleScreen";
    private static final String SCREEN = "net/minecraft/client/gui/screens/Screen";
    private static final String GAME_RENDERER = "net/minecraft/client/renderer/GameRenderer";
    private static final String DEBUG_OVERLAY = "net/minecraft/client/gui/components/DebugScreenOverlay";
    private static final String FRAMERATE = "com/mojang/blaze3d/platform/FramerateLimitTracker";
    private static final String LOADING = "net/minecraft/client/gui/screens/LoadingOverlay";
    private static final String GUI = "net/minecraft/client/gui/Gui";
    private static final String CLIENT_PLAYER = "net/minecraft/client/player/AbstractClientPlayer";
    private static final String PLAYER_SKIN = "Lnet/minecraft/world/entity/player/PlayerSkin;";
    private static final String CAPE_LAYER = "net/minecraft/client/renderer/entity/layers/CapeLayer";
    private static final String COLLECTOR = "net/minecraft/client/renderer/SubmitNodeCollector";
    /**
     * Full descriptor of SubmitNodeCollector.submitModel; the cape patch reuses everything after
     * its "(" to build the matching hook signature.
     */
    private static final String SUBMIT_MODEL = "(Lnet/minecraft/client/model/Model;Ljava/lang/Object;"
        + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;III)V";
    private static final String AVATAR_STATE = "Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;";
    /**
     * Serves both as the descriptor of EntityRenderer.submit and as that of the static
     * cosmeticEntity hook, because the static hook takes exactly the four parameters and no
     * renderer instance.
     */
    private static final String ENTITY_SUBMIT = "(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;"
        + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;"
        + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V";
    private static final String HUD = "net/minecraft/client/gui/Hud";
    private static final String ENTITY = "net/minecraft/world/entity/Entity";
    private static final String KEYBOARD_INPUT = "net/minecraft/client/player/KeyboardInput";
    private static final String KEY_MAPPING = "net/minecraft/client/KeyMapping";
    private static final String CHAT = "net/minecraft/client/gui/components/ChatComponent";
    private static final String CHAT_SCREEN = "net/minecraft/client/gui/screens/ChatScreen";
    private static final String TAB_LIST = "net/minecraft/client/gui/components/PlayerTabOverlay";
    private static final String ENTITY_RENDERER = "net/minecraft/client/renderer/entity/EntityRenderer";
    private static final String COMPONENT = "Lnet/minecraft/network/chat/Component;";
    private static final String EDIT_BOX = "Lnet/minecraft/client/gui/components/EditBox;";
    private static final String SUGGESTIONS = "Lnet/minecraft/client/gui/components/CommandSuggestions;";
    private static final String LEVEL_LOADING = "net/minecraft/client/gui/screens/LevelLoadingScreen";
    private static final String CONNECT = "net/minecraft/client/gui/screens/ConnectScreen";
    private static final String DELTA = "Lnet/minecraft/client/DeltaTracker;";
    private static final String G = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;";
    private static final String L_TITLE = "Lnet/minecraft/client/gui/screens/TitleScreen;";
    private static final String PIPELINE = "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;";
    private static final String IDENTIFIER = "Lnet/minecraft/resources/Identifier;";

    /**
     * Set.of throws on a duplicate element, so listing a name twice fails as soon as this is
     * called; every name here has its own case in transform, while SCREEN is only ever used as a
     * type.
     */
    @Override
    public Set<String> targets() {
        return Set.of(
            CAMERA, MINECRAFT, MOUSE, GRAPHICS, SELECTION_LIST, TITLE, GAME_RENDERER, DEBUG_OVERLAY,
            FRAMERATE, LOADING, GUI, CLIENT_PLAYER, CAPE_LAYER, HUD, ENTITY, KEYBOARD_INPUT, CHAT,
            CHAT_SCREEN, TAB_LIST, ENTITY_RENDERER, LEVEL_LOADING, CONNECT);
    }

    @Override
    public void transform(String className, ClassNode node) {
        switch (className) {
            case CAMERA -> camera(node);
            // createTitle's returned string is passed through windowTitle, and the hook's result
            // becomes the window title.
            case MINECRAFT -> Patches.modifyReturnValue(Patches.method(node, "createTitle", "()Ljava/lang/String;"),
                HOOKS, "windowTitle", "(Ljava/lang/String;)Ljava/lang/String;");
            case MOUSE -> mouse(node);
            case GRAPHICS -> graphics(node);
            case SELECTION_LIST -> selectionList(node);
            case TITLE -> titleScreen(node);
            case GAME_RENDERER -> {
                var update = Patches.method(node, "update", "(" + DELTA + ")V");
                // At each return of the void update method the injected code pushes this
                // renderer's requested post-effect list and hands it to postEffects, which returns
                // nothing, so the stack is empty again before the original RETURN.
                Patches.beforeReturns(update, () -> Code.begin()
                    .loadThis().invokeVirtual(GAME_RENDERER, "getRequestedPostEffects", "()Ljava/util/List;")
                    .invokeStatic(HOOKS, "postEffects", "(Ljava/util/List;)V"));
            }
            case DEBUG_OVERLAY -> debugOverlay(node);
            case LOADING -> loadingOverlay(node);
            case FRAMERATE -> Patches.modifyReturnValue(Patches.method(node, "getFramerateLimit", "()I"),
                HOOKS, "framerateLimit", "(I)I");
            case GUI -> {
                var setScreen = Patches.method(node, "setScreen", "(L" + SCREEN + ";)V");
                // The hook receives the incoming screen, and its result is written with ASTORE 1;
                // in an instance method slot 0 holds this and slot 1 the first parameter, so all
                // code after the head sees the replacement screen instead of the argument.
                Patches.head(setScreen, Code.begin()
                    .loadArg(setScreen, 0)
                    .invokeStatic(HOOKS, "replaceScreen", "(L" + SCREEN + ";)L" + SCREEN + ";")
                    .add(new VarInsnNode(ASTORE, 1)));
            }
            case CLIENT_PLAYER -> {
                var skin = Patches.method(node, "getSkin", "()" + PLAYER_SKIN);
                // At each return the skin being returned is already on the stack; loadThis adds
                // the player beneath nothing else, and playerSkin's result becomes the value
                // actually returned.
                Patches.beforeReturns(skin, () -> Code.begin()
                    .loadThis()
                    .invokeStatic(HOOKS, "playerSkin", "(" + PLAYER_SKIN + "L" + CLIENT_PLAYER + ";)" + PLAYER_SKIN));
            }
            case CAPE_LAYER -> {
                var submit = Patches.method(node, "submit", "(Lcom/mojang/blaze3d/vertex/PoseStack;L"
                    + COLLECTOR + ";I" + AVATAR_STATE + "FF)V");
                // Each submitModel call becomes a static capeModel call whose descriptor is
                // SUBMIT_MODEL with the collector prepended, e.g.
                // "(Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/model/Model;...III)V",
                // so the receiver already on the stack becomes the first argument and the stack
                // shape matches the original invocation.
                Patches.replaceCalls(submit, COLLECTOR, "submitModel", SUBMIT_MODEL, call -> Code.begin()
                    .invokeStatic(HOOKS, "capeModel", "(L" + COLLECTOR + ";" + SUBMIT_MODEL.substring(1)));
                // At the head cosmeticLayer gets the layer plus parameters 0 to 3 (pose stack,
                // collector, int and avatar state); the two trailing float parameters are not
                // passed.
                Patches.head(submit, Code.begin()
                    .loadThis()
                    .loadArgs(submit, 0, 1, 2, 3)
                    .invokeStatic(HOOKS, "cosmeticLayer", "(Lnet/minecraft/client/renderer/entity/layers/"
                        + "CapeLayer;Lcom/mojang/blaze3d/vertex/PoseStack;L" + COLLECTOR + ";I" + AVATAR_STATE + ")V"));
            }
            case HUD -> hud(node);
            case LEVEL_LOADING, CONNECT -> {
                // LEVEL_LOADING and CONNECT share this patch, so both screens must declare
                // extractRenderState with this same descriptor; loadingTips receives the screen
                // typed as Screen together with the graphics argument.
                var render = Patches.method(node, "extractRenderState", "(" + G + "IIF)V");
                // Lade-Tipps nach dem vanilla Rendern zeichnen
                Patches.beforeReturns(render, () -> Code.begin()
                    .loadThis().loadArg(render, 0)
                    .invokeStatic(HOOKS, "loadingTips", "(L" + SCREEN + ";" + G + ")V"));
            }
            case ENTITY -> {
                var turn = Patches.method(node, "turn", "(DD)V");
                // turn receives the entity and both double arguments, and its boolean result is
                // what cancelAtHead acts on, so the hook decides whether the original rotation
                // code runs.
                Patches.cancelAtHead(turn, Code.begin()
                    .loadThis().loadArgs(turn, 0, 1)
                    .invokeStatic(HOOKS, "turn", "(L" + ENTITY + ";DD)Z"));
            }
            case KEYBOARD_INPUT -> {
                var tick = Patches.method(node, "tick", "()V");
                // The call index counts matching isDown calls in tick from 0, so cases 5 and 6 are
                // the sixth and seventh such calls; every other call yields null and is not
                // rewritten.
                Patches.replaceCalls(tick, KEY_MAPPING, "isDown", "()Z", call -> switch (call) {
                    // The static hook takes the KeyMapping that was the call's receiver and
                    // returns the same boolean isDown would have left on the stack.
                    case 5 -> Code.begin().invokeStatic(HOOKS, "sneakKey", "(L" + KEY_MAPPING + ";)Z");
                    case 6 -> Code.begin().invokeStatic(HOOKS, "sprintKey", "(L" + KEY_MAPPING + ";)Z");
                    default -> null;
                });
            }
            case CHAT -> {
                var add = Patches.method(node, "addMessage",
                    "(Lnet/minecraft/network/chat/Component;"
                        + "Lnet/minecraft/network/chat/MessageSignature;"
                        + "Lnet/minecraft/client/multiplayer/chat/GuiMessageSource;"
                        + "Lnet/minecraft/client/multiplayer/chat/GuiMessageTag;)V");
                // As with setScreen, chatMessage's result is stored into slot 1, the first
                // parameter, so the component the method goes on to use is the hook's.
                Patches.head(add, Code.begin()
                    .loadThis().loadArg(add, 0)
                    .invokeStatic(HOOKS, "chatMessage", "(L" + CHAT + ";" + COMPONENT + ")" + COMPONENT)
                    .add(new VarInsnNode(ASTORE, 1)));
            }
            case CHAT_SCREEN -> {
                var click = Patches.method(node, "mouseClicked",
                    "(Lnet/minecraft/client/input/MouseButtonEvent;Z)Z");
                // If chatClick returns true, the injected branch pushes 1 and returns it, so
                // mouseClicked reports the click as handled without running its own body; on false
                // the original code continues.
                Patches.head(click, Code.begin()
                    .loadThis().getField(CHAT_SCREEN, "commandSuggestions", SUGGESTIONS)
                    .loadArg(click, 0)
                    .invokeStatic(HOOKS, "chatClick", "(" + SUGGESTIONS
                        + "Lnet/minecraft/client/input/MouseButtonEvent;)Z")
                    .ifTrue(Code.begin().insn(ICONST_1).insn(IRETURN)));
                var input = Patches.method(node, "handleChatInput", "(Ljava/lang/String;Z)V");
                // The text and boolean flag of handleChatInput go to chatInput, whose boolean
                // result is what cancelAtHead acts on.
                Patches.cancelAtHead(input, Code.begin()
                    .loadArgs(input, 0, 1)
                    .invokeStatic(HOOKS, "chatInput", "(Ljava/lang/String;Z)Z"));
                var key = Patches.method(node, "keyPressed", "(Lnet/minecraft/client/input/KeyEvent;)Z");
                // Same early-return pattern as mouseClicked: a true result from chatKey makes
                // keyPressed return true before its own key handling.
                Patches.head(key, Code.begin()
                    .loadThis().getField(CHAT_SCREEN, "input", EDIT_BOX)
                    .loadArg(key, 0)
                    .invokeStatic(HOOKS, "chatKey", "(" + EDIT_BOX
                        + "Lnet/minecraft/client/input/KeyEvent;)Z")
                    .ifTrue(Code.begin().insn(ICONST_1).insn(IRETURN)));
                // Chat-Hinweise nach dem Rendern zur Eingabezeile zeichnen
                var render = Patches.method(node, "extractRenderState", "(" + G + "IIF)V");
                // chatHints receives the screen's input box, read from its field, and the graphics
                // argument.
                Patches.tail(render, Code.begin()
                    .loadThis().getField(CHAT_SCREEN, "input", EDIT_BOX)
                    .loadArg(render, 0)
                    .invokeStatic(HOOKS, "chatHints", "(" + EDIT_BOX + G + ")V"));
            }
            case TAB_LIST -> tabList(node);
            case ENTITY_RENDERER -> {
                var nameTag = Patches.method(node, "getNameTag",
                    "(L" + ENTITY + ";)" + COMPONENT);
                var submit = Patches.method(node, "submit", ENTITY_SUBMIT);
                // At each return the name component is on the stack; the entity argument is pushed
                // after it and nameTag's result is returned instead.
                Patches.beforeReturns(nameTag, () -> Code.begin()
                    .loadArg(nameTag, 0)
                    .invokeStatic(HOOKS, "nameTag", "(" + COMPONENT + "L" + ENTITY + ";)" + COMPONENT));
                // No loadThis here: cosmeticEntity is static and shares ENTITY_SUBMIT, so it
                // receives exactly submit's four parameters.
                Patches.head(submit, Code.begin()
                    .loadArgs(submit, 0, 1, 2, 3)
                    .invokeStatic(HOOKS, "cosmeticEntity", ENTITY_SUBMIT));
            }
            // Leaves unlisted classes unchanged; with the current targets set every listed name
            // hits a case above.
            default -> {
            }
        }
    }

    /** Tab-Liste: Spielernamen und Footer über die Hooks leiten. */
    private static void tabList(ClassNode node) {
        var name = Patches.method(node, "getNameForDisplay",
            "(Lnet/minecraft/client/multiplayer/PlayerInfo;)" + COMPONENT);
        // tabName receives the display name about to be returned plus the PlayerInfo argument, and
        // its result replaces the name.
        Patches.beforeReturns(name, () -> Code.begin()
            .loadArg(name, 0)
            .invokeStatic(HOOKS, "tabName", "(" + COMPONENT
                + "Lnet/minecraft/client/multiplayer/PlayerInfo;)" + COMPONENT));
        // Jeden GETFIELD auf footer durch den Hook leiten
        var render = Patches.method(node, "extractRenderState",
            "(" + G + "ILnet/minecraft/world/scores/Scoreboard;"
                + "Lnet/minecraft/world/scores/Objective;)V");
        // Collects every GETFIELD of PlayerTabOverlay.footer inside extractRenderState.
        var reads = Patches.find(render, insn -> insn instanceof FieldInsnNode field
            && field.getOpcode() == GETFIELD && field.owner.equals(TAB_LIST) && field.name.equals("footer"));
        // Throwing when no read is found makes a changed method body fail the transform loudly
        // instead of leaving the footer silently unhooked.
        if (reads.isEmpty()) {
            throw new PatchException(TAB_LIST + ".extractRenderState liest footer nicht");
        }
        for (var read : reads) {
            // Inserted directly after each read: the footer component is on the stack, tabFooter
            // consumes it and pushes a replacement, so every use of that read sees the hook's
            // value.
            render.instructions.insert(read, Code.begin()
                .invokeStatic(HOOKS, "tabFooter", "(" + COMPONENT + ")" + COMPONENT).build());
        }
    }

    /** Kamera: FOV sowie Gier- und Nickwinkel über die Hooks. */
    private static void camera(ClassNode node) {
        Patches.modifyReturnValue(Patches.method(node, "calculateFov", "(F)F"),
            HOOKS, "fov", "(F)F");
        var align = Patches.method(node, "alignWithEntity", "(F)V");
        // Both view-angle getters become static hooks that take the entity receiver followed by
        // the original float argument and return the angle to use.
        Patches.replaceCalls(align, "net/minecraft/world/entity/Entity", "getViewYRot", "(F)F",
            call -> Code.begin().invokeStatic(HOOKS, "cameraYaw", "(L" + ENTITY + ";F)F"));
        Patches.replaceCalls(align, "net/minecraft/world/entity/Entity", "getViewXRot", "(F)F",
            call -> Code.begin().invokeStatic(HOOKS, "cameraPitch", "(L" + ENTITY + ";F)F"));
    }

    /**
     * HUD: das erste Crosshair-Sprite über den Hook zeichnen und die vanilla
     * Status-Effekte bei Bedarf ausblenden.
     */
    private static void hud(ClassNode node) {
        var crosshair = Patches.method(node, "extractCrosshair",
            "(" + G + "Lnet/minecraft/client/DeltaTracker;)V");
        // Only call 0, the first blitSprite in extractCrosshair, goes to crosshair, whose
        // descriptor prepends the graphics receiver; later blitSprite calls yield null and are not
        // rewritten.
        Patches.replaceCalls(crosshair, GRAPHICS, "blitSprite",
            "(" + PIPELINE + IDENTIFIER + "IIII)V", call -> switch (call) {
                case 0 -> Code.begin().invokeStatic(HOOKS, "crosshair", "(" + G
                    + PIPELINE + IDENTIFIER + "IIII)V");
                default -> null;
            });
        var effects = Patches.method(node, "extractEffects",
            "(" + G + "Lnet/minecraft/client/DeltaTracker;)V");
        // hideVanillaEffects takes no arguments, so whether extractEffects is skipped cannot
        // depend on its graphics or delta parameters.
        Patches.cancelAtHead(effects, Code.begin().invokeStatic(HOOKS, "hideVanillaEffects", "()Z"));
    }

    /** Maustasten an die Hooks melden; Scrollen kann der Hook abbrechen. */
    private static void mouse(ClassNode node) {
        var button = Patches.method(node, "onButton",
            "(JLnet/minecraft/client/input/MouseButtonInfo;I)V");
        var scroll = Patches.method(node, "onScroll", "(JDD)V");
        // Arguments 1 and 2 skip the leading long parameter and pass the MouseButtonInfo and int
        // to mouseButton.
        Patches.head(button, Code.begin()
            .loadArgs(button, 1, 2)
            .invokeStatic(HOOKS, "mouseButton", "(Lnet/minecraft/client/input/MouseButtonInfo;I)V"));
        // Argument 2 of (JDD)V is the second double; the long and the first double are not passed.
        Patches.cancelAtHead(scroll, Code.begin()
            .loadArg(scroll, 2)
            .invokeStatic(HOOKS, "mouseScroll", "(D)Z"));
    }

    /** Sprites und Texturen können vor dem Zeichnen vom Hook abgebrochen werden. */
    private static void graphics(ClassNode node) {
        var sprite = Patches.method(node, "blitSprite",
            "(" + PIPELINE + IDENTIFIER + "IIIII)V");
        var texture = Patches.method(node, "blit",
            "(" + PIPELINE + IDENTIFIER + "IIFFIIIIIII)V");
        // Arguments 1 to 6 skip the pipeline (argument 0) and pass the identifier plus the five
        // ints, matching sprite's (G, Identifier, IIIII) after loadThis.
        Patches.cancelAtHead(sprite, Code.begin()
            .loadThis().loadArgs(sprite, 1, 2, 3, 4, 5, 6)
            .invokeStatic(HOOKS, "sprite", "(" + G + IDENTIFIER + "IIIII)Z"));
        // Of blit's 13 parameters (pipeline, identifier, I, I, F, F, then seven ints), arguments
        // 1, 2, 3, 6 and 7 are passed: the identifier, the first two ints, then the two ints after
        // the floats; the pipeline, both floats and the last five ints are left out.
        Patches.cancelAtHead(texture, Code.begin()
            .loadThis().loadArgs(texture, 1, 2, 3, 6, 7)
            .invokeStatic(HOOKS, "texture", "(" + G + IDENTIFIER + "IIII)Z"));
    }

    /**
     * Lade-Bildschirm: Texturen, Hintergrundfarbe, Logo-Hälften und Fortschrittsbalken
     * über die Hooks.
     */
    private static void loadingOverlay(ClassNode node) {
        var register = Patches.method(node, "registerTextures",
            "(Lnet/minecraft/client/renderer/texture/TextureManager;)V");
        var extract = Patches.method(node, "extractRenderState", "(" + G + "IIF)V");
        var bar = Patches.method(node, "extractProgressBar", "(" + G + "IIIIF)V");
        // Once registerTextures has done its own work, loadingTextures receives the same
        // TextureManager argument.
        Patches.tail(register, Code.begin()
            .loadArg(register, 0)
            .invokeStatic(HOOKS, "loadingTextures",
                "(Lnet/minecraft/client/renderer/texture/TextureManager;)V"));
        // Every IntSupplier.getAsInt call in extractRenderState becomes
        // loadingBackground(supplier), so the supplier that was the receiver is passed in and the
        // hook's int replaces the supplied value.
        Patches.replaceCalls(extract, "java/util/function/IntSupplier", "getAsInt", "()I",
            call -> Code.begin()
                .invokeStatic(HOOKS, "loadingBackground", "(Ljava/util/function/IntSupplier;)I"));
        var blit = "(" + PIPELINE + IDENTIFIER + "IIFFIIIIIII)V";
        // Call 0 goes to loadingLogo and every later blit call to loadingLogoSecondHalf; both
        // descriptors are blit's with the graphics receiver prepended, e.g. "(" + G + PIPELINE +
        // ...".
        Patches.replaceCalls(extract, GRAPHICS, "blit", blit,
            call -> Code.begin().invokeStatic(HOOKS,
                call == 0 ? "loadingLogo" : "loadingLogoSecondHalf", "(" + G + blit.substring(1)));
        // loadingProgress gets the overlay, the graphics (argument 0) and argument 5, the float
        // after the four ints of (G, I, I, I, I, F).
        Patches.cancelAtHead(bar, Code.begin()
            .loadThis().loadArg(bar, 0).loadArg(bar, 5)
            .invokeStatic(HOOKS, "loadingProgress",
                "(L" + LOADING + ";" + G + "F)Z"));
    }

    /** Hintergrund jeder F3-Zeile über den Hook füllen. */
    private static void debugOverlay(ClassNode node) {
        var lines = Patches.method(node, "extractLines",
            "(" + G + "Ljava/util/List;ZI)V");
        // At each fill call the graphics receiver and five ints are already on the stack;
        // loadArg(lines, 2) pushes the boolean parameter of (G, List, Z, I) on top, matching
        // debugLine's (G, IIIII, Z).
        Patches.replaceCalls(lines, GRAPHICS, "fill", "(IIIII)V", call -> Code.begin()
            .loadArg(lines, 2)
            .invokeStatic(HOOKS, "debugLine", "(" + G + "IIIIIZ)V"));
    }

    /** Rahmen und Innenfläche der Auswahl-Hervorhebung über die Hooks zeichnen. */
    private static void selectionList(ClassNode node) {
        var method = Patches.method(node, "extractSelection",
            "(" + G + "Lnet/minecraft/client/gui/components/AbstractSelectionList$Entry;I)V");
        // Call 0, the first fill in extractSelection, draws the frame and call 1 the inner area;
        // later fill calls are not rewritten.
        Patches.replaceCalls(method, GRAPHICS, "fill", "(IIIII)V", call -> switch (call) {
            case 0 -> Code.begin().invokeStatic(HOOKS, "selectionFrame", "(" + G + "IIIII)V");
            case 1 -> Code.begin().invokeStatic(HOOKS, "selectionInner", "(" + G + "IIIII)V");
            default -> null;
        });
    }

    /** Hauptmenü: bei aktivem Hook eigenes Init, eigener Hintergrund und eigene Dekoration. */
    private static void titleScreen(ClassNode node) {
        var init = Patches.method(node, "init", "()V");
        var background = Patches.method(node, "extractBackground", "(" + G + "IIF)V");
        var render = Patches.method(node, "extractRenderState", "(" + G + "IIF)V");
        // titleInit receives the screen, and its boolean result is what cancelAtHead acts on to
        // decide whether vanilla init runs.
        Patches.cancelAtHead(init, Code.begin().loadThis()
            .invokeStatic(HOOKS, "titleInit", "(" + L_TITLE + ")Z"));
        // When titleActive returns true, the branch draws the panorama with arguments 0 and 3
        // (graphics and the float, skipping both ints), then calls titleBackground and returns, so
        // the original background body is skipped; on false the original code runs.
        Patches.head(background, Code.begin().loadThis()
            .invokeStatic(HOOKS, "titleActive", "(" + L_TITLE + ")Z")
            .ifTrue(Code.begin()
                .loadThis().loadArgs(background, 0, 3)
                .invokeVirtual(TITLE, "extractPanorama", "(" + G + "F)V")
                .loadThis().loadArg(background, 0)
                .invokeStatic(HOOKS, "titleBackground", "(" + L_TITLE + G + ")V")
                .returnVoid()));
        // The early-return branch added by the head patch below calls titleAfterRender itself, so
        // both the active and the vanilla path end with this hook.
        Patches.beforeReturns(render, () -> Code.begin()
            .loadThis().loadArg(render, 0)
            .invokeStatic(HOOKS, "titleAfterRender", "(" + L_TITLE + G + ")V"));
        // In the active branch, after titleDecorations, invokespecial calls Screen's
        // extractRenderState non-virtually with all four arguments, so TitleScreen's own body is
        // skipped while the base screen rendering still runs.
        Patches.head(render, Code.begin().loadThis()
            .invokeStatic(HOOKS, "titleActive", "(" + L_TITLE + ")Z")
            .ifTrue(Code.begin()
                .loadThis().loadArg(render, 0)
                .invokeStatic(HOOKS, "titleDecorations", "(" + L_TITLE + G + ")V")
                .loadThis().loadArgs(render, 0, 1, 2, 3)
                .invokeSpecial(SCREEN, "extractRenderState", "(" + G + "IIF)V")
                .loadThis().loadArg(render, 0)
                .invokeStatic(HOOKS, "titleAfterRender", "(" + L_TITLE + G + ")V")
                .returnVoid()));
    }
}
