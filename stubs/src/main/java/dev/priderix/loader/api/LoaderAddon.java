// Stand-in for the Heldix Loader's LoaderAddon: what the loader did with one addon jar at boot.
package dev.priderix.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * One addon jar the loader handled at boot. loaded = classes and transformers in place; active =
 * loaded and without a fatal problem (active implies loaded). problem says why it is not active;
 * problems are warnings while active.
 */
public final class LoaderAddon {
    private final Path file;
    private final boolean active;
    private final boolean loaded;
    private final String problem;
    private final List<String> problems;
    private final ClassLoader classLoader;

    public LoaderAddon(Path file, boolean active, boolean loaded, String problem, List<String> problems,
                       ClassLoader classLoader) {
        this.file = Objects.requireNonNull(file, "file");
        this.loaded = loaded || active;
        this.active = active;
        this.problem = problem;
        this.problems = problems != null ? List.copyOf(problems) : List.of();
        this.classLoader = classLoader;
    }

    public Path file() { return file; }

    public boolean active() { return active; }

    public boolean loaded() { return loaded; }

    /** Why it is not active, or null. */
    public String problem() { return problem; }

    /** Warnings while active. */
    public List<String> problems() { return problems; }

    /** The loader that holds the addon's classes, null before it is loaded. */
    public ClassLoader classLoader() { return classLoader; }
}
