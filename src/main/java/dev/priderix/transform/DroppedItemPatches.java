/*
 * Patches the dropped-item renderer and its render state so an addon-supplied pose can change
 * where and how dropped items are drawn. transform dispatches on the internal name: the state
 * class gains a public pose field, a getter and setter, and the DroppedItemPoseHolder interface,
 * while the renderer gets a hook call at extractRenderState's tail and has its single translate
 * and rotate calls in submit rerouted to DroppedItemHooks. Each class is checked before it is
 * changed, so a failed check throws PatchException with that class still unmodified. An interface
 * already present on either class marks it as done and skips it.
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
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Dropped-item positioning on vanilla's renderer. The patches go in the vanilla renderer and its
 * render-state class, and every vanilla instruction besides the replaced calls survives.
 *
 * <p>Three sites: capture at {@code extractRenderState}'s tail, the translate, the rotate. Each
 * replaced call must appear exactly once, and any other count fails the load, naming the site.
 */
public final class DroppedItemPatches implements ClassTransformer, Opcodes {

    private static final String HOOKS = "dev/priderix/transform/DroppedItemHooks";
    private static final String HOLDER = "dev/priderix/transform/DroppedItemPoseHolder";
    private static final String MARKER = "dev/priderix/transform/DroppedItemPoseRenderer";

    // The pose field and its accessors added to the render state.
    private static final String POSE_TYPE = "Ldev/priderix/api/DroppedItemPose;";
    /**
     * The getter reuses this name, which matches the DroppedItemPoseHolder method, so the field
     * and its accessor share one identifier.
     */
    private static final String POSE_FIELD = "heldix$droppedItemPose";
    private static final String POSE_SETTER = "heldix$setDroppedItemPose";

    static final String RENDERER = "net/minecraft/client/renderer/entity/ItemEntityRenderer";
    static final String STATE = "net/minecraft/client/renderer/entity/state/ItemEntityRenderState";

    private static final String CLUSTER_STATE = "net/minecraft/client/renderer/entity/state/ItemClusterRenderState";
    private static final String POSE_STACK = "com/mojang/blaze3d/vertex/PoseStack";

    private static final String L_STATE = "L" + STATE + ";";
    private static final String L_POSE_STACK = "L" + POSE_STACK + ";";
    private static final String L_AXIS = "Lcom/mojang/math/Axis;";

    /**
     * Also serves as the static hook's descriptor: the hook takes the same three parameters as
     * this instance method, so they pass straight through.
     */
    private static final String EXTRACT_DESC =
            "(Lnet/minecraft/world/entity/item/ItemEntity;" + L_STATE + "F)V";
    private static final String SUBMIT_DESC =
            "(" + L_STATE + L_POSE_STACK + "Lnet/minecraft/client/renderer/SubmitNodeCollector;"
            + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V";
    private static final String TRANSLATE = "(FFF)V";
    private static final String ROTATE = "(Lcom/mojang/math/Axis;F)V";

    @Override
    public Set<String> targets() {
        return Set.of(RENDERER, STATE);
    }

    @Override
    public void transform(String internalName, ClassNode node) {
        switch (internalName) {
            case STATE -> addPoseField(node);
            case RENDERER -> patchRenderer(node);
            default -> {
            }
        }
    }

