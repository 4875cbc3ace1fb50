// Stand-in for the Heldix Loader's start: the one class loader for game and mod classes.
package dev.priderix.loader.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.BiFunction;

/**
 * Loads the game (the stubs jar) and the mods (their jars) child-first: classes of
 * net.minecraft, com.mojang and dev.priderix come from its own jars, everything else (JDK, ASM,
 * Gson, SLF4J, JOML, ...) from the parent. Before a child-first class is defined, the transform
 * function (set by {@link Boot} once the mods' transformers are known) may rewrite its bytes.
 */
public final class GameClassLoader extends URLClassLoader {
    private static final String[] CHILD_FIRST = {"net.minecraft.", "com.mojang.", "dev.priderix."};
    /** The host's own classes stay with the parent, so both sides see the same ones. */
    private static final String[] HOST = {"dev.priderix.loader.boot.Main", "dev.priderix.loader.boot.GameClassLoader"};

    static {
        registerAsParallelCapable();
    }

    private volatile BiFunction<String, byte[], byte[]> transform;

    public GameClassLoader(URL[] urls, ClassLoader parent) {
        super("heldix-game", urls, parent);
    }

    /** Installs the function (internal name, bytes) -> bytes that every child-first class passes through. */
    public void setTransform(BiFunction<String, byte[], byte[]> transform) {
        this.transform = transform;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!childFirst(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (!childFirst(name)) {
            return super.findClass(name);
        }
        String internalName = name.replace('.', '/');
        URL url = findResource(internalName + ".class");
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        BiFunction<String, byte[], byte[]> t = transform;
        if (t != null) {
            bytes = t.apply(internalName, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    private static boolean childFirst(String name) {
        for (String host : HOST) {
            if (name.equals(host) || name.startsWith(host + "$")) return false;
        }
        for (String prefix : CHILD_FIRST) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }
}
