// Stand-in for the Heldix Loader's LoaderAddon: what the loader did with one addon jar at boot.
package dev.priderix.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One addon jar the loader handled at boot. loaded = classes and transformers in place; active =
 * loaded and without a fatal problem (active implies loaded). problem says why it is not active;
 * problems are warnings while active.
 */
public final class LoaderAddon {
    private final Path file;
    private volatile boolean active;
    private volatile boolean loaded;
    private volatile String problem;
    private final List<String> problems = new CopyOnWriteArrayList<>();
    private volatile ClassLoader classLoader;

    /** Not loaded yet. */
    public LoaderAddon(Path file) {
        this.file = Objects.requireNonNull(file, "file");
    }

    public LoaderAddon(Path file, boolean active, boolean loaded, String problem, List<String> problems,
                       ClassLoader classLoader) {
        this(file);
        this.loaded = loaded || active;
        this.active = active;
        this.problem = problem;
        if (problems != null) this.problems.addAll(problems);
        this.classLoader = classLoader;
    }

    public Path file() { return file; }

    public boolean active() { return active; }

    public boolean loaded() { return loaded; }

    /** Why it is not active, or null. */
    public String problem() { return problem; }

    /** Warnings while active (live view). */
    public List<String> problems() { return problems; }

    /** The loader that holds the addon's classes, null before it is loaded. */
    public ClassLoader classLoader() { return classLoader; }

    /** Loaded through this class loader and active. */
    public void markLoaded(ClassLoader loader) {
        classLoader = loader;
        loaded = true;
        active = true;
        problem = null;
    }

    /** Not active any more (or never), for this reason. Stays loaded if it was. */
    public void fail(String reason) {
        active = false;
        problem = reason;
    }

    public void addProblem(String warning) { problems.add(warning); }

    @Override
    public String toString() {
        return "LoaderAddon[" + file + (active ? ", aktiv" : loaded ? ", geladen" : ", nicht geladen")
            + (problem != null ? ", " + problem : "") + "]";
    }
}