    /**
     * Adds the pose field and the {@link DroppedItemPoseHolder} accessors to the render state, which
     * carries the pose from extract to submit.
     */
    private static void addPoseField(ClassNode node) {
        // A class already carrying the interface was patched before; adding the members again
        // would duplicate them.
        if (node.interfaces.contains(HOLDER)) {
            return;
        }
        // Refuse to patch a state that no longer extends ItemClusterRenderState.
        if (!CLUSTER_STATE.equals(node.superName)) {
            throw new PatchException(STATE + " erbt nicht mehr von " + CLUSTER_STATE + " (sondern " + node.superName + ")");
        }
        // The added members must not clash with existing ones.
        for (FieldNode field : node.fields) {
            if (field.name.equals(POSE_FIELD)) {
                throw new PatchException(STATE + " hat schon ein Feld " + POSE_FIELD);
            }
        }
        for (MethodNode method : node.methods) {
            if (method.name.equals(POSE_FIELD) || method.name.equals(POSE_SETTER)) {
                throw new PatchException(STATE + " hat schon eine Methode " + method.name);
            }
        }

        // The hooks test the state with instanceof DroppedItemPoseHolder, so without this
        // interface they would always see no pose and fall back to vanilla.
        node.interfaces.add(HOLDER);
        node.fields.add(new FieldNode(ACC_PUBLIC, POSE_FIELD, POSE_TYPE, null, null));

        // Loads this and reads the field, so one stack slot and one local (this) suffice.
        MethodNode get = new MethodNode(ACC_PUBLIC, POSE_FIELD, "()" + POSE_TYPE, null, null);
        get.instructions.add(new VarInsnNode(ALOAD, 0));
        get.instructions.add(new FieldInsnNode(GETFIELD, node.name, POSE_FIELD, POSE_TYPE));
        get.instructions.add(new InsnNode(ARETURN));
        get.maxStack = 1;
        get.maxLocals = 1;
        node.methods.add(get);

        // Loads this and the argument before PUTFIELD, which needs two stack slots and two locals.
        MethodNode set = new MethodNode(ACC_PUBLIC, POSE_SETTER, "(" + POSE_TYPE + ")V", null, null);
        set.instructions.add(new VarInsnNode(ALOAD, 0));
        set.instructions.add(new VarInsnNode(ALOAD, 1));
        set.instructions.add(new FieldInsnNode(PUTFIELD, node.name, POSE_FIELD, POSE_TYPE));
        set.instructions.add(new InsnNode(RETURN));
        set.maxStack = 2;
        set.maxLocals = 2;
        node.methods.add(set);
    }

    private static void patchRenderer(ClassNode node) {
        if (node.interfaces.contains(MARKER)) {
            return;
        }
        MethodNode extract = Patches.method(node, "extractRenderState", EXTRACT_DESC);
        MethodNode submit = Patches.method(node, "submit", SUBMIT_DESC);

        // The translate and the rotate must appear exactly once each in submit.
        expectOneCall(submit, POSE_STACK, "translate", TRANSLATE);
        expectOneCall(submit, POSE_STACK, "rotate", ROTATE);

        // IRETURN through RETURN are the six contiguous return opcodes, so this accepts any
        // return; a method with none would give the tail hook nowhere to go.
        if (Patches.find(extract, insn -> insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN).isEmpty()) {
            throw new PatchException(RENDERER + ".extractRenderState hat kein return");
        }

        Patches.tail(extract, Code.begin()
                .loadArgs(extract, new int[]{0, 1, 2})
                .invokeStatic(HOOKS, "extract", EXTRACT_DESC));

        // The original call's PoseStack receiver and its three floats stay on the operand stack;
        // pushing argument 0 (the render state) after them fits the hook's (PoseStack, float,
        // float, float, state) descriptor.
        Patches.replaceCalls(submit, POSE_STACK, "translate", TRANSLATE, call -> Code.begin()
                .loadArg(submit, 0)
                .invokeStatic(HOOKS, "translate", "(" + L_POSE_STACK + "FFF" + L_STATE + ")V"));

        // Likewise the stack holds PoseStack, Axis and the degrees, and the state is appended to
        // match the rotate hook's four parameters.
        Patches.replaceCalls(submit, POSE_STACK, "rotate", ROTATE, call -> Code.begin()
                .loadArg(submit, 0)
                .invokeStatic(HOOKS, "rotate", "(" + L_POSE_STACK + L_AXIS + "F" + L_STATE + ")V"));

        // Added only after every patch step has succeeded, so a renderer that threw is not marked
        // as done.
        node.interfaces.add(MARKER);
    }

    private static void expectOneCall(MethodNode method, String owner, String name, String desc) {
        // Both checks run before any replacement, so a count of 0 or 2 for translate or rotate
        // throws with the method, the call and the count found.
        int count = Patches.find(method, Patches.isCall(owner, name, desc)).size();
        if (count != 1) {
            throw new PatchException(RENDERER + "." + method.name + ": erwartet 1 Aufruf von " + name + desc
                    + ", gefunden " + count);
        }
    }
}
