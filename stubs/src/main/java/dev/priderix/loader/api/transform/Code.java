// Stand-in for the Heldix Loader's Code: a small builder for instruction sequences.
package dev.priderix.loader.api.transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * A sequence of instructions. {@link #build()} returns fresh copies each time (labels included), so one
 * Code can be inserted at several sites.
 */
public final class Code implements Opcodes {
    private final List<AbstractInsnNode> insns = new ArrayList<>();

    private Code() {
    }

    public static Code begin() {
        return new Code();
    }

    /** ALOAD 0. */
    public Code loadThis() {
        insns.add(new VarInsnNode(ALOAD, 0));
        return this;
    }

    /** Loads parameter i (0-based, without this) of m, with the load opcode and slot its descriptor gives. */
    public Code loadArg(MethodNode m, int i) {
        Type[] args = Type.getArgumentTypes(m.desc);
        if (i < 0 || i >= args.length) {
            throw new PatchException(m.name + m.desc + " hat kein Argument " + i);
        }
        int slot = (m.access & ACC_STATIC) != 0 ? 0 : 1;
        for (int j = 0; j < i; j++) {
            slot += args[j].getSize();
        }
        insns.add(new VarInsnNode(args[i].getOpcode(ILOAD), slot));
        return this;
    }

    /** {@link #loadArg} for each index, in the given order. */
    public Code loadArgs(MethodNode m, int... indices) {
        for (int i : indices) {
            loadArg(m, i);
        }
        return this;
    }

    public Code invokeStatic(String owner, String name, String desc) {
        insns.add(new MethodInsnNode(INVOKESTATIC, owner, name, desc, false));
        return this;
    }

    public Code invokeVirtual(String owner, String name, String desc) {
        insns.add(new MethodInsnNode(INVOKEVIRTUAL, owner, name, desc, false));
        return this;
    }

    public Code invokeSpecial(String owner, String name, String desc) {
        insns.add(new MethodInsnNode(INVOKESPECIAL, owner, name, desc, false));
        return this;
    }

    /** GETFIELD owner.name desc (the object must be on the stack). */
    public Code getField(String owner, String name, String desc) {
        insns.add(new FieldInsnNode(GETFIELD, owner, name, desc));
        return this;
    }

    /** Any instruction node. */
    public Code add(AbstractInsnNode insn) {
        insns.add(insn);
        return this;
    }

    /** An instruction without operands (InsnNode), e.g. ICONST_1 or IRETURN. */
    public Code insn(int opcode) {
        insns.add(new InsnNode(opcode));
        return this;
    }

    /** Pops an int; runs block if it is not 0: {@code IFEQ L; block; L:}. */
    public Code ifTrue(Code block) {
        LabelNode skip = new LabelNode();
        insns.add(new JumpInsnNode(IFEQ, skip));
        insns.addAll(block.copy());
        insns.add(skip);
        return this;
    }

    /** RETURN. */
    public Code returnVoid() {
        return insn(RETURN);
    }

    /** A fresh InsnList with copies of all instructions; labels are copied consistently. */
    public InsnList build() {
        InsnList list = new InsnList();
        for (AbstractInsnNode insn : copy()) {
            list.add(insn);
        }
        return list;
    }

    private List<AbstractInsnNode> copy() {
        // Labels of this code map to new labels; labels from outside (none are created here) stay as they are.
        HashMap<LabelNode, LabelNode> labels = new HashMap<>() {
            @Override
            public LabelNode get(Object key) {
                LabelNode mapped = super.get(key);
                return mapped != null ? mapped : (LabelNode) key;
            }
        };
        for (AbstractInsnNode insn : insns) {
            if (insn instanceof LabelNode label) {
                labels.put(label, new LabelNode());
            }
        }
        List<AbstractInsnNode> out = new ArrayList<>(insns.size());
        for (AbstractInsnNode insn : insns) {
            out.add(insn.clone(labels));
        }
        return out;
    }
}
