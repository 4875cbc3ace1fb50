package dev.priderix.share;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.priderix.PrideRix;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Eigene Sicherungen teilbarer Welten: ZIP-Dateien je Welt unter dem Spielverzeichnis,
 * aus denen sich eine Welt wiederherstellen lässt.
 */
public final class WorldBackups {
    /** Wie viele Sicherungen je Welt aufbewahrt werden. */
    public static final int KEEP = 5;

    /** Ordnername unter dem Spielverzeichnis. */
    private static final String FOLDER = "heldix-sicherungen";
    /** Die Datei, die die stabile Identität einer Welt trägt (siehe readId). */
    public static final String ID_FILE = "heldix-welt.json";
    /**
     * Always 19 characters. counter and timeOf rely on that length.
     */
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.ROOT);
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm", Locale.GERMANY);

    public record Backup(Path file, LocalDateTime at, long size, boolean beforeRestore) {
        /** Zeile in der Liste: Zeitstempel, und der Grund, wenn es einer war. */
        public String label() {
            return SHOWN.format(at) + (beforeRestore ? " (vor dem Wiederherstellen)" : "");
        }

        /** Größe in MB; unter 0,1 MB als „< 0,1 MB“. */
        public String sizeLabel() {
            // Binary megabytes with a German decimal comma: 5,242,880 bytes shows as "5,0 MB".
            double mb = size / (1024.0 * 1024.0);
            return mb < 0.1 ? "< 0,1 MB" : String.format(Locale.GERMANY, "%.1f MB", mb);
        }
    }

    private WorldBackups() {}

    /** Der Sicherungsordner der Welt, unter einem Ordnernamen, der auf jedes Betriebssystem passt. */
    public static Path directory(Path gameDirectory, String worldFolder) {
        return gameDirectory.resolve(FOLDER).resolve(safeName(worldFolder));
    }

    /** Legt eine ZIP-Sicherung der Welt an und räumt alte auf. Der Weltordner sollte ruhen. */
    public static Path create(Path gameDirectory, Path world, boolean beforeRestore) throws IOException {
        Path dir = directory(gameDirectory, world.getFileName().toString());
        Files.createDirectories(dir);
        // Local time. The restore marker comes before any counter.
        String base = NAME.format(LocalDateTime.now()) + (beforeRestore ? "-vor-wiederherstellen" : "");
        // Zwei Sicherungen in derselben Sekunde dürfen sich nicht treffen: die
        // nächste Nummer folgt dem höchsten vorhandenen Zähler, nicht der Anzahl.
        int next = 1;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, base + "*.zip")) {
            for (Path file : files) {
                String name = file.getFileName().toString();
                // rest is "" or "-n". With base.zip and base-3.zip already present, next is 4.
                // Other endings, such as the restore marker, are ignored.
                String rest = name.substring(base.length(), name.length() - ".zip".length());
                if (rest.isEmpty()) next = Math.max(next, 2); // .zip steht ohne Zähler: 1 ist vergeben
                else if (rest.matches("-\\d{1,4}")) next = Math.max(next, Integer.parseInt(rest.substring(1)) + 1);
            }
        }
        // The first backup of a second has no counter; later ones get -2, -3 and so on.
        Path target = dir.resolve(next == 1 ? base + ".zip" : base + "-" + next + ".zip");
        // Erst in eine .part-Datei schreiben und danach umbenennen, damit keine
        // halbfertige ZIP in der Liste auftaucht.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(part), 65536))) {
            Files.walkFileTree(world, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException {
                    // The root gets no entry. Directory entries end in "/", so extract creates
                    // them and empty folders survive.
                    if (!directory.equals(world)) {
                        zip.putNextEntry(new ZipEntry(entryName(world, directory) + "/"));
                        zip.closeEntry();
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                    // Die Sperrdatei der Welt wird nicht mitgesichert.
                    if (file.getParent().equals(world) && file.getFileName().toString().equals("session.lock")) {
                        return FileVisitResult.CONTINUE;
                    }
                    ZipEntry entry = new ZipEntry(entryName(world, file));
                    entry.setTime(attributes.lastModifiedTime().toMillis());
                    zip.putNextEntry(entry);
                    Files.copy(file, zip);
                    zip.closeEntry();
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException | RuntimeException e) {
            // Eine angebrochene Sicherung wäre für die Wiederherstellung wertlos.
            Files.deleteIfExists(part);
            throw e;
        }
        // The finished ZIP appears under its final name in one step.
        Files.move(part, target, StandardCopyOption.ATOMIC_MOVE);
        // The new backup is passed in, so pruning can never delete it.
        prune(dir, target);
        return target;
    }

    /** Die Sicherungen der Welt, neueste zuerst. Was nicht lesbar ist, fehlt in der Liste. */
    public static List<Backup> list(Path gameDirectory, String worldFolder) {
        Path dir = directory(gameDirectory, worldFolder);
        List<Backup> list = new ArrayList<>();
        if (!Files.isDirectory(dir)) return list;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.zip")) {
            for (Path file : files) {
                try {
                    list.add(new Backup(file, timeOf(file), Files.size(file),
                            file.getFileName().toString().contains("-vor-wiederherstellen")));
                } catch (IOException ignored) { // eine kaputte Datei verbirgt die anderen nicht
                }
            }
        } catch (IOException e) {
            PrideRix.LOGGER.info("Sicherungen nicht lesbar ({})", e.toString());
        }
        list.sort(Comparator.comparing(Backup::file, NEWEST_FIRST));
        return list;
    }

    /** Löscht alles über KEEP hinaus, älteste zuerst, und behält die gerade angelegte in jedem Fall. */
    private static void prune(Path dir, Path created) {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.zip")) {
            for (Path file : stream) files.add(file);
        } catch (IOException e) {
            return;
        }
        // Neueste zuerst nach dem Zeitstempel im Namen, dem Zähler und der Änderungszeit.
        files.sort(NEWEST_FIRST);
        // Moving the new backup to the front keeps it below KEEP. With seven files, the two oldest
        // are deleted.
        if (files.remove(created)) files.add(0, created);
        for (int i = KEEP; i < files.size(); i++) {
            try { Files.deleteIfExists(files.get(i)); }
            catch (IOException e) { PrideRix.LOGGER.info("Alte Sicherung nicht gelöscht ({})", e.toString()); }
        }
    }

    /**
     * Stellt die Welt aus einer Sicherung wieder her. Die jetzige Welt wird vorher
     * selbst gesichert ("vor dem Wiederherstellen"). Entpackt wird in einen
     * Nebenordner, der dann per Umbenennen an die Stelle der Welt tritt. Die
     * stabile Identität bleibt die der Welt vor dem Wiederherstellen.
     */
    public static void restore(Path gameDirectory, Path world, Path backup) throws IOException {
        if (!Files.isDirectory(world)) throw new IOException("Weltordner fehlt");
        // Read before anything changes, so the identity survives the swap.
        String id = readId(world);
        Path parent = world.getParent();
        String folder = world.getFileName().toString();
        // Both helper folders lie next to the world, so the moves are renames within one
        // directory.
        Path staging = parent.resolve(folder + ".heldix-wiederherstellen");
        Path old = parent.resolve(folder + ".heldix-alt");
        // Leftovers from an interrupted earlier run are removed first.
        deleteTree(staging);
        deleteTree(old);
        // A broken ZIP throws here, before the world is touched.
        extract(backup, staging);
        // Runs after extracting. If prune now deletes the chosen backup as the oldest, nothing is
        // lost.
        create(gameDirectory, world, true); // die jetzige Welt vorher sichern
        // The world moves aside only after staging is complete. Between the two moves, no folder
        // has the world's name.
        Files.move(world, old);
        try {
            Files.move(staging, world);
        } catch (IOException e) {
            Files.move(old, world); // die jetzige Welt wieder einsetzen
            deleteTree(staging);
            throw e;
        }
        // Die Identität aus dem Stand vor dem Wiederherstellen übernehmen, nicht die aus der ZIP.
        if (id != null) writeId(world, id);
        else Files.deleteIfExists(world.resolve(ID_FILE));
        // If writeId throws, the old folder remains, and the next restore removes it.
        deleteTree(old);
    }

    /** Entpackt eine ZIP nach target, mit Schutz gegen Zip-Slip. */
    private static void extract(Path zipFile, Path target) throws IOException {
        Files.createDirectories(target);
        Path root = target.toAbsolutePath().normalize();
        try (InputStream in = Files.newInputStream(zipFile);
             ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // An absolute or ".." name resolves outside root and is skipped by the check
                // below.
                Path out = root.resolve(entry.getName()).normalize();
                if (!out.startsWith(root) || out.equals(root)) continue; // Zip-Slip: ".." darf den Zielordner nicht verlassen
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }
                // Entries may arrive without their directory entries, so the parents are created
                // here.
                Files.createDirectories(out.getParent());
                // Duplicate entry names overwrite each other; the last one wins.
                try (OutputStream file = Files.newOutputStream(out)) {
                    zip.transferTo(file);
                }
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error) throws IOException {
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // ---------------------------------------------------------------
    //  Stabile Weltidentität: eine Welt bleibt, wer sie war, auch wenn der
    //  Ordnername unter ihr wechselt.
    // ---------------------------------------------------------------

    /** Die stabile Identität der Welt, oder null, wenn sie keine gültige trägt. */
    public static String readId(Path world) {
        Path file = world.resolve(ID_FILE);
        if (!Files.isRegularFile(file)) return null;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // The id must be a JSON primitive. Numbers are read as strings and must then match
            // WorldService.WORLD_ID.
            String id = json.has("id") && json.get("id").isJsonPrimitive() ? json.get("id").getAsString() : null;
            return id != null && WorldService.WORLD_ID.matcher(id).matches() ? id : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Die Identität eintragen, über eine .part-Datei, damit sie nicht halb geschrieben wird. */
    public static void writeId(Path world, String id) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        Path file = world.resolve(ID_FILE);
        Path part = world.resolve(ID_FILE + ".part");
        Files.writeString(part, json + "\n", StandardCharsets.UTF_8);
        // Replaces an older identity file.
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Entfernt die Identitätsdatei der Welt. */
    public static void forgetId(Path world) {
        try {
            Files.deleteIfExists(world.resolve(ID_FILE));
        } catch (IOException e) {
            PrideRix.LOGGER.info("{} nicht gelöscht ({})", ID_FILE, e.toString());
        }
    }

    /**
     * Sucht unter dem saves-Ordner den Weltordner mit dieser Identität, gleich unter
     * welchem Namen er liegt. Null, wenn keiner passt oder der Ordner nicht lesbar ist.
     */
    public static Path findWorld(Path saves, String id) {
        if (id == null || !Files.isDirectory(saves)) return null;
        // If several folders carry the same identity, for example a copied world, whichever the
        // directory listing yields first is returned.
        try (DirectoryStream<Path> worlds = Files.newDirectoryStream(saves, Files::isDirectory)) {
            for (Path world : worlds) {
                if (id.equals(readId(world))) return world;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private static String entryName(Path root, Path file) {
        // Windows separators become "/", the separator inside ZIP entries.
        return root.relativize(file).toString().replace('\\', '/');
    }

    // Neueste zuerst: Zeitstempel im Namen, dann der Zähler, dann die Änderungszeit.
    private static final Comparator<Path> NEWEST_FIRST = Comparator.comparing(WorldBackups::timeOf)
            .thenComparingInt(WorldBackups::counter)
            .thenComparingLong(WorldBackups::modified)
            .reversed();

    /** Der Zähler hinter dem Zeitstempel, als Zahl (ohne Zähler zählt als eins). */
    private static int counter(Path file) {
        String name = file.getFileName().toString();
        // 23 is the 19-character timestamp plus ".zip". Shorter names cannot carry a counter.
        if (name.length() < 23 || !name.endsWith(".zip")) return 1;
        // Removing the marker turns "-vor-wiederherstellen-2" into "-2".
        String rest = name.substring(19, name.length() - 4).replace("-vor-wiederherstellen", "");
        return rest.matches("-\\d{1,4}") ? Integer.parseInt(rest.substring(1)) : 1;
    }

    private static long modified(Path file) {
        try { return Files.getLastModifiedTime(file).toMillis(); }
        catch (IOException e) { return 0; }
    }

    /** Der Anlagezeitpunkt aus dem Namen, sonst die Änderungszeit der Datei. */
    private static LocalDateTime timeOf(Path file) {
        String name = file.getFileName().toString();
        if (name.length() >= 19) {
            try {
                // Names that do not start with a timestamp fall back to the modification time.
                return LocalDateTime.parse(name.substring(0, 19), NAME);
            } catch (RuntimeException ignored) {
            }
        }
        try {
            return LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault());
        } catch (IOException e) {
            // MIN sorts unreadable files last under NEWEST_FIRST.
            return LocalDateTime.MIN;
        }
    }

    /** Ein Ordnername, den jedes Betriebssystem tragen kann. */
    private static String safeName(String folder) {
        // Replaces separators, characters reserved on Windows and control characters: "a:b"
        // becomes "a_b".
        String clean = folder.replaceAll("[\\\\/:*?\"<>|\\p{Cc}]", "_").strip();
        // An empty name, "." or ".." would resolve to the backup folder itself or its parent.
        return clean.isEmpty() || clean.equals(".") || clean.equals("..") ? "welt" : clean;
    }
}
