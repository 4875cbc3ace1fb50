/*
 * Downloads the signed cosmetics list from the service, checks each entry, turns accepted ones
 * into immutable Item objects with decoded images, and publishes them as one snapshot that readers
 * use without locks. start() sends the request, build() runs on the network thread and reuses
 * unchanged items from the previous snapshot, and publish() runs on the client thread, where it
 * registers textures, swaps the snapshot and releases what left it. The public accessors go
 * through poll(), which drains waiting textures and starts due reloads. The LOADING flag allows
 * one load at a time, and failed() sets a growing retry pause.
 */
package dev.priderix.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import dev.priderix.PrideRix;
import dev.priderix.social.Social;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * The cosmetics catalogue of the Heldix service.
 *
 * <p>{@code GET /v1/cosmetics/catalog} (under {@link Social#baseUrl()}, no sign-in) answers
 * {@code {"cosmetics":[{"manifest":"<json text>","signature":"<base64>"}, …]}}. Every envelope must
 * carry an Ed25519 signature over {@code "heldix-cosmetic\n" + manifest}; the key is
 * {@link #PUBLIC_KEY}. Only what {@link CosmeticFormat#verifyEnvelope} accepts becomes an
 * {@link Item}; everything else is dropped with a log line.
 *
 * <p>Items are immutable and compared by identity: an unchanged entry (same id, same manifest
 * hash) keeps its object across reloads, a changed one becomes a new object, and the old one is
 * forgotten together with its textures. Textures, glow and icon are registered on the client
 * thread before an item becomes visible.
 *
 * <p>Loading runs in the background; the first call of {@link #init()} starts it, later ones are
 * due every {@link #REFRESH_NANOS}, after a failure sooner with growing pauses, and whenever the
 * service address changes. The checks ride on the accessors, so no tick hook is needed.
 */
public final class CosmeticCatalog {

    /**
     * A failure only changes the status and error text; current is left alone, so ERROR can come
     * with a full list of earlier items.
     */
    public enum Status {
        /** Nothing loaded yet, or a requested reload is running. */
        LOADING,
        /** The last load failed; {@link #error()} says why. Items loaded before are kept. */
        ERROR,
        /** Loaded. */
        READY
    }

    /** Path of the catalogue under {@link Social#baseUrl()}. */
    public static final String PATH = "/v1/cosmetics/catalog";

    /**
     * Ed25519 public key (X.509, Base64) whose private half the Heldix service stand-in holds in
     * {@code stubs/} (CosmeticsApi) and signs the catalogue with.
     */
    public static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAq5ztNhcsyE25TQVewXb5wGLqORr1JK4BvREkBV3WpII=";

    /** More entries than this in one answer are ignored. */
    public static final int MAX_ITEMS = 512;

    /**
     * 15 × 60 × 10⁹ ns, the regular reload interval; the constants below are the first retry
     * pause, its cap, the recheck while the service is off or unset, and the poll spacing.
     */
    static final long REFRESH_NANOS = 15L * 60 * 1_000_000_000L;
    private static final long RETRY_NANOS = 5_000_000_000L;
    private static final long RETRY_MAX_NANOS = 5L * 60 * 1_000_000_000L;
    private static final long BLOCKED_NANOS = 2_000_000_000L;
    private static final long POLL_NANOS = 1_000_000_000L;

    /**
     * Parsed once when the class initialises; if key() throws, the class cannot initialise and no
     * call into CosmeticCatalog succeeds.
     */
    private static final PublicKey KEY = key(PUBLIC_KEY);

    private CosmeticCatalog() {
    }

    // ------------------------------------------------------------------ items

    /** A checked catalogue entry. Never changed after creation; compare by identity. */
    public static final class Item {
        private final CosmeticFormat.Manifest manifest;
        private final String sha256;
        private final CosmeticMesh mesh;
        private final CosmeticRig rig;
        private final Identifier texture;
        private final Identifier glow;
        private final Identifier icon;
        private final boolean animated;

        /**
         * Private, so Items are made only by prepare(), after their manifest has passed the
         * envelope check.
         */
        private Item(CosmeticFormat.Manifest manifest, String sha256, CosmeticMesh mesh, CosmeticRig rig,
                     Identifier texture, Identifier glow, Identifier icon, boolean animated) {
            this.manifest = manifest;
            this.sha256 = sha256;
            this.mesh = mesh;
            this.rig = rig;
            this.texture = texture;
            this.glow = glow;
            this.icon = icon;
            this.animated = animated;
        }

        public String id() {
            return manifest.id();
        }

        /** head, back, aura, companion or cape. */
        public String slot() {
            return manifest.slot();
        }

        public String name() {
            return manifest.name();
        }

        /** Never null, may be empty. */
        public String description() {
            return manifest.description();
        }

        public boolean teamOnly() {
            return manifest.teamOnly();
        }

        public boolean unlockOnly() {
            return manifest.unlockOnly();
        }

        public CosmeticFormat.Manifest manifest() {
            return manifest;
        }

        /** SHA-256 of the signed manifest text, 64 lowercase hex digits. */
        public String sha256() {
            return sha256;
        }

        /** The model of a format-1 head, back or companion item, else null. */
        public CosmeticMesh mesh() {
            return mesh;
        }

        /** The rig of a format-2 item, else null. */
        public CosmeticRig rig() {
            return rig;
        }

        /** The registered texture (models, rigs and aura particles); null for capes, whose frames Capes loads. */
        public Identifier texture() {
            return texture;
        }

        /** The registered glow mask of a model or rig, else null. */
        public Identifier glow() {
            return glow;
        }

        /** The registered {@link CosmeticIcons#SIZE}² icon, or null. */
        public Identifier icon() {
            return icon;
        }

        /** Whether the item moves: model animations, several cape, particle or glow frames, or a moving rig. */
        public boolean animated() {
            return animated;
        }

        @Override
        public String toString() {
            return "CosmeticCatalog.Item[" + id() + ", " + slot() + ", v" + manifest.version() + "]";
        }
    }

    /**
     * Built together in snapshot() and swapped as one volatile reference, so a reader holding one
     * Snapshot sees byId and bySlot agree with all.
     */
    private record Snapshot(List<Item> all, Map<String, Item> byId, Map<String, List<Item>> bySlot) {
    }

    /**
     * Until the first successful publish every lookup answers from this: items() gives an empty
     * list and item() null.
     */
    private static final Snapshot EMPTY = new Snapshot(List.of(), Map.of(), Map.of());

    private static volatile Snapshot current = EMPTY;
    private static volatile Status status = Status.LOADING;
    private static volatile String error;

    /**
     * Set by start() when it claims the load and cleared by publish(), failed(), the blocked path
     * or a failing address lookup; every exit must clear it, or no further load starts.
     */
    private static final AtomicBoolean LOADING = new AtomicBoolean();
    /** Textures of published items that are not registered yet. */
    private static final java.util.Queue<Upload> WAITING = new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * poll() does nothing until init() or refresh() has run, so reading items alone never starts a
     * request.
     */
    private static volatile boolean initialized;
    /** nanoTime when the next load is due. */
    private static volatile long nextLoad;
    /**
     * Compared by subtraction like nextLoad, because nanoTime values are only meaningful as
     * differences.
     */
    private static volatile long nextPoll;
    /** Service address of the last successful load. */
    private static volatile String loadedFrom;
    /**
     * Guarded by the class lock; reset to zero by every successful publish.
     */
    private static int failures;

    /** Starts the first load. */
    public static void init() {
        // nextLoad set to now so the refresh(false) below finds the load due.
        initialized = true;
        nextLoad = System.nanoTime();
        refresh(false);
    }

    public static Status status() {
        // Goes through poll(), so a screen that only shows the status still triggers due reloads.
        poll();
        return status;
    }

    /** Why the last load failed, or null. */
    public static String error() {
        return error;
    }

    /**
     * Loads the catalogue again: with {@code force} right away, otherwise only when a load is due.
     * Does nothing while a load runs.
     */
    public static void refresh(boolean force) {
        initialized = true;
        // Example: after a blocked attempt nextLoad lies 2 s ahead, so refresh(false) within those
        // 2 s does nothing while refresh(true) starts anyway; both are dropped if a load is
        // already running.
        if (force || System.nanoTime() - nextLoad >= 0) start(force);
    }

    /** Every item in catalogue order. */
    public static List<Item> items() {
        poll();
        return current.all();
    }

    /** The items of one slot in catalogue order; empty for an unknown slot. */
    public static List<Item> items(String slot) {
        poll();
        // A null slot is answered like an unknown one; the returned lists are immutable copies
        // made in snapshot().
        List<Item> list = slot == null ? null : current.bySlot().get(slot);
        return list == null ? List.of() : list;
    }

    /** The item with this id in any slot, or null. */
    public static Item item(String id) {
        poll();
        return id == null ? null : current.byId().get(id);
    }

    /** The item with this id if it belongs to {@code slot}, else null (also for a null id). */
    public static Item item(String id, String slot) {
        Item item = item(id);
        // A null slot makes equals false and the result null, as for a mismatch.
        return item != null && item.slot().equals(slot) ? item : null;
    }

    // ------------------------------------------------------------------ loading

    /** At most once a second: start a load that is due, or one for a changed service address. */
    private static void poll() {
        // register() returns at once off the client thread, so the queue only drains there.
        if (!WAITING.isEmpty()) register();
        long now = System.nanoTime();
        if (!initialized || now - nextPoll < 0) return;
        // Set before the LOADING check, so the checks below run at most once a second even while a
        // load is running.
        nextPoll = now + POLL_NANOS;
        if (LOADING.get()) return;
        String from = loadedFrom;
        // loadedFrom is null until the first success, so only the timer counts then; after a READY
        // load, a change of the service address starts a load within about a second, long before
        // the 15 minutes.
        if (now - nextLoad >= 0 || (from != null && !from.equals(Social.baseUrl()))) start(false);
    }

    /** Why the catalogue cannot be asked for right now, or null. */
    private static String blocked(String base) {
        if (base.isEmpty()) {
            return "Kein Heldix-Dienst eingetragen – ohne ihn gibt es keinen Cosmetics-Katalog.";
        }
        if (Social.state() == Social.State.OFF) {
            return "Der Heldix-Dienst ist ausgeschaltet – ohne ihn gibt es keinen Cosmetics-Katalog.";
        }
        return null;
    }

    private static void start(boolean force) {
        // Claims the single load slot; a caller that loses returns at once, and its force request
        // is dropped.
        if (!LOADING.compareAndSet(false, true)) return;
        String base;
        String reason;
        try {
            base = Social.baseUrl();
            reason = blocked(base);
        } catch (RuntimeException e) {
            LOADING.set(false);
            throw e;
        }
        if (reason != null) {
            // Checked again shortly, so switching the service on shows the catalogue soon.
            error = reason;
            status = Status.ERROR;
            // Not counted as a failure, so the retry pause does not grow while the service is off
            // or unset.
            nextLoad = System.nanoTime() + BLOCKED_NANOS;
            LOADING.set(false);
            return;
        }
        // A background reload keeps READY, so the page does not flicker.
        if (force || status != Status.READY) status = Status.LOADING;
        // The snapshot of the moment the request starts; since only one load runs, it is still
        // current when publish() swaps it.
        Snapshot before = current;
        // build() runs on the thread that completes the request; an exception from it reaches
        // whenComplete wrapped in a CompletionException, which failed() unwraps.
        Social.request("GET", PATH, null, false)
            .thenApply(json -> build(json, before))
            .whenComplete((built, failure) -> {
                if (failure != null) {
                    failed(failure);
                    return;
                }
                Minecraft mc = Minecraft.getInstance();
                Runnable publish = () -> {
                    try {
                        publish(built, base);
                    } catch (RuntimeException e) {
                        failed(e);
                    }
                };
                // Publishing touches the texture manager, so it moves to the client thread;
                // without a client it runs here and the images wait in WAITING. An exception
                // inside goes to failed() so the flag is released.
                if (mc == null || mc.isSameThread()) publish.run();
                else mc.execute(publish);
            });
    }

    private static void failed(Throwable failure) {
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null
            ? failure.getCause() : failure;
        // Only a service message is shown as it is; any other cause shows a generic text and gets
        // a stack trace in the log.
        String text = cause instanceof Social.ServiceException && cause.getMessage() != null
            ? cause.getMessage() : "Der Cosmetics-Katalog ist gerade nicht erreichbar.";
        if (!(cause instanceof Social.ServiceException)) {
            PrideRix.LOGGER.warn("Cosmetics-Katalog nicht geladen", cause);
        } else {
            PrideRix.LOGGER.info("Cosmetics-Katalog nicht geladen ({})", text);
        }
        synchronized (CosmeticCatalog.class) {
            failures++;
            // 5 s, 10 s, 20 s … at most 5 minutes.
            long pause = Math.min(RETRY_MAX_NANOS, RETRY_NANOS << Math.min(failures - 1, 6));
            nextLoad = System.nanoTime() + pause;
        }
        error = text;
        status = Status.ERROR;
        // Cleared last, so a new load cannot start before error, status and nextLoad are written.
        LOADING.set(false);
    }

    /** An image to register on the client thread. */
    private record Upload(Identifier id, NativeImage image, boolean linear) {
    }

    /**
     * Carries the new snapshot together with the images decoded on the network thread; until
     * registered, each NativeImage belongs to its Upload.
     */
    private record Built(Snapshot snapshot, List<Upload> uploads) {
    }

    /** On a network thread: checks every envelope and prepares new items. */
    private static Built build(JsonElement json, Snapshot before) {
        // Anything but an object with a "cosmetics" array becomes a ServiceException, whose text
        // failed() then shows to the user.
        JsonArray list = json != null && json.isJsonObject() && json.getAsJsonObject().has("cosmetics")
            && json.getAsJsonObject().get("cosmetics").isJsonArray()
            ? json.getAsJsonObject().getAsJsonArray("cosmetics") : null;
        if (list == null) {
            throw new CompletionException(new Social.ServiceException("Ungültige Antwort vom Heldix-Dienst"));
        }
        // First pass: signature and format; for a repeated id the highest version wins.
        Map<String, CosmeticFormat.Manifest> manifests = new LinkedHashMap<>();
        Map<String, String> hashes = new LinkedHashMap<>();
        int rejected = 0;
        // Only the first MAX_ITEMS entries are looked at; later ones are never verified.
        for (int i = 0; i < list.size() && i < MAX_ITEMS; i++) {
            JsonElement entry = list.get(i);
            if (entry == null || !entry.isJsonObject()) {
                rejected++;
                continue;
            }
            CosmeticFormat.Manifest manifest;
            try {
                manifest = CosmeticFormat.verifyEnvelope(entry.toString(), KEY);
            } catch (CosmeticFormat.InvalidCosmeticException e) {
                rejected++;
                PrideRix.LOGGER.warn("Cosmetic {} aus dem Katalog abgelehnt: {}", name(entry, i), e.getMessage());
                continue;
            }
            CosmeticFormat.Manifest known = manifests.get(manifest.id());
            // A repeated id is replaced only by a strictly higher version, and keeps the position
            // of its first appearance: "halo" v2 then v3 gives v3 in the v2 slot; equal versions
            // keep the first.
            if (known != null && known.version() >= manifest.version()) continue;
            manifests.put(manifest.id(), manifest);
            // The hash covers the manifest text exactly as received, so any change to it, even in
            // whitespace, makes a new item.
            hashes.put(manifest.id(), sha256(entry.getAsJsonObject().get("manifest").getAsString()));
        }
        if (list.size() > MAX_ITEMS) {
            PrideRix.LOGGER.warn("Cosmetics-Katalog: nur die ersten {} von {} Einträgen genommen", MAX_ITEMS, list.size());
        }

        // Second pass: reuse unchanged items, build the others.
        List<Item> all = new ArrayList<>();
        List<Upload> uploads = new ArrayList<>();
        for (CosmeticFormat.Manifest manifest : manifests.values()) {
            String sha = hashes.get(manifest.id());
            Item old = before.byId().get(manifest.id());
            // Same hash means the old object is reused, with its registered textures; publish()
            // then sees it as kept and releases nothing for it.
            if (old != null && old.sha256().equals(sha)) {
                all.add(old);
                continue;
            }
            // Collects only this item's images, so a failure closes just those; they join the
            // shared list only after prepare() succeeded.
            List<Upload> own = new ArrayList<>();
            try {
                all.add(prepare(manifest, sha, own));
                uploads.addAll(own);
            } catch (Exception | LinkageError e) {
                rejected++;
                // These images will never be registered, so they are closed here.
                for (Upload upload : own) upload.image().close();
                PrideRix.LOGGER.warn("Cosmetic {} nicht ladbar", manifest.id(), e);
            }
        }
        if (rejected > 0) {
            PrideRix.LOGGER.warn("Cosmetics-Katalog: {} Einträge abgelehnt, {} angenommen", rejected, all.size());
        }
        return new Built(snapshot(all), uploads);
    }

    private static Snapshot snapshot(List<Item> all) {
        Map<String, Item> byId = new LinkedHashMap<>();
        Map<String, List<Item>> bySlot = new LinkedHashMap<>();
        for (Item item : all) {
            byId.put(item.id(), item);
            // Slots appear in the order of their first item, and within a slot items keep
            // catalogue order.
            bySlot.computeIfAbsent(item.slot(), k -> new ArrayList<>()).add(item);
        }
        Map<String, List<Item>> slots = new LinkedHashMap<>();
        bySlot.forEach((slot, items) -> slots.put(slot, List.copyOf(items)));
        return new Snapshot(List.copyOf(all), Collections.unmodifiableMap(byId), Collections.unmodifiableMap(slots));
    }

    /** Decodes the images of one manifest, builds its mesh or rig and draws its icon. */
    private static Item prepare(CosmeticFormat.Manifest m, String sha, List<Upload> uploads) throws Exception {
        // The first 12 hex digits of the hash are part of every texture id, for example
        // "cosmetic/halo/<12 hex>/icon", so a changed item gets new ids while the old ones are
        // released separately.
        String base = "cosmetic/" + m.id() + "/" + sha.substring(0, 12) + "/";
        Identifier iconId = PrideRix.id(base + "icon");
        // Decoded for every slot; for a cape it only feeds the icon and is closed right after.
        NativeImage texture = NativeImage.read(m.texture());
        if (m.slot().equals("cape")) {
            // Capes load their own frames from the manifest; only the icon is kept here.
            try (texture) {
                uploads.add(new Upload(iconId, capeIcon(texture), true));
            }
            return new Item(m, sha, null, null, null, null, iconId, m.cape().frames() > 1);
        }
        Identifier textureId = PrideRix.id(base + "texture");
        // The texture now belongs to its Upload; if a later step throws, build() closes it.
        uploads.add(new Upload(textureId, texture, false));
        NativeImage glow = null;
        Identifier glowId = null;
        // An aura never gets a glow texture, even when its manifest names one.
        if (m.glow() != null && !m.slot().equals("aura")) {
            glow = NativeImage.read(m.glow());
            glowId = PrideRix.id(base + "glow");
            uploads.add(new Upload(glowId, glow, false));
        }
        if (m.format() == CosmeticFormat.FORMAT_2) {
            CosmeticRig rig = new CosmeticRig(m, glow);
            uploads.add(new Upload(iconId, CosmeticIcons.rig(rig, texture, glow, m.slot()), true));
            // A rig moves when it has several glow frames or any animation clip with more than one
            // frame.
            boolean moving = rig.glowFrames() > 1;
            for (CosmeticFormat.Clip clip : m.rig().animations().values()) moving |= clip.frames() > 1;
            return new Item(m, sha, null, rig, textureId, glowId, iconId, moving);
        }
        if (m.slot().equals("aura")) {
            uploads.add(new Upload(iconId, CosmeticIcons.particles(texture, m.particles()), true));
            // An aura always counts as animated.
            return new Item(m, sha, null, null, textureId, null, iconId, true);
        }
        CosmeticMesh mesh = CosmeticMesh.of(m.model(), m.animations());
        uploads.add(new Upload(iconId, CosmeticIcons.model(mesh, texture, glow, m.slot().equals("back")), true));
        return new Item(m, sha, mesh, null, textureId, glowId, iconId, mesh.animated());
    }

    /** The front of the first cape frame (10 × 16 of the 64 × 32 layout), scaled into the icon. */
    private static NativeImage capeIcon(NativeImage texture) {
        NativeImage icon = new NativeImage(CosmeticIcons.SIZE, CosmeticIcons.SIZE, true);
        // Scale of the cape layout: a 128-wide texture gives s = 2, a 64-wide or narrower one s =
        // 1.
        int s = Math.max(1, texture.getWidth() / 64);
        int height = 80;
        int width = 50;
        int x0 = (CosmeticIcons.SIZE - width) / 2;
        int y0 = (CosmeticIcons.SIZE - height) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The 50 × 80 icon area samples a 10 × 16 block starting at (s, s); with s = 2 and
                // x = 49, tx = 2 + 49·20/50 = 2 + 19 = 21. The min keeps small textures in bounds.
                int tx = Math.min(texture.getWidth() - 1, s + x * 10 * s / width);
                int ty = Math.min(texture.getHeight() - 1, s + y * 16 * s / height);
                icon.setPixel(x0 + x, y0 + y, texture.getPixel(tx, ty));
            }
        }
        return icon;
    }

    /** On the client thread: register the new textures, swap the catalogue, forget what left it. */
    /** Registers the waiting textures, once there is a client to register them with. */
    private static void register() {
        Minecraft mc = Minecraft.getInstance();
        // Off the client thread, or before a client exists, the uploads stay queued for a later
        // poll().
        if (mc == null || !mc.isSameThread()) return;
        for (Upload upload; (upload = WAITING.poll()) != null; ) {
            // Icons, marked linear, go through Ui.registerLinear; textures become DynamicTextures
            // named by their id.
            if (upload.linear()) {
                dev.priderix.ui.Ui.registerLinear(upload.id(), upload.image());
            } else {
                Identifier id = upload.id();
                mc.getTextureManager().register(id, new DynamicTexture(id::toString, upload.image()));
            }
        }
    }

    private static void publish(Built built, String base) {
        Minecraft mc = Minecraft.getInstance();
        // Before the client exists (the mod starts first), the textures wait for the next look.
        WAITING.addAll(built.uploads());
        // New textures are registered before the snapshot is swapped, so while a client exists the
        // new items never name an unregistered texture.
        register();
        Snapshot before = current;
        current = built.snapshot();
        // An identity set, because unchanged items are the very same objects and Items are
        // compared by identity.
        Set<Item> kept = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        kept.addAll(built.snapshot().all());
        // Catches added items, which the loop below does not see: going from 3 to 4 items with all
        // 3 kept still counts as a change; a mere reordering does not.
        boolean changed = before.all().size() != built.snapshot().all().size();
        for (Item old : before.all()) {
            if (kept.contains(old)) continue;
            changed = true;
            // Only items that left the catalogue are forgotten and have their textures released.
            Capes.forgetCatalog(old);
            if (mc != null) {
                for (Identifier id : new Identifier[]{old.texture(), old.glow(), old.icon()}) {
                    if (id != null) mc.getTextureManager().release(id);
                }
            }
        }
        synchronized (CosmeticCatalog.class) {
            // A success resets the retry pause and schedules the next regular reload.
            failures = 0;
            nextLoad = System.nanoTime() + REFRESH_NANOS;
        }
        loadedFrom = base;
        error = null;
        status = Status.READY;
        LOADING.set(false);
        // Cosmetics is told only when the set of item objects changed.
        if (changed) Cosmetics.catalogChanged();
    }

    // ------------------------------------------------------------------ helpers

    /** For log lines about a refused entry: its claimed id if readable, else its position. */
    private static String name(JsonElement entry, int index) {
        // The id is only claimed, not verified, so it is printed only if it matches ID_RE;
        // otherwise the 1-based position is used.
        try {
            String id = JsonParser.parseString(entry.getAsJsonObject().get("manifest").getAsString())
                .getAsJsonObject().get("id").getAsString();
            if (CosmeticFormat.ID_RE.matcher(id).matches()) return "„" + id + "“";
        } catch (RuntimeException ignored) {
            // Unreadable: fall back to the position.
        }
        return "Nr. " + (index + 1);
    }

    private static PublicKey key(String base64) {
        try {
            return KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            throw new IllegalStateException("Schlüssel für Cosmetics nicht lesbar", e);
        }
    }

    static String sha256(String text) {
        try {
            // Hashes the UTF-8 bytes and yields 64 lowercase hex digits.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
