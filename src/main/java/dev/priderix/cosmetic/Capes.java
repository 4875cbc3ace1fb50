/*
 * Supplies capes from three sources and swaps the chosen one into player skins. Built-in capes are
 * read once from a JSON index, catalog capes are built per catalog item and cached, and custom
 * capes are scanned from PNG files in a folder under the game directory and registered at once.
 * Built-in and catalog textures are decoded on two background threads. Their completions queue
 * into PENDING, and pump() runs them and then uploads textures under a byte budget per 16 ms
 * window. apply and applyOther build cached skins once a cape is loaded, and the draw methods show
 * cape fronts and posed figures.
 */
package dev.priderix.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.priderix.PrideRix;
import dev.priderix.config.HeldixConfig;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.social.Social;
import dev.priderix.ui.Ui;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Capes: eingebaute aus {@code capes.json}, installierte Katalog-Capes und eigene Bilddateien
 * aus dem Cape-Ordner.
 *
 * <p>Texturen werden im Hintergrund dekodiert und gedrosselt auf dem Render-Thread hochgeladen.
 */
public final class Capes {

    /**
     * Folder name resolved against the game directory by directory(); scan() and importFiles()
     * create the folder when it is absent.
     */
    public static final String DIRECTORY = "heldix-capes";

    private Capes() {}

    /** Höchstzahl eigener Cape-Dateien, die gescannt werden. */
    private static final int MAX_CUSTOM = 48;

    /**
     * One cape holds one texture id per animation frame and, when it glows, one glow id per frame
     * at the same index. custom is true only for capes loaded from the folder, and catalog is
     * non-null only for catalog capes. texture() takes the first frame, so frames is expected to
     * hold at least one id; the built-in reader clamps the count to one or more.
     */
    public record Cape(String id, String name, String description,
                       List<Identifier> frames, List<Identifier> glow, int fps, boolean custom,
                       CosmeticCatalog.Item catalog) {
        public Identifier texture() {
            return frames.getFirst();
        }
        public boolean animated() {
            return frames.size() > 1;
        }
        public boolean glows() {
            return !glow.isEmpty();
        }

        /** Nur für Team-Mitglieder, laut Katalog bzw. {@code capes.json}. */
        public boolean teamOnly() {
            if (catalog != null) {
                return catalog.teamOnly();
            }
            // Falls back to the team set filled by builtin(). Until builtin() has run, that set is
            // empty and no built-in cape counts as team-only.
            return !custom && teamCapes.contains(id);
        }

        /** Nur durch Einladungen freizuschalten. */
        public boolean unlockOnly() {
            return catalog != null && catalog.unlockOnly();
        }

        /**
         * Grund der Sperre, oder null.
         *
         * <p>Die Team-Sperre wird vor der Einladungssperre geprüft.
         */
        public String lockReason() {
            // Example: a cape that is both team-only and unlock-only reports only the team reason
            // to a non-team user, even if it was unlocked.
            if (teamOnly() && !Cosmetics.team()) {
                return "Nur für das PrideRix-Team";
            }
            if (unlockOnly() && !Cosmetics.unlocked(id)) {
                return "Belohnung für Einladungen";
            }
            return null;
        }
    }

    /** Katalog-Capes je Katalog-Eintrag. */
    private static final Map<CosmeticCatalog.Item, Cape> CATALOG = new ConcurrentHashMap<>();
    /**
     * Null until the first builtin() call, then an immutable list that is never read again.
     */
    private static List<Cape> builtin;
    /** Team-Capes, gelesen aus {@code capes.json}. */
    private static volatile Set<String> teamCapes = Set.of();
    /**
     * Null means the next custom() call rescans the folder; reloadCustom() sets it back to null.
     */
    private static List<Cape> custom;
    /**
     * Incremented for every loaded file and never reset, so each rescan registers new texture ids
     * instead of reusing old ones.
     */
    private static int customCounter;

