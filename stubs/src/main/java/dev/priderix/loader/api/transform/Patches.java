// Stand-in for the Heldix Loader's Patches: common bytecode patches on ASM tree nodes.
package dev.priderix.loader.api.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Patch helpers. They change the method's instruction list only; frames and max sizes are
 * recomputed by the loader when it writes the class.
 */
public final class Patches implements Opcodes {
    private Patches() {
    }

    /** The method with exactly this name and descriptor declared in node; PatchException if missing. */
    public static MethodNode method(ClassNode node, String name, String desc) {
        for (MethodNode m : node.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        throw new PatchException(node.name + "." + name + desc + " nicht gefunden");
    }

    /** Before every value return: {@code INVOKESTATIC owner.name desc} (maps the value to the returned one). */
    public static void modifyReturnValue(MethodNode m, String owner, String name, String desc) {
        if (Type.getReturnType(m.desc).getSort() == Type.VOID) {
            throw new PatchException(m.name + m.desc + " gibt keinen Wert zurück");
        }
        for (AbstractInsnNode ret : returns(m)) {
            m.instructions.insertBefore(ret, new MethodInsnNode(INVOKESTATIC, owner, name, desc, false));
        }
    }

    /** Before every return, fresh code from the supplier (called once per site); a return value stays below it. */
    public static void beforeReturns(MethodNode m, Supplier<Code> code) {
        for (AbstractInsnNode ret : returns(m)) {
            m.instructions.insertBefore(ret, code.get().build());
        }
    }

    /** At the very start of the method. */
    public static void head(MethodNode m, Code code) {
        m.instructions.insert(code.build());
    }

    /** Before every return of the method (a copy of the code at each). */
    public static void tail(MethodNode m, Code code) {
        for (AbstractInsnNode ret : returns(m)) {
            m.instructions.insertBefore(ret, code.build());
        }
    }

    /** At the start of a void method: {@code <condition>; IFEQ L; RETURN; L:}, i.e. returns early if it is true. */
    public static void cancelAtHead(MethodNode m, Code condition) {
        if (Type.getReturnType(m.desc).getSort() != Type.VOID) {
            throw new PatchException("cancelAtHead braucht eine void-Methode, nicht " + m.name + m.desc);
        }
        InsnList list = condition.build();
        LabelNode go = new LabelNode();
        list.add(new JumpInsnNode(IFEQ, go));
        list.add(new InsnNode(RETURN));
        list.add(go);
        m.instructions.insert(list);
    }

    /**
     * For every call of owner.name desc (any invoke opcode), in instruction order: replacement(i)
     * with i counting all matches from 0. null keeps that call; otherwise only the invoke
     * instruction is replaced by the code, receiver and arguments stay on the stack.
     */
    public static void replaceCalls(MethodNode m, String owner, String name, String desc,
                                    IntFunction<Code> replacement) {
        int index = 0;
        for (AbstractInsnNode call : find(m, isCall(owner, name, desc))) {
            Code code = replacement.apply(index++);
            if (code != null) {
                m.instructions.insertBefore(call, code.build());
                m.instructions.remove(call);
            }
        }
    }

    /** The matching instructions, in order; a snapshot, safe to use while changing the list. */
    public static List<AbstractInsnNode> find(MethodNode m, Predicate<AbstractInsnNode> test) {
        List<AbstractInsnNode> found = new ArrayList<>();
        for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (test.test(insn)) {
                found.add(insn);
            }
        }
        return found;
    }

    /** Matches a method call (any invoke opcode) of exactly owner.name desc. */
    public static Predicate<AbstractInsnNode> isCall(String owner, String name, String desc) {
        return insn -> insn instanceof MethodInsnNode call
            && call.owner.equals(owner) && call.name.equals(name) && call.desc.equals(desc);
    }

    /** Every return instruction; PatchException if there is none. */
    private static List<AbstractInsnNode> returns(MethodNode m) {
        List<AbstractInsnNode> found = find(m, insn -> insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN);
        if (found.isEmpty()) {
            throw new PatchException(m.name + m.desc + " hat kein return");
        }
        return found;
    }
}
