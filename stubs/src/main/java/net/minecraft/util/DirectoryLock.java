// Stand-in for Minecraft's DirectoryLock: only what PrideRix uses; plain bodies.
package net.minecraft.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class DirectoryLock {
    public static final String LOCK_FILE = "session.lock";

    private DirectoryLock() {}

    /** True when another process holds the lock file of the world directory. */
    public static boolean isLocked(Path directory) throws IOException {
        Path lock = directory.resolve(LOCK_FILE);
        if (!Files.isRegularFile(lock)) return false;
        try (FileChannel channel = FileChannel.open(lock, StandardOpenOption.WRITE)) {
            FileLock held = channel.tryLock();
            if (held == null) return true;
            held.release();
            return false;
        } catch (OverlappingFileLockException e) {
            return true;
        }
    }
}