    /**
     * LOADED holds ids of capes whose frame and glow uploads have all run. LOADING holds ids being
     * decoded plus "front:"-prefixed ids for preview loads. FAILED holds ids whose decode failed;
     * nothing in this class removes them, so those capes are not retried. All three are plain
     * HashSets, changed by ensureLoaded, preview, release and trim, and by callbacks that pump()
     * runs.
     */
    private static final Set<String> LOADED = new HashSet<>();
    private static final Set<String> LOADING = new HashSet<>();
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * Completion callbacks from background decoding land here through
     * whenCompleteAsync(PENDING::add), so they run inside pump() on the pumping thread rather than
     * on a loader thread.
     */
    private static final ConcurrentLinkedQueue<Runnable> PENDING = new ConcurrentLinkedQueue<>();
    /** Hochladeauftrag, der auf dem Render-Thread abgearbeitet wird. */
    private record Upload(long bytes, Runnable task) {}
    /**
     * FIFO order matters: each load appends its frame uploads before a zero-byte marker, so the
     * marker runs last.
     */
    private static final ArrayDeque<Upload> UPLOADS = new ArrayDeque<>();
    /** Bytes je Zeitfenster von 16 ms. */
    private static final long UPLOAD_BUDGET = 2_500_000;
    /**
     * Two daemon threads at lowered priority do the decoding; because they are daemons they do not
     * keep the JVM alive on exit.
     */
    private static final ExecutorService LOADER =
            Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "Heldix-Capes");
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            });
    /**
     * Index of the current 16 ms window (nanoTime divided by 16,000,000) and the bytes uploaded in
     * it; pump() resets the count when the index changes.
     */
    private static long uploadWindow;
    private static long uploadedInWindow;

    /** Capes, deren Vorderansicht hochgeladen ist. */
    private static final Set<String> PREVIEWS = new HashSet<>();

    /**
     * Single-entry cache for apply(): the last skin, cape, frame and elytra flag, and the skin
     * built from them. Setting lastInput to null forces the next apply() to rebuild, which is how
     * loads, reloads and releases invalidate it.
     */
    private static PlayerSkin lastInput;
    private static Cape lastCape;
    private static int lastFrame;
    private static boolean lastElytra;
    private static PlayerSkin lastOutput;

    /** Eingebaute Capes aus {@code capes.json}, einmal gelesen. */
    public static List<Cape> builtin() {
        // After the first call the cached list is returned even if reading failed. If parsing
        // throws midway, the capes added before the error are kept and the index is not read
        // again.
        if (builtin != null) {
            return builtin;
        }

        List<Cape> list = new ArrayList<>();
        Set<String> team = new HashSet<>();
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(INDEX);
             InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonArray capes = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("capes");
            for (int i = 0; i < capes.size(); i++) {
                JsonObject json = capes.get(i).getAsJsonObject();
                String id = json.get("id").getAsString();
                // Clamping frames to at least one keeps texture() valid and the modulo in frame()
                // away from zero.
                int frames = Math.max(1, json.get("frames").getAsInt());
                boolean glow = json.has("glow") && json.get("glow").getAsBoolean();
                if (json.has("team") && json.get("team").getAsBoolean()) {
                    team.add(id);
                }

                List<Identifier> ids = new ArrayList<>();
                List<Identifier> glows = new ArrayList<>();
                // These ids are only names at this point; ensureLoaded later uploads the decoded
                // frames and glow images under them.
                for (int f = 0; f < frames; f++) {
                    ids.add(PrideRix.id("cape/" + id + "/" + f));
                    if (glow) {
                        glows.add(PrideRix.id("cape/" + id + "/glow_" + f));
                    }
                }
                list.add(new Cape(id, json.get("name").getAsString(), json.get("description").getAsString(),
                        List.copyOf(ids), List.copyOf(glows), Math.max(1, json.get("fps").getAsInt()), false, null));
            }
        } catch (Exception e) {
            PrideRix.LOGGER.warn("Heldix-Capes nicht lesbar", e);
        }
        teamCapes = Set.copyOf(team);
        builtin = List.copyOf(list);
        return builtin;
    }

    /** Eigene Capes aus dem Cape-Ordner. */
    public static List<Cape> custom() {
        // Lazy scan. After reloadCustom() has set the list to null, the next call rescans the
        // folder and registers fresh textures.
        if (custom == null) {
            custom = scan();
        }
        return custom;
    }

    public static Path directory() {
        return HeldixLoader.gameDir().resolve(DIRECTORY);
    }

    /** Cape zur id, oder null. */
    public static Cape byId(String id) {
        // Lookup order: built-in ids first, then ids with the "datei:" prefix among custom capes
        // only, and anything else as a catalog item of kind cape. A built-in id therefore shadows
        // a catalog item with the same id.
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (Cape cape : builtin()) {
            if (cape.id().equals(id)) {
                return cape;
            }
        }
        // A "datei:" id that is missing from the scanned list returns null instead of falling
        // through to the catalog.
        if (id.startsWith("datei:")) {
            for (Cape cape : custom()) {
                if (cape.id().equals(id)) {
                    return cape;
                }
            }
            return null;
        }
        CosmeticCatalog.Item item = CosmeticCatalog.item(id, "cape");
        return item == null ? null : catalogCape(item);
    }

    public static boolean isBuiltin(String id) {
        return CosmeticFormat.BUILTIN_CAPE_IDS.contains(id);
    }

    /** Installierte Katalog-Capes. */
    public static List<Cape> catalog() {
        // Each call builds a new list, but the Cape objects come from the CATALOG cache, so
        // repeated calls yield the same instances, which the identity checks in apply and
        // applyOther depend on.
        List<Cape> list = new ArrayList<>();
        for (CosmeticCatalog.Item item : CosmeticCatalog.items("cape")) {
            list.add(catalogCape(item));
        }
        return list;
    }

    private static Cape catalogCape(CosmeticCatalog.Item item) {
        // The texture path contains the first 12 characters of the item's SHA-256, so an item with
        // changed content gets new texture ids instead of reusing stale ones.
        return CATALOG.computeIfAbsent(item, it -> {
            CosmeticFormat.Cape info = it.manifest().cape();
            String base = "cape/katalog/" + it.id() + "/" + it.sha256().substring(0, 12) + "/";
            List<Identifier> frames = new ArrayList<>();
            List<Identifier> glow = new ArrayList<>();
            for (int f = 0; f < info.frames(); f++) {
                frames.add(PrideRix.id(base + f));
                // Glow ids are created for every frame whenever the manifest has a glow image, so
                // split() is later asked for exactly one glow image per id.
                if (it.manifest().glow() != null) {
                    glow.add(PrideRix.id(base + "glow_" + f));
                }
            }
            return new Cape(it.id(), it.name(), it.description(), List.copyOf(frames), List.copyOf(glow),
                    info.fps(), false, it);
        });
    }

    /** Katalog-Cape vergessen und seine Texturen freigeben. */
    static void forgetCatalog(CosmeticCatalog.Item item) {
        // Removing the cape from the cache first means a later byId builds a fresh Cape. Both skin
        // caches are then reset so that no cached skin keeps pointing at the released textures.
        Cape cape = CATALOG.remove(item);
        if (cape == null) {
            return;
        }
        release(cape);
        lastInput = null;
        OTHERS.clear();
    }

    private static void release(Cape cape) {
        // Front previews and full textures are tracked apart, so each group is released only if it
        // was uploaded. A cape still in LOADING is left untouched here.
        if (PREVIEWS.remove(cape.id())) {
            for (int i = 0; i < cape.frames().size(); i++) {
                Minecraft.getInstance().getTextureManager().release(frontId(cape, i));
            }
        }
        if (!LOADED.remove(cape.id())) {
            return;
        }
        for (Identifier id : cape.frames()) {
            Minecraft.getInstance().getTextureManager().release(id);
            // GLOW is keyed by frame id, so removing the frame ids also drops this cape's glow
            // lookups.
            GLOW.remove(id);
        }
        for (Identifier id : cape.glow()) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
    }

    /** Das ausgerüstete Cape, oder null, wenn keines gewählt oder es gesperrt ist. */
    public static Cape selected() {
        // A locked cape stays saved in the config but counts as no cape, so unlocking it later
        // re-enables it without choosing it again.
        Cape cape = byId(HeldixConfig.get().cape);
        return cape == null || cape.lockReason() != null ? null : cape;
    }

    /** Das eigene Cape; eine Vorschau hat Vorrang. */
    public static Cape own() {
        // A preview id that does not resolve falls back to the equipped cape instead of returning
        // null.
        String preview = Cosmetics.capePreview();
        if (preview != null) {
            Cape cape = byId(preview);
            if (cape != null) {
                return cape;
            }
        }
        return selected();
    }

    /** Cape ausrüsten und speichern. */
    public static void select(Cape cape) {
        String before = HeldixConfig.get().cape;
        // No cape is stored as an empty string. capeChanged receives null both for an empty
        // previous value and for a null cape.
        HeldixConfig.get().cape = cape == null ? "" : cape.id();
        HeldixConfig.save();
        Social.profileChanged();
        Cosmetics.capeChanged(before == null || before.isEmpty() ? null : before,
                cape == null ? null : cape.id());
    }

    /** Bild zur Laufzeit; abgeschaltet steht das erste Bild still. */
    public static int frame(Cape cape) {
        // Example: 4 frames at 10 fps at 12,345 ms gives 12,345 × 10 / 1000 = 123, and 123 mod 4 =
        // 3. Because the frame comes from the wall clock, it changes only at frame boundaries, so
        // the skin caches hit between them.
        if (!cape.animated() || !HeldixConfig.get().capeAnimation) {
            return 0;
        }
        long index = System.currentTimeMillis() * cape.fps() / 1000L;
        return (int) (index % cape.frames().size());
    }

    /** Leucht-Textur zum Cape-Bild, oder null, wenn keine da oder Cape-Glow aus ist. */
    public static Identifier glowFor(Identifier capeTexture) {
        // Returns null until the cape's glow upload has run, because GLOW is filled only inside
        // that upload task.
        if (capeTexture == null || !HeldixConfig.get().capeGlow) {
            return null;
        }
        return GLOW.get(capeTexture);
    }

    /** Frame-id → Leucht-Zeichnung; gefüllt wenn die Zeichnung die GPU erreicht. */
    private static final Map<Identifier, Identifier> GLOW = new HashMap<>();

    /**
     * Decoded images for one cape: one entry per frame id and per glow id, in the same order.
     */
    private record Decoded(List<NativeImage> frames, List<NativeImage> glow) {}

    public static void pump() {
        // Queued completion callbacks run first, so the uploads they enqueue can start in the same
        // call.
        Runnable task;
        while ((task = PENDING.poll()) != null) {
            task.run();
        }

        // Uploads je 16-ms-Fenster begrenzen; mindestens einer läuft je Fenster
        long window = System.nanoTime() / 16_000_000L;
        if (window != uploadWindow) {
            uploadWindow = window;
            uploadedInWindow = 0;
        }
        // The first upload of each window always runs, even if it alone exceeds the budget, so a
        // large texture cannot stall the queue. Example: a 256 × 128 frame counts 256 × 128 × 4 ×
        // 4 / 3 = 174,762 bytes. Fourteen fit in one window (2,446,668), and the fifteenth waits
        // for the next window.
        while (!UPLOADS.isEmpty()
                && (uploadedInWindow == 0 || uploadedInWindow + UPLOADS.peek().bytes() <= UPLOAD_BUDGET)) {
            Upload upload = UPLOADS.poll();
            upload.task().run();
            // Counting at least one byte means that even the zero-byte completion marker uses up
            // the window's free first slot.
            uploadedInWindow += Math.max(1, upload.bytes());
        }
    }

    /**
     * Ist das Cape auf der GPU? Sonst wird es im Hintergrund dekodiert und gedrosselt auf dem
     * Render-Thread hochgeladen.
     */
    private static boolean ensureLoaded(Cape cape) {
        pump();
        // Custom capes are registered synchronously when scanned, so they count as loaded at once.
        // A cape that is already LOADING or FAILED returns false without starting another decode.
        if (cape.custom() || LOADED.contains(cape.id())) {
            return true;
        }
        if (FAILED.contains(cape.id()) || !LOADING.add(cape.id())) {
            return false;
        }
        // Decoding runs on LOADER and the completion runs later inside pump(). The caller gets
        // false now and keeps the base skin until the marker upload adds the cape to LOADED.
        CompletableFuture.supplyAsync(() -> decode(cape), LOADER).whenCompleteAsync((decoded, error) -> {
            if (error != null || decoded == null) {
                LOADING.remove(cape.id());
                FAILED.add(cape.id());
                PrideRix.LOGGER.warn("Cape {} nicht ladbar", cape.id(), error);
                return;
            }
            for (int i = 0; i < cape.frames().size(); i++) {
                Identifier id = cape.frames().get(i);
                NativeImage image = decoded.frames().get(i);
                // The size is scaled by 4/3 to allow for the mipmap chain, since these textures
                // are registered mipmapped.
                UPLOADS.add(new Upload(bytes(image) * 4 / 3, () -> Ui.registerMipmapped(id, image)));
            }
            for (int i = 0; i < decoded.glow().size(); i++) {
                // Glow images are matched to frames by index. The frame id becomes a GLOW key only
                // when this upload runs.
                Identifier id = cape.glow().get(i);
                Identifier frame = cape.frames().get(i);
                NativeImage image = decoded.glow().get(i);
                UPLOADS.add(new Upload(bytes(image) * 4 / 3, () -> {
                    Ui.registerMipmapped(id, image);
                    GLOW.put(frame, id);
                }));
            }
            // only once every frame is on the card, so the cape appears whole
            UPLOADS.add(new Upload(0, () -> {
                LOADING.remove(cape.id());
                LOADED.add(cape.id());
                // Clearing lastInput makes the next apply() rebuild the own skin now that the cape
                // is on the GPU. OTHERS needs no reset, because applyOther returns before caching
                // while a cape is not loaded.
                lastInput = null;
            }));
        }, PENDING::add);
        return false;
    }

    private static long bytes(NativeImage image) {
        // Four bytes per pixel; a 64 × 32 image gives 8,192.
        return (long) image.getWidth() * image.getHeight() * 4;
    }

    private static Decoded decode(Cape cape) {
        // Catalog capes take the image bytes from the manifest as they are. Built-in capes read a
        // strip from the mod resources and also go through ElytraForm and CapeCloth processing
        // here.
        if (cape.catalog() != null) {
            CosmeticFormat.Manifest manifest = cape.catalog().manifest();
            List<NativeImage> frames = split(manifest.texture(), cape.frames().size(), 2);
            List<NativeImage> glow = manifest.glow() == null
                    ? List.of() : split(manifest.glow(), cape.glow().size(), 2);
            return new Decoded(frames, glow);
        }
        List<NativeImage> frames = split(PrideRix.id("textures/cape/" + cape.id() + ".png"),
                cape.frames().size(), 2);
        // Stores what ElytraForm.ensure returned for each frame, which later decides how the glow
        // image at the same index is treated.
        boolean[] shaped = new boolean[frames.size()];
        for (int i = 0; i < frames.size(); i++) {
            shaped[i] = ElytraForm.ensure(frames.get(i));
        }
        for (NativeImage frame : frames) {
            CapeCloth.bleed(frame);
        }
        List<NativeImage> glow = cape.glows()
                ? split(PrideRix.id("textures/cape/" + cape.id() + "_glow.png"), cape.glow().size(), 2)
                : List.of();
        // Leucht-Bilder folgen der Form ihres Cape-Bildes
        for (int i = 0; i < glow.size(); i++) {
            // When ensure returned true for the matching frame, the glow gets applyNormal;
            // otherwise it gets its own ensure call.
            if (i < shaped.length && shaped[i]) ElytraForm.applyNormal(glow.get(i));
            else ElytraForm.ensure(glow.get(i));
        }
        for (NativeImage frame : glow) {
            CapeCloth.bleed(frame);
        }
        return new Decoded(frames, glow);
    }

    private static List<NativeImage> split(byte[] png, int count, int aspect) {
        // Any read or split error becomes an IllegalStateException, which fails the future and
        // puts the cape into FAILED. The strip is closed after its frames have been copied out.
        try (NativeImage strip = NativeImage.read(png)) {
            return split(strip, count, aspect);
        } catch (Exception e) {
            throw new IllegalStateException("Katalog-Cape nicht ladbar", e);
        }
    }

    /** Streifen aus den Ressourcen lesen und zerteilen. */
    private static List<NativeImage> split(Identifier resource, int count, int aspect) {
        // Same wrapping for resource strips, so a missing resource also ends up in FAILED.
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(resource)) {
            try (NativeImage strip = NativeImage.read(in)) {
                return split(strip, count, aspect);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cape-Grafik " + resource + " nicht ladbar", e);
        }
    }

    /**
     * Einen senkrechten Streifen in {@code count} Bilder der Höhe Breite/{@code aspect} teilen.
     * Fehlen Bilder im Streifen, wird das letzte vorhandene wiederholt.
     */
    private static List<NativeImage> split(NativeImage strip, int count, int aspect) {
        int w = strip.getWidth();
        // Example: a strip 64 wide with aspect 2 gives frames 32 high. A strip 96 high holds 3, so
        // a count of 5 copies source rows 0, 1, 2, 2, 2. available is at least one, so a strip
        // shorter than one frame still reads from offset 0.
        int h = w / aspect;
        int available = Math.max(1, strip.getHeight() / h);
        List<NativeImage> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each frame is a new image owned by the caller; the strip itself is closed by the
            // caller's try block.
            NativeImage frame = new NativeImage(w, h, false);
            int y = Math.min(i, available - 1) * h;
            strip.copyRect(frame, 0, y, 0, 0, w, h, false, false);
            frames.add(frame);
        }
        return frames;
    }

    private static final Identifier INDEX = PrideRix.id("textures/cape/capes.json");

    /**
     * Mirrors the texture paths of catalogCape and builtin() with a front_ prefix, so release and
     * trim can rebuild the same ids from the cape alone.
     */
    private static Identifier frontId(Cape cape, int frame) {
        if (cape.catalog() != null) {
            return PrideRix.id("cape/katalog/" + cape.id() + "/"
                    + cape.catalog().sha256().substring(0, 12) + "/front_" + frame);
        }
        return PrideRix.id("cape/" + cape.id() + "/front_" + frame);
    }

    /** Vorderansicht des aktuellen Bildes, oder null, solange sie lädt. */
    private static Identifier preview(Cape cape) {
        pump();
        // The preview indexes with frame(cape), so it shows the same frame as the animated cape.
        if (PREVIEWS.contains(cape.id())) {
            return frontId(cape, frame(cape));
        }
        // Preview loads use a "front:" key in LOADING, so they run independently of a full load.
        // FAILED is shared, though: a failed preview also stops ensureLoaded for that cape.
        if (FAILED.contains(cape.id()) || !LOADING.add("front:" + cape.id())) {
            return null;
        }
        CompletableFuture.supplyAsync(() -> {
            List<NativeImage> frames = cape.catalog() != null
                    ? split(cape.catalog().manifest().texture(), cape.frames().size(), 2)
                    : split(PrideRix.id("textures/cape/" + cape.id() + ".png"), cape.frames().size(), 2);
            List<NativeImage> fronts = new ArrayList<>();
            for (NativeImage frame : frames) {
                // Vorderfläche des Capes (10×16) ausschneiden
                int s = frame.getWidth() / 64;
                NativeImage front = new NativeImage(10 * s, 16 * s, false);
                frame.copyRect(front, s, s, 0, 0, 10 * s, 16 * s, false, false);
                frame.close();
                fronts.add(front);
            }
            return fronts;
        }, LOADER).whenCompleteAsync((fronts, error) -> {
            if (error != null || fronts == null) {
                LOADING.remove("front:" + cape.id());
                FAILED.add(cape.id());
                return;
            }
            for (int i = 0; i < fronts.size(); i++) {
                Identifier id = frontId(cape, i);
                NativeImage image = fronts.get(i);
                // Fronts are registered without mipmaps, so they count at their plain byte size.
                UPLOADS.add(new Upload(bytes(image), () -> Ui.registerLinear(id, image)));
            }
            // only once every frame is on the card, so the cape appears whole
            UPLOADS.add(new Upload(0, () -> {
                LOADING.remove("front:" + cape.id());
                PREVIEWS.add(cape.id());
            }));
        }, PENDING::add);
        return null;
    }

    /** Nur das ausgerüstete Cape behält seine Texturen; alle Vorderansichten werden freigegeben. */
    public static void trim() {
        // Custom capes are not in this list, so their textures stay registered. The kept cape
        // loses only its front previews.
        Cape keep = selected();
        List<Cape> all = new ArrayList<>(builtin());
        all.addAll(CATALOG.values());
        for (Cape cape : all) {
            if (cape == keep) {
                if (PREVIEWS.remove(cape.id())) {
                    for (int i = 0; i < cape.frames().size(); i++) {
                        Minecraft.getInstance().getTextureManager().release(frontId(cape, i));
                    }
                }
                continue;
            }
            release(cape);
        }
        lastInput = null;
        OTHERS.clear();
    }

    /**
     * Der Skin, mit dem {@code player} gezeichnet wird: für den eigenen Spieler mit dem eigenen
     * Cape, für andere mit dem über {@link Social} gemeldeten Cape.
     */
    public static PlayerSkin forPlayer(PlayerSkin skin, AbstractClientPlayer player) {
        if (skin == null || player == null) {
            return skin;
        }
        UUID own = Minecraft.getInstance().getGameProfile().id();
        // The local player gets own(), so an active preview shows on the own model.
        if (own != null && own.equals(player.getUUID())) {
            return apply(skin, own());
        }
        String capeId = Social.capeOf(player.getUUID());
        Cape cape = capeId == null ? null : byId(capeId);
        // Custom capes are never applied to other players; only ids that resolve to built-in or
        // catalog capes are.
        if (cape == null || cape.custom()) {
            return skin;
        }
        return applyOther(player.getUUID(), skin, cape);
    }

    private record Applied(PlayerSkin input, Cape cape, int frame, boolean elytra, PlayerSkin output) {}

    /**
     * Per-player cache of the last applied skin, compared by identity like the apply() cache.
     */
    private static final Map<java.util.UUID, Applied> OTHERS = new ConcurrentHashMap<>();

    /** Wie {@link #apply}, aber je Spieler zwischengespeichert. */
    private static PlayerSkin applyOther(java.util.UUID uuid, PlayerSkin skin, Cape cape) {
        boolean elytra = HeldixConfig.get().capeElytra;
        int frame = frame(cape);
        Applied cached = OTHERS.get(uuid);
        // A hit needs the same skin and Cape instances with the same frame and elytra flag, so an
        // animated cape builds one new skin per player at each frame change.
        if (cached != null && cached.input() == skin && cached.cape() == cape
                && cached.frame() == frame && cached.elytra() == elytra) {
            return cached.output();
        }
        // Off the render thread or while loading, the base skin is returned and nothing is cached,
        // so the next call tries again.
        if (!RenderSystem.isOnRenderThread() || !ensureLoaded(cape)) {
            return skin;
        }
        Identifier id = cape.frames().get(frame);
        ClientAsset.ResourceTexture cloth = new ClientAsset.ResourceTexture(id, id);
        // The same texture serves as the cape and, when capeElytra is on, as the elytra; otherwise
        // the skin's own elytra is kept.
        PlayerSkin result = new PlayerSkin(skin.body(), cloth,
                elytra ? cloth : skin.elytra(), skin.model(), skin.secure());
        // Past 256 entries the whole map is dropped rather than single players evicted; it refills
        // as players are drawn.
        if (OTHERS.size() > 256) {
            OTHERS.clear();
        }
        OTHERS.put(uuid, new Applied(skin, cape, frame, elytra, result));
        return result;
    }

    public static PlayerSkin apply(PlayerSkin skin, Cape cape) {
        if (skin == null || cape == null) {
            return skin;
        }
        boolean elytra = HeldixConfig.get().capeElytra;
        int frame = frame(cape);
        // Unveränderte Eingaben liefern denselben Skin
        if (skin == lastInput && cape == lastCape && frame == lastFrame && elytra == lastElytra) {
            return lastOutput;
        }
        // As in applyOther, the unchanged skin comes back and the cache stays untouched until the
        // cape is loaded.
        if (!RenderSystem.isOnRenderThread() || !ensureLoaded(cape)) {
            return skin;
        }
        Identifier id = cape.frames().get(frame);
        ClientAsset.ResourceTexture cloth = new ClientAsset.ResourceTexture(id, id);
        PlayerSkin result = new PlayerSkin(skin.body(), cloth,
                elytra ? cloth : skin.elytra(), skin.model(), skin.secure());
        // The cache is updated only after a successful build.
        lastInput = skin; lastCape = cape; lastFrame = frame; lastElytra = elytra;
        lastOutput = result;
        return result;
    }

    // ---------------------------------------------------------------- editor

    /** Eigene Capes freigeben; beim nächsten Zugriff wird neu gescannt. */
    public static void reloadCustom() {
        // Only the first-frame texture is released, which is the only texture load() registers for
        // a custom cape. Clearing lastInput then makes the own skin rebuild from the rescanned
        // list.
        if (custom != null) {
            for (Cape cape : custom) {
                Minecraft.getInstance().getTextureManager().release(cape.texture());
            }
        }
        custom = null;
        lastInput = null;
    }

    /** PNG-Dateien in den Cape-Ordner kopieren; liefert das Cape der ersten Datei. */
    public static Cape importFiles(java.util.List<Path> files) {
        Path dir = directory();
        String first = null;
        try {
            Files.createDirectories(dir);
            for (Path file : files) {
                String name = file.getFileName().toString();
                // Files are accepted by a case-insensitive .png ending and must be regular files;
                // everything else is skipped without a message.
                if (!name.toLowerCase(Locale.ROOT).endsWith(".png")
                        || !Files.isRegularFile(file)) {
                    continue;
                }
                Path target = dir.resolve(name);
                // A clash with a different file gets a numbered name: if a.png exists, the copy
                // becomes a-2.png, then a-3.png. A target that is the very same file as the
                // source, such as one imported from the folder itself, is kept and not copied.
                for (int i = 2; Files.exists(target) && !Files.isSameFile(target, file); i++) {
                    target = dir.resolve(name.substring(0, name.length() - 4) + "-" + i + ".png");
                }
                if (!Files.exists(target)) {
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
                // The result is the first accepted file. An exception stops copying the remaining
                // files, but the files copied so far stay and the folder is still rescanned.
                if (first == null) {
                    first = target.getFileName().toString();
                }
            }
        } catch (Exception e) {
            PrideRix.LOGGER.warn("Cape-Bilder konnten nicht kopiert werden", e);
        }
        reloadCustom();
        // byId can still return null here if the file fails to load or falls past the 48-file scan
        // limit.
        return first == null ? null : byId("datei:" + first);
    }

    private static List<Cape> scan() {
        List<Cape> list = new ArrayList<>();
        Path dir = directory();
        try {
            Files.createDirectories(dir);
            List<Path> files;
            try (Stream<Path> stream = Files.list(dir)) {
                // Sorted by path and cut to MAX_CUSTOM, so with more than 48 images only the first
                // 48 in path order become capes.
                files = stream
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                        .sorted().limit(MAX_CUSTOM).toList();
            }
            for (Path file : files) {
                Cape cape = load(file);
                if (cape != null) {
                    list.add(cape);
                }
            }
        } catch (Exception e) {
            PrideRix.LOGGER.warn("Cape-Ordner {} nicht lesbar", dir, e);
        }
        return List.copyOf(list);
    }

    private static final int MAX_SIZE = 4096;

    /**
     * Ein Cape aus einer Datei. Cape-Vorlagen (2:1) werden direkt genommen, 46:22-Ausschnitte
     * auf eine ganze Vorlage erweitert, andere Bilder auf das Cape gelegt.
     */
    private static Cape load(Path file) {
        String fileName = file.getFileName().toString();
        // The file name without its four-character ending becomes the display name, with
        // underscores turned into spaces.
        String base = fileName.substring(0, fileName.length() - 4);
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage source = NativeImage.read(in);
            int w = source.getWidth();
            int h = source.getHeight();
            // Images smaller than 8 or larger than 4096 pixels on either side are closed and
            // skipped.
            if (w > MAX_SIZE || h > MAX_SIZE || w < 8 || h < 8) {
                source.close();
                PrideRix.LOGGER.warn("Cape-Bild {} übersprungen: {}×{} Pixel", fileName, w, h);
                return null;
            }

            NativeImage image;
            String description;
            // Three cases. A 2:1 image at least 64 wide is used as it is (e.g. 128 × 64). An image
            // in 46:22 proportion is placed into a larger template (e.g. 92 × 44, since 92 × 22 =
            // 44 × 46 = 2,024). Anything else, including 2:1 images under 64 wide, is painted onto
            // a generated cape.
            if (w == 2 * h && w >= 64) {
                // Cape-Vorlage: doppelt so breit wie hoch
                image = source;
                description = "Cape-Vorlage " + w + " × " + h;
            } else if (w * 22 == h * 46) {
                image = expand(source);
                source.close();
                description = "Cape-Vorlage " + w + " × " + h;
            } else {
                image = fromPicture(source);
                source.close();
                description = "Bild " + w + " × " + h + ", auf das Cape gelegt";
            }

            // load() registers the texture directly, which is why ensureLoaded treats custom capes
            // as loaded. The pre-increment gives the first file the id 1.
            Identifier id = PrideRix.id("cape/custom/" + (++customCounter));
            ElytraForm.ensure(image);
            CapeCloth.bleed(image);
            Ui.registerMipmapped(id, image);
            return new Cape("datei:" + fileName, base.replace('_', ' '), description,
                    java.util.List.of(id), java.util.List.of(), 1, true, null);
        } catch (Exception e) {
            PrideRix.LOGGER.warn("Cape-Bild {} nicht ladbar: {}", fileName, e.toString());
            return null;
        }
    }

    /** Einen 46×22-Ausschnitt oben links in eine 64×32-Vorlage setzen; der Rest bleibt transparent. */
    private static NativeImage expand(NativeImage source) {
        // Example: 46 × 22 becomes 64 × 32 and 92 × 44 becomes 128 × 64. The source is copied into
        // the top-left corner unscaled.
        int w = source.getWidth() * 64 / 46;
        int h = source.getHeight() * 32 / 22;
        NativeImage image = new NativeImage(w, h, true);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                image.setPixel(x, y, source.getPixel(x, y));
            }
        }
        return image;
    }

    /**
     * Ein beliebiges Bild als Cape: die Flächen werden im abgedunkelten Grundton des Bildes
     * gefüllt und das Bild auf Cape-Vorderseite und Elytra gelegt.
     */
    private static NativeImage fromPicture(NativeImage source) {
        // The output is a 64 × 32 template at four times the resolution, 256 × 128. Fill order
        // matters: the lining paints over part of the cape area, and cover() then blends the
        // picture over these fills.
        int s = 4;
        NativeImage image = new NativeImage(64 * s, 32 * s, true);

        // Randfarben aus dem Grundton des Bildes
        int average = average(source);
        // Edge is 55% and lining 28% of the average colour; an average channel of 200 becomes 110
        // and 56.
        int edge = shade(average, 0.55f);
        int lining = shade(average, 0.28f);

        fill(image, 0, 0, 22 * s, 17 * s, edge);       // Cape-Bereich
        fill(image, 12 * s, 1 * s, 10 * s, 16 * s, lining); // Innenseite
        fill(image, 22 * s, 0, 24 * s, 22 * s, edge);  // Elytra-Bereich

        // Each area is filled with a cropped picture: the front is 40 × 64 at (4, 4) and the
        // elytra wing is 40 × 80 at (144, 8).
        cover(source, image, s, s, 10 * s, 16 * s);            // Vorderseite des Capes
        cover(source, image, 36 * s, 2 * s, 10 * s, 20 * s);  // Elytra-Flügel

        ElytraForm.applyNormal(image);
        return image;
    }

    /** Das Bild füllend (zugeschnitten) in den Zielbereich skalieren, mit 3×3-Supersampling. */
    private static void cover(NativeImage source, NativeImage target,
                              int tx, int ty, int tw, int th) {
        float sw = source.getWidth();
        float sh = source.getHeight();
        // The larger ratio is chosen so the area is fully covered, with the excess cropped evenly
        // on both sides. Example: a 100 × 50 picture into 40 × 64 gives scale max(0.4, 1.28) =
        // 1.28, a visible source width of 40 / 1.28 = 31.25, and ox = (100 − 31.25) / 2 = 34.375,
        // so only the middle strip is used.
        float scale = Math.max(tw / sw, th / sh);
        float ox = (sw - tw / scale) / 2f;
        float oy = (sh - th / scale) / 2f;
        final int sub = 3;
        for (int y = 0; y < th; y++) {
            for (int x = 0; x < tw; x++) {
                float r = 0, g = 0, b = 0;
                for (int sy = 0; sy < sub; sy++) {
                    for (int sx = 0; sx < sub; sx++) {
                        // Each target pixel averages 3 × 3 sample points at sub-pixel offsets 1/6,
                        // 1/2 and 5/6, clamped to the source edges.
                        int px = Math.clamp((int) (ox + (x + (sx + 0.5f) / sub) / scale), 0, (int) sw - 1);
                        int py = Math.clamp((int) (oy + (y + (sy + 0.5f) / sub) / scale), 0, (int) sh - 1);
                        // über den vorhandenen Hintergrund mischen, dann mitteln
                        int argb = over(source.getPixel(px, py), target.getPixel(tx + x, ty + y));
                        r += (argb >> 16) & 0xFF;
                        g += (argb >> 8) & 0xFF;
                        b += argb & 0xFF;
                    }
                }
                // The written pixel is always fully opaque.
                target.setPixel(tx + x, ty + y, 0xFF000000 | Math.round(r / (sub * sub)) << 16
                        | Math.round(g / (sub * sub)) << 8 | Math.round(b / (sub * sub)));
            }
        }
    }

    /** {@code argb} nach seinem Alpha über {@code background} mischen; das Ergebnis ist deckend. */
    private static int over(int argb, int background) {
        // Example: alpha 128 gives a ≈ 0.502, so pure red over black becomes red 128. The
        // background's own alpha is ignored.
        float a = ((argb >>> 24) & 0xFF) / 255f;
        int r = Math.round(((argb >> 16) & 0xFF) * a + ((background >> 16) & 0xFF) * (1f - a));
        int g = Math.round(((argb >> 8) & 0xFF) * a + ((background >> 8) & 0xFF) * (1f - a));
        int b = Math.round((argb & 0xFF) * a + (background & 0xFF) * (1f - a));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Mittlere Farbe eines Bildes, grob gelesen. */
    private static int average(NativeImage image) {
        long r = 0, g = 0, b = 0, n = 0;
        // Samples roughly a 32 × 32 grid: a 320-wide image is read at every 10th pixel, and images
        // narrower than 32 are read in full.
        int stepX = Math.max(1, image.getWidth() / 32);
        int stepY = Math.max(1, image.getHeight() / 32);
        for (int y = 0; y < image.getHeight(); y += stepY) {
            for (int x = 0; x < image.getWidth(); x += stepX) {
                int argb = image.getPixel(x, y);
                // Pixels with alpha below 32 are skipped so transparent margins do not darken the
                // average. If every sample is skipped, a fixed fallback colour is returned.
                if ((argb >>> 24) < 32) continue;
                r += (argb >> 16) & 0xFF;
                g += (argb >> 8) & 0xFF;
                b += argb & 0xFF;
                n++;
            }
        }
        if (n == 0) return 0xFF1E293B;
        return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    private static int shade(int argb, float factor) {
        // Scales each channel and forces full alpha; factors below 1 only darken.
        int r = Math.round(((argb >> 16) & 0xFF) * factor);
        int g = Math.round(((argb >> 8) & 0xFF) * factor);
        int b = Math.round((argb & 0xFF) * factor);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static void fill(NativeImage image, int x, int y, int w, int h, int argb) {
        for (int py = y; py < y + h; py++) {
            for (int px = x; px < x + w; px++) {
                image.setPixel(px, py, argb);
            }
        }
    }

    /** Das Cape von vorn, 10×16; solange die Vorderansicht lädt, ein Platzhalter. */
    public static void drawFront(GuiGraphicsExtractor g, Cape cape,
                                 float x, float y, float width, float height, float alpha) {
        // Custom capes are already registered, so their front region is taken from the texture
        // directly; other capes go through preview().
        if (cape.custom()) {
            Ui.region(g, cape.texture(), x, y, width, height, 1, 1, 10, 16, 64, 32, alpha);
            return;
        }
        Identifier front = preview(cape);
        if (front == null) {
            // While the preview loads, or after it has failed, a faint white rectangle scaled by
            // alpha stands in.
            Ui.rect(g, x, y, width, height, 0, Ui.withAlpha(0x22FFFFFF, alpha));
            return;
        }
        Ui.region(g, front, x, y, width, height, 0, 0, 10, 16, 10, 16, alpha);
    }

    /** Figur mit eigener Ausstattung, langsam drehend. */
    public static void drawShowcase(GuiGraphicsExtractor g, PlayerSkin baseSkin, Cape cape,
                                    int x0, int y0, int x1, int y1, float seconds) {
        // The rotation is 180 + (seconds × 24 mod 360) degrees, one full turn every 15 seconds. A
        // negative focusY puts the look point at the body centre.
        drawFigure(g, baseSkin, cape, OWN_DRESS.copyOwn(), x0, y0, x1, y1, seconds,
                180f + seconds * 24 % 360, 1f, -1f);
    }

    public static void drawPlayer(GuiGraphicsExtractor g, PlayerSkin baseSkin, Cape cape,
                                  int x0, int y0, int x1, int y1, float seconds) {
        // eigene Ausstattung ohne Rückenteil, damit das Cape frei bleibt
        CAPE_DRESS.copyOwn().back = null;
        // Sways by up to 32 degrees either way, with a period of about 9 seconds (2π / 0.7 ≈
        // 8.98).
        drawFigure(g, baseSkin, cape, CAPE_DRESS, x0, y0, x1, y1, seconds,
                (float) Math.sin(seconds * 0.7) * 32f, 1f, -1f);
    }

    /**
     * Shared Dress instances, filled through copyOwn() on each draw instead of a new one being
     * allocated every frame.
     */
    private static final Cosmetics.Dress OWN_DRESS = new Cosmetics.Dress();
    private static final Cosmetics.Dress CAPE_DRESS = new Cosmetics.Dress();

    /**
     * Zeichnet eine Spielfigur mit Cape und Ausstattung in den Bereich.
     *
     * @param bodyRot Drehung des Körpers in Grad
     * @param zoom    Zoomfaktor
     * @param focusY  Höhe des Blickpunkts; negativ für die Körpermitte
     */
    public static void drawFigure(GuiGraphicsExtractor g, PlayerSkin baseSkin, Cape cape,
                                  Cosmetics.Dress dress,
                                  int x0, int y0, int x1, int y1, float seconds,
                                  float bodyRot, float zoom, float focusY) {
        // Using apply() makes the figure share the own-skin cache, so it shows the base skin until
        // the cape is loaded.
        PlayerSkin skin = cape == null ? baseSkin : apply(baseSkin, cape);
        AvatarRenderState state = new AvatarRenderState();
        state.entityType = EntityTypes.PLAYER;
        state.skin = skin;
        state.showHat = true;
        state.showJacket = true;
        state.showLeftPants = true;
        state.showRightPants = true;
        state.showLeftSleeve = true;
        state.showRightSleeve = true;
        state.showCape = true;
        // Full block and sky light, so the figure is drawn bright whatever the world lighting.
        state.lightCoords = 0xF000F0;
        state.boundingBoxWidth = 0.6f;
        state.boundingBoxHeight = 1.8f;
        state.eyeHeight = 1.62f;

        // Stehende Haltung; das Cape schwingt mit der Zeit
        state.pose = Pose.STANDING;
        // Twenty ticks per second keep animation time in step with the game's tick scale.
        state.ageInTicks = seconds * 20f;
        state.bodyRot = bodyRot;
        state.yRot = 0f;
        state.xRot = 0f;
        // Flap swings between 0 and 6, lean between 12 and 32, and lean2 between −6 and 6, each on
        // its own period so the motion does not repeat quickly.
        state.capeFlap = 3f + (float) Math.sin(seconds * 1.9) * 3f;
        state.capeLean = 22f + (float) Math.sin(seconds * 1.1) * 10f;
        state.capeLean2 = (float) Math.sin(seconds * 0.8) * 6f;

        if (dress != null) {
            CosmeticRenderer.dress(state, dress);
        }

        // Example: an area 180 pixels high at zoom 1 gives size 80.
        int size = Math.round((y1 - y0) / 2.25f * zoom);
        Quaternionf camera = new Quaternionf().rotateX((float) Math.toRadians(-8));
        // The pose combines a half turn about Z with the camera's −8° tilt about X.
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI).mul(camera);
        // Blickpunkt: Körpermitte, sofern focusY nicht gesetzt ist
        Vector3f translation = new Vector3f(0, focusY < 0
                ? state.boundingBoxHeight / 2.0f + 0.0625f
                : focusY, 0);
        // With a negative focusY the look point sits at 1.8 / 2 + 0.0625 = 0.9625, just above the
        // middle of the bounding box.
        g.entity(state, size, translation, pose, camera, x0, y0, x1, y1);
    }
}
