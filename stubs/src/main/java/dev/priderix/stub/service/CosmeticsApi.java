// Stand-in for the Heldix service: the signed cosmetics catalogue and every player's own cosmetics profile.
package dev.priderix.stub.service;

import static dev.priderix.stub.service.HeldixService.fail;
import static dev.priderix.stub.service.HeldixService.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Routes:
 * <pre>
 *   GET /v1/cosmetics/catalog   (no sign-in)  → {cosmetics:[{manifest:"&lt;json text&gt;", signature:"&lt;base64&gt;"}]}
 *   GET /v1/cosmetics/profile                 → {head?,back?,aura?,companion?,team,unlocked:[id]}
 *   PUT /v1/cosmetics/profile  {slot, id|null} → the same profile
 * </pre>
 * Envelopes are signed with the Ed25519 key whose public half the mod ships
 * ({@code CosmeticCatalog.PUBLIC_KEY}) over {@code "heldix-cosmetic\n" + manifest}. The catalogue
 * starts with a few items built here in code (plain generated shapes and colours); tests can add,
 * replace and remove items. Team-only items need the entitlement {@code "team"}, unlock-only items
 * an entitlement named like the item id ({@link HeldixService#grant}); both are "no" by default.
 * <p>Worn cosmetics appear in every player entry ({@code cosmetics:{slot:id}}); a change is pushed
 * as {@code cosmetics {profile}} to the wearer and as {@code player} to everyone.
 */
public final class CosmeticsApi {
    public static final List<String> WORN_SLOTS = List.of("head", "back", "aura", "companion");
    public static final String SIGNATURE_PREFIX = "heldix-cosmetic\n";
    /** Matches CosmeticFormat.ID_RE on the mod's side. */
    private static final Pattern ID = Pattern.compile("^[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?$");
    /** PKCS#8 of the signing key; its public half is CosmeticCatalog.PUBLIC_KEY in the mod. */
    private static final String PRIVATE_KEY = "MC4CAQAwBQYDK2VwBCIEIGC++itN52/KP5PmrLe7x/8q4L3Wm9olCXXq9bk7lKNU";
    private static final String DATE = "2026-01-15T12:00:00.000Z";

    /** A catalogue entry as served. */
    public record Entry(String id, String slot, String access, String manifest, String signature) {
        public JsonObject envelope() {
            JsonObject json = new JsonObject();
            json.addProperty("manifest", manifest);
            json.addProperty("signature", signature);
            return json;
        }
    }

    private final HeldixService svc;
    private final PrivateKey key = privateKey(PRIVATE_KEY);
    /** Catalogue in serving order. */
    private final Map<String, Entry> catalog = new LinkedHashMap<>();
    /** Worn cosmetics per player: slot → id. */
    private final Map<UUID, Map<String, String>> worn = new ConcurrentHashMap<>();

    public CosmeticsApi(HeldixService svc) {
        this.svc = svc;
        var app = svc.app();
        app.get("/v1/cosmetics/catalog", svc.open((ctx, me) -> catalogJson()));
        app.get("/v1/cosmetics/profile", svc.authed((ctx, me) -> profile(me)));
        app.put("/v1/cosmetics/profile", svc.authed((ctx, me) -> {
            JsonObject body = HeldixService.body(ctx);
            JsonElement id = body.get("id");
            if (id != null && !id.isJsonNull() && !(id.isJsonPrimitive() && id.getAsJsonPrimitive().isString()))
                throw fail(400, "Ungültige Anfrage");
            wear(me, str(body, "slot"), id == null || id.isJsonNull() ? null : id.getAsString());
            return profile(me);
        }));
        svc.social.onPlayerJson((uuid, json) -> {
            Map<String, String> mine = worn.get(uuid);
            if (mine == null || mine.isEmpty()) return;
            JsonObject cosmetics = new JsonObject();
            mine.forEach(cosmetics::addProperty);
            json.add("cosmetics", cosmetics);
        });
        svc.onDelete(worn::remove);
        synchronized (svc.lock) {
            for (JsonObject manifest : Samples.all()) put(manifest);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Catalogue
    // ════════════════════════════════════════════════════════════════════════

    private JsonObject catalogJson() {
        JsonArray list = new JsonArray();
        for (Entry entry : catalog.values()) list.add(entry.envelope());
        JsonObject reply = new JsonObject();
        reply.add("cosmetics", list);
        return reply;
    }

    public Entry entry(String id) {
        synchronized (svc.lock) {
            return id == null ? null : catalog.get(id);
        }
    }

    /**
     * Signs a manifest and adds it, or replaces the entry with the same id (in place). The manifest
     * needs at least a valid {@code id} and {@code slot}; the mod checks the rest.
     */
    public Entry put(JsonObject manifest) {
        String id = str(manifest, "id");
        String slot = str(manifest, "slot");
        if (id == null || !ID.matcher(id).matches() || slot == null)
            throw new IllegalArgumentException("Manifest ohne gültige id oder slot");
        String text = manifest.toString();
        Entry entry = new Entry(id, slot, String.valueOf(str(manifest, "access")), text, sign(text));
        synchronized (svc.lock) {
            catalog.put(id, entry);
        }
        return entry;
    }

    /**
     * Test hook: serves an envelope exactly as given (for example a tampered or foreign-signed one)
     * under {@code id}; the mod is expected to refuse what does not verify.
     */
    public void putRaw(String id, String slot, String access, String manifest, String signature) {
        synchronized (svc.lock) {
            catalog.put(id, new Entry(id, slot, access, manifest, signature));
        }
    }

    /** Removes an item from the catalogue; players keep wearing it until they change it. */
    public boolean remove(String id) {
        synchronized (svc.lock) {
            return catalog.remove(id) != null;
        }
    }

    /** Ed25519 signature of {@code "heldix-cosmetic\n" + manifest}, Base64. */
    public String sign(String manifest) {
        try {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(key);
            signer.update((SIGNATURE_PREFIX + manifest).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Own profile
    // ════════════════════════════════════════════════════════════════════════

    /** {@code {head?,back?,aura?,companion?,team,unlocked:[id]}} of a player. */
    public JsonObject profile(UUID user) {
        synchronized (svc.lock) {
            JsonObject json = new JsonObject();
            Map<String, String> mine = worn.getOrDefault(user, Map.of());
            for (String slot : WORN_SLOTS) {
                if (mine.containsKey(slot)) json.addProperty(slot, mine.get(slot));
            }
            json.addProperty("team", svc.entitled(user, "team"));
            JsonArray unlocked = new JsonArray();
            for (String entitlement : svc.entitlements(user)) {
                if (ID.matcher(entitlement).matches() && !entitlement.equals("team")) unlocked.add(entitlement);
            }
            json.add("unlocked", unlocked);
            return json;
        }
    }

    /** What a player wears in a slot, or null. */
    public String worn(UUID user, String slot) {
        Map<String, String> mine = worn.get(user);
        return mine == null ? null : mine.get(slot);
    }

    /** Puts on ({@code id}) or takes off ({@code null}) a cosmetic, with the checks the route makes. */
    public void wear(UUID user, String slot, String id) {
        boolean changed;
        synchronized (svc.lock) {
            if (slot == null || !WORN_SLOTS.contains(slot)) throw fail(400, "Unbekannter Slot „" + slot + "“");
            if (id != null) {
                Entry entry = catalog.get(id);
                if (entry == null || !entry.slot().equals(slot)) throw fail(404, "Dieses Cosmetic gibt es nicht.");
                if (entry.access().equals("team") && !svc.entitled(user, "team"))
                    throw fail(403, "Dieses Cosmetic gibt es nur für das PrideRix-Team.");
                if (entry.access().equals("unlock") && !svc.entitled(user, id))
                    throw fail(403, "Dieses Cosmetic schaltest du frei, indem du Freunde zu PrideRix einlädst.");
            }
            Map<String, String> mine = worn.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
            changed = !java.util.Objects.equals(id == null ? mine.remove(slot) : mine.put(slot, id), id);
        }
        if (changed) profileChanged(user, true);
    }

    /** Test hook: team membership on or off; the player's channels get the new profile. */
    public void setTeam(UUID user, boolean team) {
        if (team) svc.grant(user, "team");
        else svc.revoke(user, "team");
        profileChanged(user, false);
    }

    /** Test hook: unlocks an unlock-only item for a player ({@code unlock {id}} and the new profile). */
    public void unlock(UUID user, String id) {
        if (id == null || !ID.matcher(id).matches()) throw new IllegalArgumentException("Ungültige Cosmetic-ID");
        boolean fresh = !svc.entitled(user, id);
        svc.grant(user, id);
        if (fresh) {
            JsonObject fields = new JsonObject();
            fields.addProperty("id", id);
            svc.push(user, "unlock", fields);
        }
        profileChanged(user, false);
    }

    private void profileChanged(UUID user, boolean worn) {
        JsonObject fields = new JsonObject();
        fields.add("profile", profile(user));
        svc.push(user, "cosmetics", fields);
        if (worn && svc.user(user) != null) svc.social.pushPlayer(user);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Built-in sample items: plain generated shapes and colours
    // ════════════════════════════════════════════════════════════════════════

    /** The items the stand-in starts with; public so tests can build variants of them. */
    public static final class Samples {
        private Samples() {
        }

        public static List<JsonObject> all() {
            return List.of(hat(), wings(), sparks(), cube(), rainbow(), teamCrown(), spinner());
        }

        /** Head, format 1: brim and crown. */
        public static JsonObject hat() {
            JsonObject m = header("zylinder", "head", "Zylinder", "Ein schlichter Hut.", "all");
            m.addProperty("texture", png(solid(64, 32, 0xFF22252B, 0xFF3B82F6)));
            m.add("model", model(64, 32, bone("hut", null, vec(0, 0, 0),
                cube(vec(-5, 0, -5), vec(10, 1, 10), 0, 0),
                cube(vec(-3, 1, -3), vec(6, 5, 6), 0, 11))));
            return m;
        }

        /** Back, format 1: two thin wings that flap, with a glow mask. */
        public static JsonObject wings() {
            JsonObject m = header("fluegel", "back", "Flügel", "Zwei flache Flügel, die schlagen.", "all");
            m.addProperty("texture", png(solid(64, 32, 0xFFE5E7EB, 0xFFFFFFFF)));
            m.addProperty("glow", png(solid(64, 32, 0x00000000, 0x8093C5FD)));
            JsonObject cubeLeft = cube(vec(1, -10, -3), vec(12, 12, 1), 0, 0);
            JsonObject cubeRight = cube(vec(-13, -10, -3), vec(12, 12, 1), 0, 0);
            cubeRight.addProperty("mirror", true);
            m.add("model", model(64, 32,
                bone("links", null, vec(1, -2, -3), cubeLeft),
                bone("rechts", null, vec(-1, -2, -3), cubeRight)));
            JsonArray animations = new JsonArray();
            animations.add(animation("links", "flap", "y", 30, 1, 0));
            animations.add(animation("rechts", "flap", "y", 30, 1, 0.5));
            m.add("animations", animations);
            return m;
        }

        /** Aura, format 1: rising particles, two frames of 8 × 8. */
        public static JsonObject sparks() {
            JsonObject m = header("funken", "aura", "Funken", "", "all");
            m.addProperty("texture", png(dots(2, 8)));
            JsonObject p = new JsonObject();
            p.addProperty("frames", 2);
            p.addProperty("rate", 6);
            p.addProperty("lifetime", 30);
            p.addProperty("size", 0.15);
            p.addProperty("motion", "rise");
            p.addProperty("radius", 0.6);
            p.addProperty("color", "#ff66cc");
            p.addProperty("fullbright", true);
            m.add("particles", p);
            return m;
        }

        /** Companion, format 1, unlock-only: a small cube that bobs and turns. */
        public static JsonObject cube() {
            JsonObject m = header("wuerfel", "companion", "Würfel", "Ein Würfel, der neben dir schwebt.", "unlock");
            m.addProperty("texture", png(solid(32, 16, 0xFF7C3AED, 0xFFA78BFA)));
            m.add("model", model(32, 16, bone("koerper", null, vec(0, 4, 0), cube(vec(-2, 2, -2), vec(4, 4, 4), 0, 0))));
            JsonArray animations = new JsonArray();
            animations.add(animation("koerper", "bob", "y", 1.5, 0.5, 0));
            animations.add(animation("koerper", "spin", "y", 0, 0.25, 0));
            m.add("animations", animations);
            JsonObject companion = new JsonObject();
            companion.add("offset", vec(0.9, 1.8, 0.3));
            companion.addProperty("scale", 0.75);
            m.add("companion", companion);
            return m;
        }

        /** Cape, format 1: two plain frames. */
        public static JsonObject rainbow() {
            JsonObject m = header("regenbogen", "cape", "Regenbogen", "Ein Cape in zwei Farben, im Wechsel.", "all");
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            fill(image, 0, 0, 64, 32, 0xFFEF4444);
            fill(image, 0, 32, 64, 32, 0xFF3B82F6);
            m.addProperty("texture", png(image));
            JsonObject cape = new JsonObject();
            cape.addProperty("frames", 2);
            cape.addProperty("fps", 2);
            m.add("cape", cape);
            return m;
        }

        /** Head, format 1, team-only: a plain crown of four walls. */
        public static JsonObject teamCrown() {
            JsonObject m = header("team-krone", "head", "Team-Krone", "Nur für das PrideRix-Team.", "team");
            m.addProperty("texture", png(solid(64, 32, 0xFFB45309, 0xFFFBBF24)));
            // Front and back walls need 18 × 4 of UV, the sides 14 × 9.
            m.add("model", model(64, 32, bone("krone", null, vec(0, 0, 0),
                cube(vec(-4, 0, 3), vec(8, 3, 1), 0, 0),
                cube(vec(-4, 0, -4), vec(8, 3, 1), 0, 4),
                cube(vec(-4, 0, -3), vec(1, 3, 6), 20, 0),
                cube(vec(3, 0, -3), vec(1, 3, 6), 36, 0))));
            return m;
        }

        /** Head, format 2 (rig): a box that turns when idle and hops when celebrating. */
        public static JsonObject spinner() {
            JsonObject m = new JsonObject();
            m.addProperty("type", "heldix-cosmetic");
            m.addProperty("format", 2);
            m.addProperty("id", "kreisel");
            m.addProperty("version", 1);
            m.addProperty("slot", "head");
            m.addProperty("name", "Kreisel");
            m.addProperty("description", "Ein Würfel über dem Kopf, der sich dreht.");
            m.addProperty("access", "all");
            m.addProperty("date", DATE);
            m.addProperty("texture", png(solid(16, 16, 0xFF0EA5E9, 0xFF38BDF8)));

            JsonArray bones = new JsonArray();
            JsonObject root = new JsonObject();
            root.addProperty("name", "root");
            root.addProperty("parent", -1);
            root.add("pivot", vec(0, 12, 0));
            root.add("tail", vec(0, 16, 0));
            bones.add(root);
            m.add("bones", bones);
            m.add("mesh", boxMesh(-2, 10, -2, 2, 14, 2));

            JsonObject animations = new JsonObject();
            JsonObject idle = clip(20, 60, true);
            JsonObject track = new JsonObject();
            track.addProperty("bone", 0);
            // Keys 0, 20, 40: 0°, 120°, 240° about y; the loop closes back to key 0.
            track.add("rot", channel(new int[]{0, 20, 40}, rotationsY(0, 120, 240)));
            idle.getAsJsonArray("tracks").add(track);
            animations.add("idle", idle);
            JsonObject hop = clip(20, 10, false);
            JsonObject move = new JsonObject();
            move.addProperty("bone", 0);
            // Move values are 1/32 units: 0, 64 (2 units up), 0.
            move.add("move", channel(new int[]{0, 5, 9}, new short[]{0, 0, 0, 0, 64, 0, 0, 0, 0}));
            hop.getAsJsonArray("tracks").add(move);
            animations.add("hop", hop);
            m.add("animations", animations);

            JsonObject states = new JsonObject();
            states.addProperty("idle", "idle");
            states.addProperty("celebrate", "hop");
            states.addProperty("land", "hop");
            states.addProperty("blendSeconds", 0.2);
            m.add("states", states);
            return m;
        }

        // ───── manifest pieces ─────

        private static JsonObject header(String id, String slot, String name, String description, String access) {
            JsonObject m = new JsonObject();
            m.addProperty("type", "heldix-cosmetic");
            m.addProperty("format", 1);
            m.addProperty("id", id);
            m.addProperty("version", 1);
            m.addProperty("slot", slot);
            m.addProperty("name", name);
            m.addProperty("description", description);
            m.addProperty("access", access);
            m.addProperty("date", DATE);
            return m;
        }

        private static JsonArray vec(double x, double y, double z) {
            JsonArray array = new JsonArray();
            array.add(x);
            array.add(y);
            array.add(z);
            return array;
        }

        private static JsonObject cube(JsonArray origin, JsonArray size, int u, int v) {
            JsonObject cube = new JsonObject();
            cube.add("origin", origin);
            cube.add("size", size);
            JsonArray uv = new JsonArray();
            uv.add(u);
            uv.add(v);
            cube.add("uv", uv);
            return cube;
        }

        private static JsonObject bone(String name, String parent, JsonArray pivot, JsonObject... cubes) {
            JsonObject bone = new JsonObject();
            bone.addProperty("name", name);
            if (parent != null) bone.addProperty("parent", parent);
            bone.add("pivot", pivot);
            JsonArray list = new JsonArray();
            for (JsonObject cube : cubes) list.add(cube);
            bone.add("cubes", list);
            return bone;
        }

        private static JsonObject model(int width, int height, JsonObject... bones) {
            JsonObject model = new JsonObject();
            JsonArray size = new JsonArray();
            size.add(width);
            size.add(height);
            model.add("textureSize", size);
            JsonArray list = new JsonArray();
            for (JsonObject bone : bones) list.add(bone);
            model.add("bones", list);
            return model;
        }

        private static JsonObject animation(String bone, String type, String axis, double amplitude, double speed, double phase) {
            JsonObject a = new JsonObject();
            a.addProperty("bone", bone);
            a.addProperty("type", type);
            a.addProperty("axis", axis);
            if (!type.equals("spin")) a.addProperty("amplitude", amplitude);
            a.addProperty("speed", speed);
            if (phase != 0) a.addProperty("phase", phase);
            return a;
        }

        private static JsonObject clip(int fps, int frames, boolean loop) {
            JsonObject clip = new JsonObject();
            clip.addProperty("fps", fps);
            clip.addProperty("frames", frames);
            clip.addProperty("loop", loop);
            clip.add("tracks", new JsonArray());
            return clip;
        }

        private static JsonObject channel(int[] keys, short[] values) {
            ByteBuffer keyBytes = ByteBuffer.allocate(keys.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int key : keys) keyBytes.putShort((short) key);
            ByteBuffer valueBytes = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (short value : values) valueBytes.putShort(value);
            JsonObject channel = new JsonObject();
            channel.addProperty("keys", b64(keyBytes.array()));
            channel.addProperty("values", b64(valueBytes.array()));
            return channel;
        }

        /** Quaternions (x, y, z, w as Int16 / 32767) for turns about y by the given degrees. */
        private static short[] rotationsY(double... degrees) {
            short[] out = new short[degrees.length * 4];
            for (int i = 0; i < degrees.length; i++) {
                double half = Math.toRadians(degrees[i]) / 2;
                out[i * 4 + 1] = (short) Math.round(Math.sin(half) * 32767);
                out[i * 4 + 3] = (short) Math.round(Math.cos(half) * 32767);
            }
            return out;
        }

        /** An axis-aligned box as a rig mesh: 24 vertices (own normals per face), 12 triangles, one bone. */
        private static JsonObject boxMesh(double x0, double y0, double z0, double x1, double y1, double z1) {
            double[][] faces = {
                // normal, then corners counter-clockwise seen from outside
                {0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
                {0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0},
                {1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1},
                {-1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0},
                {0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0},
                {0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1},
            };
            int n = 24;
            ByteBuffer positions = ByteBuffer.allocate(n * 6).order(ByteOrder.LITTLE_ENDIAN);
            byte[] normals = new byte[n * 3];
            ByteBuffer uvs = ByteBuffer.allocate(n * 4).order(ByteOrder.LITTLE_ENDIAN);
            byte[] boneIndex = new byte[n];
            ByteBuffer triangles = ByteBuffer.allocate(12 * 6).order(ByteOrder.LITTLE_ENDIAN);
            int[][] corners = {{0, 65535}, {65535, 65535}, {65535, 0}, {0, 0}};
            for (int f = 0; f < 6; f++) {
                double[] face = faces[f];
                for (int c = 0; c < 4; c++) {
                    int v = f * 4 + c;
                    // Positions are Int16 in 1/32 units.
                    for (int k = 0; k < 3; k++) positions.putShort((short) Math.round(face[3 + c * 3 + k] * 32));
                    for (int k = 0; k < 3; k++) normals[v * 3 + k] = (byte) Math.round(face[k] * 127);
                    uvs.putShort((short) corners[c][0]);
                    uvs.putShort((short) corners[c][1]);
                }
                int b = f * 4;
                for (int index : new int[]{b, b + 1, b + 2, b + 2, b + 3, b}) triangles.putShort((short) index);
            }
            JsonObject mesh = new JsonObject();
            mesh.addProperty("vertexCount", n);
            mesh.addProperty("triangleCount", 12);
            mesh.addProperty("positions", b64(positions.array()));
            mesh.addProperty("normals", b64(normals));
            mesh.addProperty("uvs", b64(uvs.array()));
            mesh.addProperty("bones", b64(boneIndex));
            mesh.addProperty("triangles", b64(triangles.array()));
            return mesh;
        }

        // ───── images ─────

        /** A plain image: {@code fill} with a one-pixel frame in {@code edge}. */
        private static BufferedImage solid(int width, int height, int edge, int fill) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            fill(image, 0, 0, width, height, fill);
            fill(image, 0, 0, width, 1, edge);
            fill(image, 0, height - 1, width, 1, edge);
            fill(image, 0, 0, 1, height, edge);
            fill(image, width - 1, 0, 1, height, edge);
            return image;
        }

        /** {@code frames} square frames side by side, each a white dot that shrinks frame by frame. */
        private static BufferedImage dots(int frames, int size) {
            BufferedImage image = new BufferedImage(size * frames, size, BufferedImage.TYPE_INT_ARGB);
            for (int f = 0; f < frames; f++) {
                int inset = 1 + f;
                fill(image, f * size + inset, inset, size - 2 * inset, size - 2 * inset, 0xFFFFFFFF);
            }
            return image;
        }

        private static void fill(BufferedImage image, int x, int y, int width, int height, int argb) {
            for (int py = y; py < y + height; py++) {
                for (int px = x; px < x + width; px++) image.setRGB(px, py, argb);
            }
        }

        private static String png(BufferedImage image) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                return "data:image/png;base64," + b64(out.toByteArray());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private static String b64(byte[] bytes) {
            return Base64.getEncoder().encodeToString(bytes);
        }
    }

    private static PrivateKey privateKey(String base64) {
        try {
            return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Signierschlüssel nicht lesbar", e);
        }
    }

}
