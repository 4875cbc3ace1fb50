// Stand-in for Minecraft's LevelStorageSource: only what PrideRix uses; plain bodies.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.SharedConstants;
import net.minecraft.util.DirectoryLock;
import net.minecraft.util.Util;
import net.minecraft.world.level.GameType;

/** The saves directory: each subdirectory holding a level.dat is a world. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }

    public Path getBaseDir() { return baseDir; }

    public LevelCandidates findLevelCandidates() {
        if (!Files.isDirectory(baseDir)) return new LevelCandidates(List.of());
        List<Path> dirs = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(baseDir, Files::isDirectory)) {
            for (Path dir : stream) if (Files.isRegularFile(dir.resolve(LevelResource.LEVEL_DATA_FILE.getId()))) dirs.add(dir);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to list " + baseDir, e);
        }
        return new LevelCandidates(dirs);
    }

    /** Summaries built from the directories (name = directory name, last played = level.dat time). */
    public CompletableFuture<List<LevelSummary>> loadLevelSummaries(LevelCandidates candidates) {
        return CompletableFuture.supplyAsync(() -> {
            List<LevelSummary> list = new ArrayList<>();
            for (Path dir : candidates) {
                long played;
                boolean locked;
                try { played = Files.getLastModifiedTime(dir.resolve(LevelResource.LEVEL_DATA_FILE.getId())).toMillis(); }
                catch (IOException e) { played = 0L; }
                try { locked = DirectoryLock.isLocked(dir); } catch (IOException e) { locked = true; }
                String id = dir.getFileName().toString();
                // Game mode, hardcore, commands and version are fixed here rather than read from
                // level.dat as the game does, and the directory name stands in for the stored
                // world name.
                list.add(new LevelSummary(id, id, played, GameType.SURVIVAL, false, false, SharedConstants.VERSION_NAME,
                        dir.resolve(LevelResource.ICON_FILE.getId()), locked));
            }
            list.sort(null);
            return list;
        }, Util.nonCriticalIoPool());
    }

    public LevelStorageAccess createAccess(String levelId) throws IOException {
        Path dir = baseDir.resolve(levelId);
        if (!dir.normalize().startsWith(baseDir.normalize())) throw new IOException("Invalid level id " + levelId);
        // No directory lock is taken here and close releases nothing; the game's access locks the
        // world directory while it is open.
        return new LevelStorageAccess(levelId, dir);
    }

    public record LevelCandidates(List<Path> levels) implements Iterable<Path> {
        public boolean isEmpty() { return levels.isEmpty(); }
        @Override public Iterator<Path> iterator() { return levels.iterator(); }
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDirectory;

        LevelStorageAccess(String levelId, Path levelDirectory) {
            this.levelId = levelId;
            this.levelDirectory = levelDirectory;
        }

        /** Deletes the world directory with everything in it. */
        public void deleteLevel() throws IOException {
            if (!Files.exists(levelDirectory)) return;
            try (Stream<Path> walk = Files.walk(levelDirectory)) {
                for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }

        public void safeClose() {
            try { close(); } catch (IOException ignored) {}
        }

        @Override public void close() throws IOException { }
    }
}
