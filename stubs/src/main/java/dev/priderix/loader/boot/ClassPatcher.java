// Stand-in for the Heldix Loader's start: applies the mods' ClassTransformers to classes as they load.
package dev.priderix.loader.boot;

import dev.priderix.loader.api.transform.ClassTransformer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transform function of the game class loader. Each transformer that names the class in its
 * targets() gets a fresh ClassNode of the bytes so far; its result is written with computed frames
 * and maxs. If the transformer (or writing its result) throws, the failure is logged and listed in
 * HeldixLoader.problems(), and its changes to that class are dropped.
 */
final class ClassPatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("HeldixLoader");

    private record Entry(String mod, ClassTransformer transformer) {
    }

    private final ClassLoader loader;
    private final Map<String, List<Entry>> byTarget = new ConcurrentHashMap<>();
    /** Internal name -> {super name, "i" if interface}; what getCommonSuperClass needs. */
    private final Map<String, String[]> hierarchy = new ConcurrentHashMap<>();

    ClassPatcher(ClassLoader loader) {
        this.loader = loader;
    }

    void add(String mod, ClassTransformer transformer) {
        for (String target : transformer.targets()) {
            byTarget.computeIfAbsent(target, k -> new ArrayList<>()).add(new Entry(mod, transformer));
        }
    }

    byte[] apply(String internalName, byte[] bytes) {
        List<Entry> entries = byTarget.get(internalName);
        if (entries == null) return bytes;
        for (Entry entry : entries) {
            String who = entry.mod() + "/" + entry.transformer().getClass().getSimpleName();
            try {
                ClassNode node = new ClassNode();
                new ClassReader(bytes).accept(node, 0);
                entry.transformer().transform(internalName, node);
                ClassWriter writer = new Writer();
                node.accept(writer);
                bytes = writer.toByteArray();
                LOGGER.debug("{} hat {} gepatcht", who, internalName);
            } catch (Exception | LinkageError e) {
                Boot.problem(who + ": " + internalName.replace('/', '.') + " nicht gepatcht: " + e.getMessage(), e);
            }
        }
        return bytes;
    }

    /** COMPUTE_FRAMES, with the class hierarchy read from the game class loader's class files. */
    private final class Writer extends ClassWriter {
        Writer() {
            super(COMPUTE_FRAMES);
        }

        @Override
        protected String getCommonSuperClass(String type1, String type2) {
            if (type1.equals(type2)) return type1;
            String[] a = info(type1);
            String[] b = info(type2);
            if (a == null || b == null || a[1] != null || b[1] != null) return "java/lang/Object";
            Set<String> supers = new HashSet<>();
            for (String t = type1; t != null; t = superOf(t)) supers.add(t);
            for (String t = type2; t != null; t = superOf(t)) {
                if (supers.contains(t)) return t;
            }
            return "java/lang/Object";
        }

        @Override
        protected ClassLoader getClassLoader() {
            return loader;
        }
    }

    private String superOf(String type) {
        String[] info = info(type);
        return info == null ? null : info[0];
    }

    private String[] info(String type) {
        String[] known = hierarchy.get(type);
        if (known != null) return known;
        try (InputStream in = loader.getResourceAsStream(type + ".class")) {
            if (in == null) return null;
            ClassReader reader = new ClassReader(in);
            String[] info = {reader.getSuperName(), (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0 ? "i" : null};
            hierarchy.put(type, info);
            return info;
        } catch (IOException e) {
            return null;
        }
    }
}
