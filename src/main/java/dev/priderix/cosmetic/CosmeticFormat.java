package dev.priderix.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has only static members; the private constructor keeps instances from being made.
 */
public final class CosmeticFormat {

    private CosmeticFormat() {
    }

    /**
     * Validators report every rejected field by throwing this with a ready-to-show German
     * sentence; no cause is attached, so the message is the only detail kept.
     */
    public static final class InvalidCosmeticException extends Exception {
        public InvalidCosmeticException(String message) {
            super(message);
        }
    }

    // --- Festlegungen des Formats --------------------------------------------------------------
    public static final String SIGNATURE_PREFIX = "heldix-cosmetic\n";
    /**
     * Required value of the manifest's type field in both formats; check compares it before it
     * reads format.
     */
    public static final String TYPE = "heldix-cosmetic";
    public static final int FORMAT = 1;

    /**
     * Format 1 slots. check requires a model for each slot in MODEL_SLOTS, particles for aura, a
     * cape block for cape and a companion block for companion, so companion needs both model and
     * companion.
     */
    public static final List<String> SLOTS = List.of("head", "back", "aura", "companion", "cape");
    public static final List<String> MODEL_SLOTS = List.of("head", "back", "companion");
    public static final List<String> ACCESS = List.of("all", "team", "unlock");
    public static final List<String> ANIMATION_TYPES = List.of("flap", "sway", "spin", "bob");
    public static final List<String> ANIMATION_AXES = List.of("x", "y", "z");
    public static final List<String> PARTICLE_MOTIONS = List.of("rise", "fall", "orbit", "spark", "float");
    /** IDs der eingebauten Capes — eine Schablone darf sie nie für sich beanspruchen. */
    public static final List<String> BUILTIN_CAPE_IDS = List.of(
        "heldix", "mitternacht", "aurora", "glut", "kristall", "neon", "sakura",
        "gewitter", "galaxie", "matrix", "matrix_rot", "matrix_tuerkis", "sakura_orange");

    /**
     * One to 32 characters from a–z, 0–9 and hyphen, first and last being a letter or digit: the
     * optional group adds 1 to 31 more characters, so "a" and "a-1" match while "-a" and "a-" do
     * not.
     */
    public static final Pattern ID_RE = Pattern.compile("^[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?$");
    private static final Pattern BONE_NAME_RE = Pattern.compile("^[a-z0-9_]{1,24}$");
    private static final Pattern COLOR_RE = Pattern.compile("^#[0-9a-fA-F]{6}$");
    /**
     * 64 signature bytes need 88 Base64 characters ending in "=="; the last data character carries
     * only 2 bits, so it must be one of the four letters whose low 4 bits are zero.
     */
    private static final Pattern SIGNATURE_RE = Pattern.compile("^[A-Za-z0-9+/]{85}[AQgw]==$");
    public static final String PNG_DATA_URL_PREFIX = "data:image/png;base64,";
    // Verbotene Zeichen: Steuerzeichen, Surrogate, Zeilen- und Absatztrenner sowie die
    // Richtungsformate U+202A–202E und U+2066–2069.
    private static final Pattern FORBIDDEN_TEXT_RE =
        Pattern.compile("[\\p{Cc}\\p{Cs}\\u2028\\u2029\\u202A-\\u202E\\u2066-\\u2069]");
    /**
     * Groups 1 to 3 are the date, 4 and 5 hour and minute, 6 the seconds and 7 and 8 a numeric
     * offset; fractional seconds are only allowed after seconds. The pattern checks shape only,
     * isIsoDate checks the ranges.
     */
    private static final Pattern DATE_RE =
        Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.\\d{1,9})?)?(?:Z|[+-](\\d{2}):(\\d{2}))?)?$");
    /**
     * Admits the Base64 alphabet with at most two '=' at the very end; decodeBase64 adds the rule
     * that the length is a multiple of 4.
     */
    private static final Pattern BASE64_RE = Pattern.compile("^[A-Za-z0-9+/]*={0,2}$");

    /**
     * Every key a format 1 manifest may contain; onlyKeys refuses others, while which of them must
     * be present depends on the slot.
     */
    private static final List<String> MANIFEST_KEYS = List.of("type", "format", "id", "version", "slot", "name",
        "description", "access", "date", "texture", "glow", "model", "animations", "particles", "cape", "companion");

    /**
     * Format 1 limits in UTF-8 bytes: 192 KB for the whole envelope, 160 KB for the manifest text,
     * and 64 KB for each decoded PNG.
     */
    public static final int ENVELOPE_BYTES = 192 * 1024;
    public static final int MANIFEST_BYTES = 160 * 1024;
    public static final int PNG_BYTES = 64 * 1024;

    // --- Grenzen -------------------------------------------------------------------------------
    private static final double VERSION_MAX = 2_147_483_647d;
    private static final int NAME_MAX = 40;
    private static final int DESCRIPTION_MAX = 300;
    private static final int TEXTURE_MIN = 8;
    private static final int TEXTURE_MAX = 512;
    private static final int TEXTURE_STEP = 8;
    /**
     * Allowed cape texture widths; checkTextureSize makes each cape frame half as tall as the
     * width.
     */
    private static final int[] CAPE_WIDTHS = {64, 128, 256};
    private static final int CAPE_FRAMES_MAX = 32;
    private static final int CAPE_FPS_MAX = 20;
    private static final int BONES_MAX = 64;
    private static final int CUBES_MAX = 128;
    /**
     * Allowed divisors between texture pixels and model.textureSize, so a 128 × 64 texture may be
     * modelled as 128 × 64, 64 × 32 or 32 × 16 texels.
     */
    private static final int[] TEXTURE_SCALES = {1, 2, 4};
    private static final double MODEL_SCALE_MIN = 0.25;
    private static final double MODEL_SCALE_MAX = 1.5;
    private static final int CUBE_EDGE_MAX = 32;
    /**
     * Bound in pixels for cube origins and bone pivots, and for the inflated extent of every cube
     * around the anchor.
     */
    private static final int COORD_MAX = 48;
    private static final int ROTATION_MAX = 180;
    private static final int INFLATE_MAX = 2;
    private static final int ANIMATIONS_MAX = 16;
    private static final int AMPLITUDE_MAX = 90;
    /**
     * bob uses this smaller amplitude cap; flap, sway and spin use AMPLITUDE_MAX.
     */
    private static final int BOB_AMPLITUDE_MAX = 8;
    private static final int SPEED_MAX = 4;
    private static final int PARTICLE_FRAMES_MAX = 8;
    private static final int RATE_MIN = 1;
    private static final int RATE_MAX = 20;
    private static final int LIFETIME_MIN = 5;
    private static final int LIFETIME_MAX = 80;
    private static final double SIZE_MIN = 0.03;
    private static final double SIZE_MAX = 0.4;
    private static final double RADIUS_MIN = 0.2;
    private static final double RADIUS_MAX = 1.5;
    private static final int OFFSET_XZ_MAX = 2;
    private static final int OFFSET_Y_MIN = 0;
    private static final int OFFSET_Y_MAX = 3;
    private static final double SCALE_MIN = 0.25;
    private static final double SCALE_MAX = 1.5;

    // --- Format 2: Rig-Schablonen --------------------------------------------------------------
    public static final int FORMAT_2 = 2;
    /**
     * Format 2 slots; cape is not among them, and only companion may carry an attach block.
     */
    public static final List<String> RIG_SLOTS = List.of("head", "back", "aura", "companion");
    /**
     * Names that may map to a clip inside the states object; checkRig requires idle only, and
     * blendSeconds is allowed beside these keys.
     */
    public static final List<String> STATE_KEYS = List.of("idle", "walk", "sneak", "sit_or_ride", "swim", "sprint",
        "elytra", "jump", "fall", "creative_fly", "start_flying", "land", "hurt", "emote", "celebrate", "afk", "sleep",
        "enable", "disable", "summon");
    /**
     * Particle ids allowed for bone particles, kept without namespace; checkRigParticles strips a
     * leading "minecraft:" before the lookup.
     */
    public static final List<String> RIG_PARTICLES = List.of("flame", "small_flame", "soul_fire_flame", "smoke",
        "end_rod", "electric_spark", "dust", "heart", "note", "happy_villager", "cloud", "poof", "snowflake",
        "spore_blossom_air", "crit", "enchant", "portal", "witch", "glow", "falling_water", "dripping_water",
        "firework", "cherry_leaves", "ash", "white_ash", "soul", "sculk_soul", "lava", "falling_spore_blossom",
        "wax_on", "wax_off", "bubble_pop", "composter", "totem_of_undying", "reverse_portal");
    /**
     * Clip names allow upper case but, unlike rig bone names, no dot or hyphen.
     */
    private static final Pattern CLIP_NAME_RE = Pattern.compile("^[A-Za-z0-9_]{1,24}$");
    private static final Pattern RIG_BONE_NAME_RE = Pattern.compile("^[A-Za-z0-9_.-]{1,32}$");
    /**
     * Top-level keys allowed in a format 2 manifest; checkRig passes them to onlyKeys before
     * reading any field.
     */
    private static final List<String> MANIFEST_KEYS_2 = List.of("type", "format", "id", "version", "slot", "name",
        "description", "access", "date", "texture", "glow", "emissive", "mesh", "bones", "animations", "states",
        "particles", "attach");
    /**
     * Format 2 limits: 512 KB manifest and 544 KB envelope, leaving 32 KB for the envelope keys,
     * escapes and the signature.
     */
    public static final int MANIFEST_BYTES_2 = 512 * 1024;
    public static final int ENVELOPE_BYTES_2 = 544 * 1024;
    private static final int RIG_TEXTURE_MIN = 16;
    private static final int RIG_TEXTURE_MAX = 512;
    private static final int RIG_VERTICES_MAX = 16384;
    private static final int RIG_TRIANGLES_MAX = 16384;
    private static final int RIG_BONES_MAX = 96;
    private static final int RIG_BONE_NAME_MAX = 32;
    /**
     * Bound for rig bone pivots and tails; attach.origin uses the smaller RIG_ORIGIN_MAX.
     */
    private static final double RIG_COORD_MAX = 1024;
    private static final double RIG_ORIGIN_MAX = 64;
    /**
     * Number of joint bytes and weight bytes per vertex when a mesh is skinned.
     */
    public static final int RIG_INFLUENCES = 4;
    /**
     * The weight bytes of one vertex must add up to exactly this value, so 255 stands for full
     * influence.
     */
    private static final int WEIGHT_UNIT = 255;
    /**
     * Divisor turning stored Int16 quaternion components into about -1 to 1, so 32767 maps to 1.0.
     */
    private static final int ROTATION_UNIT = 32767;
    /**
     * Decoded quaternions must have a length from 0.99 to 1.01 before checkKeys rescales them to
     * length 1.
     */
    private static final double QUATERNION_TOLERANCE = 0.01;
    private static final int RIG_ANIMATIONS_MAX = 16;
    private static final int RIG_FPS_MAX = 60;
    private static final int RIG_FRAMES_MAX = 1200;
    private static final int RIG_PARTICLES_MAX = 16;
    private static final double RIG_PER_SECOND_MIN = 0.1;
    private static final double RIG_PER_SECOND_MAX = 20;
    /**
     * Limits for the emissive block: at most 16 glow images, each shown 1 to 20 ticks, and a pulse
     * period from 0.1 to 20.
     */
    private static final int GLOW_FRAMES_MAX = 16;
    private static final int FRAMETIME_MAX = 20;
    private static final double PULSE_PERIOD_MIN = 0.1;
    private static final double PULSE_PERIOD_MAX = 20;
    /**
     * Upper bound in seconds for states.blendSeconds; the lower bound is 0.
     */
    private static final double BLEND_MAX = 1;

    // --- fertige Teile -------------------------------------------------------------------------
    public record Cube(double[] origin, double[] size, int[] uv, double inflate, boolean mirror) {
    }

    /**
     * parent is the index of an earlier bone in the same list or -1; rotation is all zeros when
     * the manifest leaves it out.
     */
    public record Bone(String name, int parent, double[] pivot, double[] rotation, List<Cube> cubes) {
    }

    /**
     * textureWidth and textureHeight are in model texels, the texture's pixels divided by the
     * factor found in TEXTURE_SCALES; scale is 1 when omitted.
     */
    public record Model(int textureWidth, int textureHeight, double scale, List<Bone> bones) {
    }

    /** bone = Bone-Index, axis: 0=x 1=y 2=z. */
    public record Animation(int bone, String type, int axis, double amplitude, double speed, double phase) {
    }

    /**
     * color is the RGB value parsed from the #rrggbb text, e.g. #ffcc00 becomes 0xffcc00;
     * fullbright is false when omitted.
     */
    public record Particles(int frames, int rate, int lifetime, double size, String motion, double radius,
                            int color, boolean fullbright) {
    }

    /**
     * frames is the number of images the cape texture's height is split into, each half as tall as
     * the texture is wide.
     */
    public record Cape(int frames, int fps) {
    }

    /**
     * offset is limited to ±2 on x and z and to 0 to 3 on y; scale runs from 0.25 to 1.5.
     */
    public record Companion(double[] offset, double scale) {
    }

    // --- Format 2: fertige Rig-Teile -----------------------------------------------------------
    public record RigBone(String name, int parent, float[] pivot, float[] tail) {
    }

    /** Keyframe-Zeiten steigen ab Frame 0 streng und bleiben unter frames. */
    public record Channel(int[] keys, float[] values) {
    }

    /** Rotationen sind normierte Quaternionen. */
    public record Track(int bone, Channel rot, Channel move, Channel scale) {
    }

    /**
     * frames bounds every key in every channel of the clip; tracks holds at most one Track per
     * bone.
     */
    public record Clip(String name, int fps, int frames, boolean loop, List<Track> tracks) {
    }

    /**
     * frames is the number of glow images placed under one another, each as tall as the texture;
     * min and max lie within 0 to 1 with min not above max.
     */
    public record Emissive(int frames, int frametimeTicks, double period, double min, double max) {
    }

    /** tail: der Partikel entsteht am tail statt am pivot des Knochens. */
    public record RigParticle(int bone, boolean tail, String particle, double perSecond, int color,
                              List<String> states) {
    }

    /**
     * origin is zero and right is false when the manifest leaves them out.
     */
    public record Attach(double[] origin, boolean right) {
    }

    /** Mesh-Bytes sind vorgeparst: Position(i16), Normale(i8), UV(u16), Dreieck(u16), Joints(u8), Gewicht(u8). */
    public record Rig(int vertexCount, int triangleCount, short[] positions, byte[] normals, char[] uvs,
                      byte[] vertexBones, char[] triangles, byte[] joints, byte[] weights, List<RigBone> bones,
                      Map<String, Clip> animations, Map<String, String> states, double blendSeconds,
                      List<RigParticle> particles, Emissive emissive, Attach attach) {
    }

    /**
     * Format 1 fills model, animations, particles, cape and companion as the slot demands and
     * leaves rig null; format 2 fills rig and leaves those five null or empty. width and height
     * come from the texture PNG's header.
     */
    public record Manifest(String id, int version, String slot, String name, String description, String access,
                           String date, byte[] texture, int width, int height, byte[] glow, Model model,
                           List<Animation> animations, Particles particles, Cape cape, Companion companion,
                           int format, Rig rig) {
        public boolean teamOnly() {
            return "team".equals(access);
        }

        public boolean unlockOnly() {
            return "unlock".equals(access);
        }
    }

    // ====================================================================================
    // Öffentlich: signierten Umschlag prüfen. Erst Signatur, dann der Inhalt.
    // ====================================================================================
    public static Manifest verifyEnvelope(String envelopeText, PublicKey key) throws InvalidCosmeticException {
        // Grobe Obergrenze vor dem Parsen.
        if (utf8Length(envelopeText) > 2 * MAX_ENVELOPE_BYTES) {
            throw new InvalidCosmeticException("Der Umschlag ist zu groß (höchstens " + (MAX_ENVELOPE_BYTES / 1024) + " KB)");
        }
        // The first size test allows twice the largest envelope limit, so only plainly oversized
        // input is refused before parsing; checkEnvelope applies the exact limit afterwards.
        JsonElement value;
        try {
            // Any runtime failure while parsing, including text after the first JSON value,
            // becomes the same generic message.
            value = parseStrict(envelopeText);
        } catch (RuntimeException e) {
            throw new InvalidCosmeticException("Die Datei ist kein gültiges JSON");
        }
        // checkEnvelope only checks shape, sizes and signature syntax; the manifest JSON itself is
        // not parsed until the signature holds.
        String[] envelope = checkEnvelope(value);

        // Signatur prüfen.
        boolean ok;
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            // The signed bytes are SIGNATURE_PREFIX followed by the manifest string exactly as
            // carried in the envelope, in UTF-8, so the manifest text must stay byte for byte as
            // it was signed.
            verifier.update((SIGNATURE_PREFIX + envelope[0]).getBytes(StandardCharsets.UTF_8));
            ok = verifier.verify(Base64.getDecoder().decode(envelope[1]));
        } catch (Exception e) {
            // Any failure here, such as a key that is not an Ed25519 key or an unavailable
            // algorithm, is handled like a signature that does not match.
            ok = false;
        }
        if (!ok) {
            throw new InvalidCosmeticException("Die Signatur passt nicht (nicht vom PrideRix-Team signiert oder verändert)");
        }
        // Only a verified manifest gets parsed and validated, with the byte limits of its own
        // format.
        return parseManifest(envelope[0]);
    }

    // ====================================================================================
    // Umschlag prüfen: manifest und signature als Text.
    // ====================================================================================
    /** Größte Bytegrenzen über beide Formate. */
    public static final int MAX_MANIFEST_BYTES = Math.max(MANIFEST_BYTES, MANIFEST_BYTES_2);
    /**
     * These evaluate to the format 2 values, 512 KB and 544 KB.
     */
    public static final int MAX_ENVELOPE_BYTES = Math.max(ENVELOPE_BYTES, ENVELOPE_BYTES_2);

    /**
     * Measures the envelope as a compact object, manifest first, each string escaped by jsonQuote,
     * so whitespace or escapes in the received text do not count. A 10-byte ASCII manifest and an
     * 88-character signature give 12 + 12 + 13 + 90 + 1 = 128 bytes.
     */
    private static int envelopeLength(String manifest, String signature) {
        return utf8Length("{\"manifest\":" + jsonQuote(manifest) + ",\"signature\":" + jsonQuote(signature) + "}");
    }

    /** Liefert {manifest, signature} oder wirft. */
    static String[] checkEnvelope(JsonElement value) throws InvalidCosmeticException {
        if (value == null || !value.isJsonObject()) {
            throw new InvalidCosmeticException("Der Umschlag ist kein JSON-Objekt");
        }
        JsonObject o = value.getAsJsonObject();
        // Other keys in the envelope are not inspected; a missing or non-string manifest or
        // signature gives null here and is reported below.
        String manifest = stringOrNull(o.get("manifest"));
        String signature = stringOrNull(o.get("signature"));
        if (manifest == null || manifest.isEmpty()) {
            throw new InvalidCosmeticException("„manifest“ fehlt oder ist kein Text");
        }
        if (signature == null || signature.isEmpty()) {
            throw new InvalidCosmeticException("„signature“ fehlt oder ist kein Text");
        }
        // Einzelne Surrogate sind nicht erlaubt.
        if (hasLoneSurrogate(manifest)) {
            // Refusing unpaired surrogates means jsonQuote never has to escape one in the
            // manifest, and utf8Length counts what the manifest really encodes to.
            throw new InvalidCosmeticException("„manifest“ enthält ungültige Zeichen");
        }
        if (utf8Length(manifest) > MAX_MANIFEST_BYTES) {
            throw new InvalidCosmeticException("„manifest“ ist zu groß (höchstens " + (MAX_MANIFEST_BYTES / 1024) + " KB)");
        }
        // Matching the pattern first means the Base64 decode in verifyEnvelope gets exactly 88
        // valid characters.
        if (!SIGNATURE_RE.matcher(signature).matches()) {
            throw new InvalidCosmeticException("„signature“ muss eine Ed25519-Signatur als Base64 sein (88 Zeichen)");
        }
        // The limit is applied to the size rebuilt by envelopeLength, not to the received text, so
        // extra keys or whitespace in the received JSON are not counted.
        if (envelopeLength(manifest, signature) > MAX_ENVELOPE_BYTES) {
            throw new InvalidCosmeticException("Der Umschlag ist zu groß (höchstens " + (MAX_ENVELOPE_BYTES / 1024) + " KB)");
        }
        return new String[]{manifest, signature};
    }

    /**
     * Returns only genuine JSON strings; numbers and booleans, which Gson could also render as
     * text, give null.
     */
    private static String stringOrNull(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
            ? element.getAsString() : null;
    }

    // ====================================================================================
    // Manifest prüfen: erst die Größe nach Format, dann der Inhalt.
    // ====================================================================================
    public static Manifest parseManifest(String manifest) throws InvalidCosmeticException {
        JsonElement parsed;
        try {
            parsed = parseStrict(manifest);
        } catch (RuntimeException e) {
            throw new InvalidCosmeticException("„manifest“ ist kein gültiges JSON");
        }
        // Erst das Format bestimmt, welche Grenze gilt; checkEnvelope prüft nur gegen die größte.
        Double format = parsed != null && parsed.isJsonObject()
            ? num(parsed.getAsJsonObject().get("format")) : null;
        // A missing or unknown format skips these size checks here, and check then rejects it with
        // its own message; comparing the Double with an int unboxes it, so 1.0 counts as format 1.
        if (format != null && (format == FORMAT || format == FORMAT_2)) {
            int f = format.intValue();
            int manifestMax = f == FORMAT ? MANIFEST_BYTES : MANIFEST_BYTES_2;
            int envelopeMax = f == FORMAT ? ENVELOPE_BYTES : ENVELOPE_BYTES_2;
            if (utf8Length(manifest) > manifestMax) {
                throw fail("„manifest“ ist zu groß (höchstens " + (manifestMax / 1024) + " KB bei Format " + f + ")");
            }
            // The signature part is counted as 88 unescaped characters, the only length
            // SIGNATURE_RE admits, so the result equals the size of any valid envelope that
            // carries this manifest.
            if (envelopeLength(manifest, "A".repeat(88)) > envelopeMax) {
                throw fail("Der Umschlag ist zu groß (höchstens " + (envelopeMax / 1024) + " KB bei Format " + f + ")");
            }
        }
        // check works on the tree parsed above, so the manifest text is parsed only once here.
        return check(parsed);
    }

    /** Strenges JSON; nach dem Wert darf nichts mehr folgen. */
    static JsonElement parseStrict(String text) {
        JsonReader reader = new JsonReader(new StringReader(text));
        // Strict mode makes Gson refuse non-standard JSON syntax instead of accepting it.
        reader.setStrictness(Strictness.STRICT);
        JsonElement element = JsonParser.parseReader(reader);
        try {
            // Anything other than whitespace after the first value makes this fail, through the
            // token test or through an IOException from the reader; both become
            // IllegalArgumentException, so callers only need to catch RuntimeException.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Daten nach dem JSON-Wert");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return element;
    }

    /** Byteanzahl in UTF-8 (ein Surrogatpaar zählt 4 Bytes, ein einzelnes Surrogat 3). */
    public static int utf8Length(String text) {
        int bytes = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                bytes += 1;
            } else if (c < 0x800) {
                bytes += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                bytes += 4;
                i++;
            } else {
                bytes += 3;
            }
        }
        return bytes;
    }

    /**
     * A high surrogate must be followed by a low one, which is then skipped; any low surrogate
     * reached on its own is unpaired.
     */
    private static boolean hasLoneSurrogate(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(i + 1))) {
                    return true;
                }
                i++;
            } else if (Character.isLowSurrogate(c)) {
                return true;
            }
        }
        return false;
    }

    /** Wie JSON.stringify für Zeichenketten (einzelne Surrogate werden maskiert). */
    static String jsonQuote(String text) {
        StringBuilder out = new StringBuilder(text.length() + 16).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // A surrogate counts as lone unless it pairs with its right or left neighbour,
                    // so each half of a proper pair passes through unchanged.
                    boolean lone = Character.isSurrogate(c) && !((Character.isHighSurrogate(c)
                        && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1)))
                        || (Character.isLowSurrogate(c) && i > 0 && Character.isHighSurrogate(text.charAt(i - 1))));
                    if (c < 0x20 || lone) {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        return out.append('"').toString();
    }

    /** Exakt Base64: vier Zeichen je drei Bytes, '=' nur am Ende, Länge ein Vielfaches von 4. */
    static byte[] decodeBase64(String text) {
        // Returns null instead of throwing for empty input, a length not divisible by 4, or any
        // character outside the alphabet, which includes an '=' before the last two places.
        if (text.isEmpty() || text.length() % 4 != 0 || !BASE64_RE.matcher(text).matches()) {
            return null;
        }
        int end = text.length();
        // After the trailing '=' are cut off, the significant characters decide the byte count: 4
        // give 3 bytes, 3 give 2 and 2 give 1.
        while (end > 0 && text.charAt(end - 1) == '=') {
            end--;
        }
        if (end % 4 == 1) { // ein Rest der Länge 1 trägt keine ganzen Bytes
            return null;
        }
        // end * 3 / 4 rounds down, e.g. the 86 significant characters of an 88-character signature
        // give 64 bytes.
        byte[] out = new byte[end * 3 / 4];
        int bits = 0;
        int count = 0;
        int pos = 0;
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + "abcdefghijklmnopqrstuvwxyz" + "0123456789+/";
        for (int i = 0; i < end; i++) {
            int v = alphabet.indexOf(text.charAt(i));
            // Each character adds 6 bits; once 8 or more are pending the top 8 become a byte and
            // are masked off, and bits left after the last character are dropped.
            bits = (bits << 6) | v;
            count += 6;
            if (count >= 8) {
                count -= 8;
                out[pos++] = (byte) (bits >> count);
                bits &= (1 << count) - 1;
            }
        }
        return pos == out.length ? out : Arrays.copyOf(out, pos);
    }

    // --- PNG: Abschnitte einzeln prüfen (CRC je Abschnitt, IHDR / IDAT / IEND) -----------------
    private static final int[] CRC_TABLE = new int[256];

    static {
        // Builds the byte-wise lookup table for the reflected CRC-32 that PNG uses for its chunk
        // checksums.
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? (0xedb88320 ^ (c >>> 1)) : (c >>> 1);
            }
            CRC_TABLE[n] = c;
        }
    }

    /**
     * Runs over bytes from start up to but not including end; the register starts with all bits
     * set and is inverted at the end, and readPng masks the result to unsigned before comparing.
     */
    private static int crc32(byte[] bytes, int start, int end) {
        int crc = 0xffffffff;
        for (int i = start; i < end; i++) {
            crc = CRC_TABLE[(crc ^ bytes[i]) & 0xff] ^ (crc >>> 8);
        }
        return ~crc;
    }

    /**
     * Reads four bytes big-endian into a long, so values above Integer.MAX_VALUE stay positive.
     */
    private static long u32(byte[] b, int pos) {
        return ((b[pos] & 0xffL) << 24) | ((b[pos + 1] & 0xffL) << 16) | ((b[pos + 2] & 0xffL) << 8) | (b[pos + 3] & 0xffL);
    }

    /**
     * Bit depths allowed per PNG colour type: 0 greyscale, 2 truecolour, 3 indexed, 4 greyscale
     * with alpha, 6 truecolour with alpha; any other colour type is refused.
     */
    private static boolean depthAllowed(int color, int depth) {
        return switch (color) {
            case 0 -> depth == 1 || depth == 2 || depth == 4 || depth == 8 || depth == 16;
            case 2, 4, 6 -> depth == 8 || depth == 16;
            case 3 -> depth == 1 || depth == 2 || depth == 4 || depth == 8;
            default -> false;
        };
    }

    /**
     * Compared byte by byte with the first eight bytes of every image passed to readPng.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};

    /**
     * The message is a predicate phrase; png puts the quoted field name in front to form a whole
     * sentence.
     */
    static final class InvalidPng extends Exception {
        InvalidPng(String message) {
            super(message);
        }
    }

    /** Prüft den Aufbau Abschnitt für Abschnitt: Signatur, IHDR zuerst und nur einmal, Prüfsummen,
     * mindestens ein IDAT, ein leeres IEND am Ende. Im Kopf nur Kompression 0, Filter 0, Interlace 0
     * oder 1 und die erlaubten Bittiefen. Gibt Breite und Höhe zurück. */
    static int[] readPng(byte[] bytes) throws InvalidPng {
        if (bytes.length < 8) {
            throw new InvalidPng("ist kein PNG (die PNG-Signatur fehlt)");
        }
        for (int i = 0; i < 8; i++) {
            if (bytes[i] != PNG_SIGNATURE[i]) {
                throw new InvalidPng("ist kein PNG (die PNG-Signatur fehlt)");
            }
        }
        // width stays null until IHDR has been read, which also marks that the first chunk was
        // seen.
        Integer width = null;
        int height = 0;
        boolean data = false;
        boolean end = false;
        int pos = 8;
        while (pos < bytes.length) {
            if (end) {
                throw new InvalidPng("hat Daten nach dem Ende (IEND)");
            }
            // A chunk is 4 length bytes, 4 type bytes, its data and 4 CRC bytes, so 12 bytes are
            // needed even with no data.
            if (bytes.length - pos < 12) {
                throw new InvalidPng("ist beschädigt (Abschnitt abgeschnitten)");
            }
            long length = u32(bytes, pos);
            // Comparing in long before the cast keeps pos + 12 + len inside the array, e.g. with
            // 30 bytes left a chunk may declare at most 18 data bytes.
            if (length > bytes.length - pos - 12) {
                throw new InvalidPng("ist beschädigt (Abschnitt abgeschnitten)");
            }
            StringBuilder type = new StringBuilder(4);
            for (int i = pos + 4; i < pos + 8; i++) {
                int c = bytes[i] & 0xff;
                // Type bytes must be ASCII letters, A–Z or a–z.
                if (!((c >= 65 && c <= 90) || (c >= 97 && c <= 122))) {
                    throw new InvalidPng("ist beschädigt (ungültiger Abschnitt)");
                }
                type.append((char) c);
            }
            int len = (int) length; // <= Restlänge, passt bestimmt
            // The CRC covers type and data, not the length field.
            if ((crc32(bytes, pos + 4, pos + 8 + len) & 0xffffffffL) != u32(bytes, pos + 8 + len)) {
                throw new InvalidPng("ist beschädigt (Prüfsumme von " + type + " stimmt nicht)");
            }
            String t = type.toString();
            if (width == null) {
                // The first chunk must be IHDR with exactly 13 data bytes.
                if (!t.equals("IHDR") || len != 13) {
                    throw new InvalidPng("ist beschädigt (IHDR fehlt am Anfang)");
                }
                // IHDR data: width and height as 4 bytes each, then bit depth, colour type,
                // compression, filter and interlace as one byte each.
                long ww = u32(bytes, pos + 8);
                long hh = u32(bytes, pos + 12);
                int depth = bytes[pos + 16] & 0xff;
                int color = bytes[pos + 17] & 0xff;
                // Zero sizes and sizes that do not fit an int are refused.
                if (ww == 0 || hh == 0 || ww > Integer.MAX_VALUE || hh > Integer.MAX_VALUE) {
                    throw new InvalidPng("hat eine ungültige Größe");
                }
                // Compression and filter must be 0 and interlace 0 or 1; the masks keep byte
                // values above 127 from reading as negative.
                if (!depthAllowed(color, depth) || bytes[pos + 18] != 0 || bytes[pos + 19] != 0
                    || (bytes[pos + 20] & 0xff) > 1) {
                    throw new InvalidPng("hat ungültige Werte im Kopf (IHDR: Farbtyp, Bittiefe, Kompression, Filter oder Interlace)");
                }
                width = (int) ww;
                height = (int) hh;
            } else if (t.equals("IHDR")) {
                throw new InvalidPng("ist beschädigt (IHDR doppelt)");
            }
            if (t.equals("IDAT")) {
                data = true;
            }
            // Chunks other than IHDR, IDAT and IEND pass once their CRC matches. After an empty
            // IEND any further chunk fails at the top of the next round.
            if (t.equals("IEND")) {
                if (len != 0) {
                    throw new InvalidPng("ist beschädigt (IEND nicht leer)");
                }
                end = true;
            }
            pos += 12 + len;
        }
        // Input that is only the 8-byte signature never enters the loop and fails here.
        if (width == null) {
            throw new InvalidPng("ist beschädigt (IHDR fehlt am Anfang)");
        }
        if (!data) {
            throw new InvalidPng("hat keine Bilddaten (IDAT)");
        }
        if (!end) {
            throw new InvalidPng("ist unvollständig (IEND fehlt am Ende)");
        }
        return new int[]{width, height};
    }

    // --- Fehlerhelfer --------------------------------------------------------------------------
    private static InvalidCosmeticException fail(String message) {
        return new InvalidCosmeticException(message);
    }

    private static String q(String path) {
        return "„" + path + "“";
    }

    /**
     * Builds dotted field paths with the root as the empty path, so sub("", "id") gives "id" and
     * sub("cape", "fps") gives "cape.fps".
     */
    private static String sub(String path, String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    // --- Zahlen, Zeichenketten -----------------------------------------------------------------
    private static JsonObject object(JsonElement value, String path) throws InvalidCosmeticException {
        if (value == null || !value.isJsonObject()) {
            throw fail(q(path) + " muss ein JSON-Objekt sein");
        }
        return value.getAsJsonObject();
    }

    private static void onlyKeys(JsonObject o, String path, List<String> allowed) throws InvalidCosmeticException {
        onlyKeys(o, path, allowed, FORMAT);
    }

    /**
     * format only appears in the message; the three-argument form reports format 1.
     */
    private static void onlyKeys(JsonObject o, String path, List<String> allowed, int format) throws InvalidCosmeticException {
        for (String key : o.keySet()) {
            if (!allowed.contains(key)) {
                throw fail(q(sub(path, key)) + " ist kein bekanntes Feld (Format " + format + ")");
            }
        }
    }

    /**
     * Presence is tested with has, so a key whose value is JSON null counts as present and reaches
     * the caller, whose type check then rejects it.
     */
    private static JsonElement required(JsonObject o, String key, String path) throws InvalidCosmeticException {
        if (!o.has(key)) {
            throw fail(q(sub(path, key)) + " fehlt");
        }
        return o.get(key);
    }

    /**
     * Only JSON numbers qualify, the string "5" gives null; the literal is reparsed as a double,
     * so 1e400 becomes infinity, which every caller's isInfinite test rejects.
     */
    private static Double num(JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = value.getAsJsonPrimitive();
        // Zeichenketten gelten nicht als Zahl.
        try {
            return p.isNumber() ? Double.parseDouble(p.getAsString()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whole values print without a fraction, e.g. 48.0 as "48" and -2.0 as "-2"; other values use
     * Double.toString, so 0.25 stays "0.25".
     */
    private static String fmt(double v) {
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return Long.toString((long) v);
        }
        String s = Double.toString(v);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /**
     * Accepts integral JSON numbers from min to max inclusive: 3.0 passes as 3, while 2.5 and "3"
     * fail. Every max passed in fits an int, so intValue is exact.
     */
    private static int integer(JsonElement value, String path, double min, double max) throws InvalidCosmeticException {
        Double v = num(value);
        if (v == null || v.isInfinite() || v.isNaN() || v != Math.rint(v) || v < min || v > max) {
            throw fail(q(path) + " muss eine ganze Zahl von " + fmt(min) + " bis " + fmt(max) + " sein");
        }
        return v.intValue();
    }

    /**
     * Same bounds test as integer without the whole-number rule; both bounds are inclusive.
     */
    private static double number(JsonElement value, String path, double min, double max) throws InvalidCosmeticException {
        Double v = num(value);
        if (v == null || v.isInfinite() || v.isNaN() || v < min || v > max) {
            throw fail(q(path) + " muss eine Zahl von " + fmt(min) + " bis " + fmt(max) + " sein");
        }
        return v;
    }

    /**
     * Requires a JSON string that equals a list entry exactly, case included; the message lists
     * every choice.
     */
    private static String oneOf(JsonElement value, String path, List<String> list) throws InvalidCosmeticException {
        String s = stringOrNull(value);
        if (s == null || !list.contains(s)) {
            throw fail(q(path) + " muss eins von " + String.join(", ", list) + " sein");
        }
        return s;
    }

    /**
     * Only JSON true or false pass; strings such as "true" are refused.
     */
    private static boolean bool(JsonElement value, String path) throws InvalidCosmeticException {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw fail(q(path) + " muss true oder false sein");
        }
        return value.getAsBoolean();
    }

    /**
     * Needs a JSON array of exactly three numbers, each within its own inclusive range from
     * ranges, indexed x, y, z.
     */
    private static double[] vec3(JsonElement value, String path, double[][] ranges) throws InvalidCosmeticException {
        boolean ok = value != null && value.isJsonArray() && value.getAsJsonArray().size() == 3;
        double[] out = new double[3];
        if (ok) {
            JsonArray array = value.getAsJsonArray();
            for (int i = 0; i < 3 && ok; i++) {
                Double v = num(array.get(i));
                ok = v != null && !v.isInfinite() && !v.isNaN() && v >= ranges[i][0] && v <= ranges[i][1];
                if (ok) {
                    out[i] = v;
                }
            }
        }
        if (!ok) {
            // When all three ranges agree the message gives one range, otherwise one per axis,
            // e.g. companion.offset reads x von -2 bis 2, y von 0 bis 3, z von -2 bis 2.
            boolean same = ranges[1][0] == ranges[0][0] && ranges[1][1] == ranges[0][1]
                && ranges[2][0] == ranges[0][0] && ranges[2][1] == ranges[0][1];
            if (same) {
                throw fail(q(path) + " muss eine Liste aus drei Zahlen von " + fmt(ranges[0][0]) + " bis " + fmt(ranges[0][1]) + " sein");
            }
            String[] axes = {"x", "y", "z"};
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                parts.add(axes[i] + " von " + fmt(ranges[i][0]) + " bis " + fmt(ranges[i][1]));
            }
            throw fail(q(path) + " muss eine Liste aus drei Zahlen sein (" + String.join(", ", parts) + ")");
        }
        return out;
    }

    /**
     * Same symmetric range on all three axes, e.g. around(48) gives -48 to 48 each.
     */
    private static double[][] around(double max) {
        return new double[][]{{-max, max}, {-max, max}, {-max, max}};
    }

    /** Leerraum wie bei String.prototype.trim in JavaScript. */
    private static boolean isJsWhitespace(char c) {
        // text uses this only to decide whether a required text is blank.
        return c == ' ' || c == 0x00a0 || c == 0x1680 || (c >= 0x2000 && c <= 0x200a)
            || c == 0x202f || c == 0x205f || c == 0x3000 || c == 0xfeff
            || c == '\t' || c == '\n' || c == 0x0b || c == '\f' || c == '\r'
            || c == 0x2028 || c == 0x2029;
    }

    /** Text ohne verbotene Zeichen; bei min > 0 nicht nur Leerraum; höchstens max Zeichen. */
    private static String text(JsonElement value, String path, int min, int max) throws InvalidCosmeticException {
        String s = stringOrNull(value);
        if (s == null) {
            throw fail(q(path) + " fehlt oder ist kein Text");
        }
        // Java regex matches by code point, so a proper surrogate pair such as an emoji passes and
        // only unpaired surrogates hit \p{Cs}.
        if (FORBIDDEN_TEXT_RE.matcher(s).find()) {
            throw fail(q(path) + " enthält Zeichen, die nicht erlaubt sind (auch keine Zeilenumbrüche)");
        }
        // min acts only as a flag: any positive value refuses the empty string and text made only
        // of whitespace, while 0 allows both.
        if (min > 0) {
            boolean blank = true;
            for (int i = 0; i < s.length() && blank; i++) {
                blank = isJsWhitespace(s.charAt(i));
            }
            if (blank) {
                throw fail(q(path) + " darf nicht leer sein");
            }
        }
        // Length is counted in code points, so an emoji counts once toward max.
        if (s.codePointCount(0, s.length()) > max) {
            throw fail(q(path) + " ist zu lang (höchstens " + max + " Zeichen)");
        }
        return s;
    }

    /** Datum nach ISO 8601 (optional mit Uhrzeit und Zeitzone) mit gültigen Tages- und Zeitwerten. */
    static boolean isIsoDate(JsonElement value) {
        String s = stringOrNull(value);
        if (s == null) {
            return false;
        }
        Matcher m = DATE_RE.matcher(s);
        if (!m.matches()) {
            return false;
        }
        // The pattern guarantees digit groups, so parseInt cannot fail here.
        int year = Integer.parseInt(m.group(1));
        int month = Integer.parseInt(m.group(2));
        int day = Integer.parseInt(m.group(3));
        // Jahre unter 100 gelten nicht.
        if (year < 100) {
            return false;
        }
        if (month < 1 || month > 12) {
            return false;
        }
        // YearMonth knows leap years: 2024-02-29 passes, 2023-02-29 and 2024-04-31 fail.
        if (day < 1 || day > YearMonth.of(year, month).lengthOfMonth()) { // den Tag muss es im Monat geben
            return false;
        }
        // Missing time parts count as 0; offsets up to 23:59 pass in either sign, and a second
        // value of 60 does not.
        int h = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
        int mi = m.group(5) == null ? 0 : Integer.parseInt(m.group(5));
        int sec = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
        int oh = m.group(7) == null ? 0 : Integer.parseInt(m.group(7));
        int om = m.group(8) == null ? 0 : Integer.parseInt(m.group(8));
        return h <= 23 && mi <= 59 && sec <= 59 && oh <= 23 && om <= 59;
    }

    /** Eine PNG-data-URL; liefert die rohen Bytes und in size[0], size[1] die Breite und Höhe. */
    private static byte[] png(JsonElement value, String path, int[] size) throws InvalidCosmeticException {
        String s = stringOrNull(value);
        if (s == null || !s.startsWith(PNG_DATA_URL_PREFIX)) {
            throw fail(q(path) + " muss eine data-URL „data:image/png;base64,…“ sein");
        }
        String base64 = s.substring(PNG_DATA_URL_PREFIX.length());
        String tooLarge = q(path) + " ist zu groß (höchstens " + (PNG_BYTES / 1024) + " KB als PNG)";
        // A bound on text length before decoding: ceil(65536 / 3) * 4 = 87384 characters, the
        // Base64 size of 64 KB; the exact byte limit is checked after decoding.
        if (base64.length() > (int) Math.ceil(PNG_BYTES / 3d) * 4) {
            throw fail(tooLarge);
        }
        byte[] bytes = decodeBase64(base64);
        if (bytes == null) {
            throw fail(q(path) + " enthält kein gültiges Base64");
        }
        if (bytes.length > PNG_BYTES) {
            throw fail(tooLarge);
        }
        try {
            // Width and height go back through the size array while the raw bytes are returned, so
            // one call yields both.
            int[] info = readPng(bytes);
            size[0] = info[0];
            size[1] = info[1];
            return bytes;
        } catch (InvalidPng e) {
            throw fail(q(path) + " " + e.getMessage());
        }
    }

    // ====================================================================================
    // Die einzelnen Eigenbau-Teile
    // ====================================================================================
    private static Cape checkCape(JsonElement value) throws InvalidCosmeticException {
        // Both fields are required; checkTextureSize later reads frames to demand a texture
        // height.
        JsonObject o = object(value, "cape");
        onlyKeys(o, "cape", List.of("frames", "fps"));
        return new Cape(
            integer(required(o, "frames", "cape"), "cape.frames", 1, CAPE_FRAMES_MAX),
            integer(required(o, "fps", "cape"), "cape.fps", 1, CAPE_FPS_MAX));
    }

    private static Particles checkParticles(JsonElement value) throws InvalidCosmeticException {
        JsonObject o = object(value, "particles");
        onlyKeys(o, "particles", List.of("frames", "rate", "lifetime", "size", "motion", "radius", "color", "fullbright"));
        // Fields are read in a fixed order, so the message names the first faulty one.
        int frames = integer(required(o, "frames", "particles"), "particles.frames", 1, PARTICLE_FRAMES_MAX);
        int rate = integer(required(o, "rate", "particles"), "particles.rate", RATE_MIN, RATE_MAX);
        int lifetime = integer(required(o, "lifetime", "particles"), "particles.lifetime", LIFETIME_MIN, LIFETIME_MAX);
        double size = number(required(o, "size", "particles"), "particles.size", SIZE_MIN, SIZE_MAX);
        String motion = oneOf(required(o, "motion", "particles"), "particles.motion", PARTICLE_MOTIONS);
        double radius = number(required(o, "radius", "particles"), "particles.radius", RADIUS_MIN, RADIUS_MAX);
        String color = stringOrNull(required(o, "color", "particles"));
        if (color == null || !COLOR_RE.matcher(color).matches()) {
            throw fail("„particles.color“ muss eine Farbe wie #ffcc00 sein");
        }
        // fullbright may be left out and is then false.
        boolean fullbright = o.has("fullbright") && bool(o.get("fullbright"), "particles.fullbright");
        // The pattern already admits only six hex digits, so parseInt gives a value from 0 to
        // 0xffffff.
        return new Particles(frames, rate, lifetime, size, motion, radius,
            Integer.parseInt(color.substring(1), 16), fullbright);
    }

    private static Companion checkCompanion(JsonElement value) throws InvalidCosmeticException {
        JsonObject o = object(value, "companion");
        onlyKeys(o, "companion", List.of("offset", "scale"));
        // y may not go below 0 while x and z may reach ±2.
        double[] offset = vec3(required(o, "offset", "companion"), "companion.offset",
            new double[][]{{-OFFSET_XZ_MAX, OFFSET_XZ_MAX}, {OFFSET_Y_MIN, OFFSET_Y_MAX}, {-OFFSET_XZ_MAX, OFFSET_XZ_MAX}});
        double scale = number(required(o, "scale", "companion"), "companion.scale", SCALE_MIN, SCALE_MAX);
        return new Companion(offset, scale);
    }

    private static Cube checkCube(JsonElement value, String path, int texW, int texH) throws InvalidCosmeticException {
        JsonObject o = object(value, path);
        onlyKeys(o, path, List.of("origin", "size", "uv", "inflate", "mirror"));
        double[] origin = vec3(required(o, "origin", path), sub(path, "origin"), around(COORD_MAX));
        double[] size = vec3(required(o, "size", path), sub(path, "size"),
            new double[][]{{0, CUBE_EDGE_MAX}, {0, CUBE_EDGE_MAX}, {0, CUBE_EDGE_MAX}});
        // A cube may be flat in one or two axes but not a point.
        if (size[0] == 0 && size[1] == 0 && size[2] == 0) {
            throw fail(q(sub(path, "size")) + ": mindestens eine Kante muss größer als 0 sein");
        }
        JsonElement uvValue = required(o, "uv", path);
        int[] uv = new int[2];
        boolean uvOk = uvValue != null && uvValue.isJsonArray() && uvValue.getAsJsonArray().size() == 2;
        if (uvOk) {
            for (int i = 0; i < 2 && uvOk; i++) {
                Double v = num(uvValue.getAsJsonArray().get(i));
                // Each uv coordinate must be an integral, non-negative number.
                uvOk = v != null && !v.isInfinite() && !v.isNaN() && v == Math.rint(v) && v >= 0 && v <= VERSION_MAX;
                if (uvOk) {
                    uv[i] = v.intValue();
                }
            }
        }
        if (!uvOk) {
            throw fail(q(sub(path, "uv")) + " muss eine Liste aus zwei ganzen Zahlen ab 0 sein");
        }
        // inflate defaults to 0 and is added on both sides of every axis in the bounds test below.
        double inflate = o.has("inflate")
            ? number(o.get("inflate"), sub(path, "inflate"), 0, INFLATE_MAX) : 0;
        boolean mirror = o.has("mirror") && bool(o.get("mirror"), sub(path, "mirror"));

        // Auch aufgeblasen muss der Würfel innerhalb von ±48 Pixeln um den Anker bleiben.
        for (int axis = 0; axis < 3; axis++) {
            // Origin -47 with inflate 2 gives from = -49 and fails; origin 40 with size 8 and no
            // inflate gives to = 48 and passes.
            double from = origin[axis] - inflate;
            double to = origin[axis] + size[axis] + inflate;
            if (from < -COORD_MAX || to > COORD_MAX) {
                throw fail(q(path) + " reicht weiter als " + COORD_MAX + " Pixel vom Anker ("
                    + "xyz".charAt(axis) + " von " + fmt(from) + " bis " + fmt(to) + ")");
            }
        }

        // UV-Fläche wie bei Vanilla-Würfeln: 2*d + 2*w breit, d + h hoch.
        double w = size[0], h = size[1], d = size[2];
        // For size 4 × 6 × 2 the strip is 2·2 + 2·4 = 12 wide and 2 + 6 = 8 high; at uv [56, 0] on
        // a 64-texel-wide texture 56 + 12 = 68 runs past the edge.
        double uvWidth = 2 * d + 2 * w;
        double uvHeight = d + h;
        if (uv[0] + uvWidth > texW || uv[1] + uvHeight > texH) {
            throw fail(q(sub(path, "uv")) + ": Die UV-Fläche (" + fmt(uvWidth) + " × " + fmt(uvHeight)
                + " ab " + uv[0] + ", " + uv[1] + ") passt nicht in die Textur (" + texW + " × " + texH + ")");
        }
        return new Cube(origin, size, uv, inflate, mirror);
    }

    private static Model checkModel(JsonElement value, int width, int height) throws InvalidCosmeticException {
        JsonObject o = object(value, "model");
        onlyKeys(o, "model", List.of("textureSize", "scale", "bones"));

        // textureSize ist die Textur geteilt durch 1, 2 oder 4.
        JsonElement textureSize = required(o, "textureSize", "model");
        // k stays 0 unless textureSize equals the texture divided exactly by 1, 2 or 4; the
        // smallest matching factor wins, e.g. [64, 32] for a 128 × 64 texture gives k = 2.
        int k = 0;
        if (textureSize != null && textureSize.isJsonArray() && textureSize.getAsJsonArray().size() == 2) {
            Double tw = num(textureSize.getAsJsonArray().get(0));
            Double th = num(textureSize.getAsJsonArray().get(1));
            for (int f : TEXTURE_SCALES) {
                if (tw != null && th != null && tw == (double) width / f && th == (double) height / f) {
                    k = f;
                    break;
                }
            }
        }
        if (k == 0) {
            // The message lists all three candidate sizes, e.g. [128, 64], [64, 32] oder [32, 16].
            List<String> sizes = new ArrayList<>();
            List<String> scales = new ArrayList<>();
            for (int f : TEXTURE_SCALES) {
                sizes.add("[" + fmt((double) width / f) + ", " + fmt((double) height / f) + "]");
                scales.add(String.valueOf(f));
            }
            throw fail("„model.textureSize“ muss die Größe der Textur in Texeln sein ("
                + String.join(", ", sizes.subList(0, sizes.size() - 1)) + " oder " + sizes.getLast()
                + ": Textur in " + String.join("-, ", scales.subList(0, scales.size() - 1)) + "- oder "
                + scales.getLast() + "-facher Auflösung)");
        }
        // Model slots have passed checkTextureSize with sides that are multiples of 8, so dividing
        // by k loses nothing.
        int texW = width / k, texH = height / k;
        double scale = o.has("scale")
            ? number(o.get("scale"), "model.scale", MODEL_SCALE_MIN, MODEL_SCALE_MAX) : 1;
        JsonElement rawBones = required(o, "bones", "model");
        // An empty bone list or more than 64 bones is refused.
        if (rawBones == null || !rawBones.isJsonArray()
            || rawBones.getAsJsonArray().isEmpty() || rawBones.getAsJsonArray().size() > BONES_MAX) {
            throw fail("„model.bones“ muss eine Liste mit 1 bis " + BONES_MAX + " Bones sein");
        }

        List<String> names = new ArrayList<>();
        List<Bone> bones = new ArrayList<>();
        int cubeCount = 0;
        JsonArray array = rawBones.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            String path = "model.bones[" + i + "]";
            JsonObject b = object(array.get(i), path);
            onlyKeys(b, path, List.of("name", "parent", "pivot", "rotation", "cubes"));
            String name = stringOrNull(required(b, "name", path));
            if (name == null || !BONE_NAME_RE.matcher(name).matches()) {
                throw fail(q(sub(path, "name")) + " ist ungültig (1–24 Zeichen aus a–z, 0–9 und _)");
            }
            // Bone names must be unique within the model.
            if (names.contains(name)) {
                throw fail(q(sub(path, "name")) + ": Den Bone „" + name + "“ gibt es schon");
            }
            int parent = -1;
            // parent is looked up only among names already added, and the current name is added
            // after its cubes, so a parent always has a lower index and a bone cannot name itself.
            if (b.has("parent")) {
                String parentName = stringOrNull(b.get("parent"));
                if (parentName == null || !names.contains(parentName)) {
                    throw fail(q(sub(path, "parent")) + " muss der Name eines Bones sein, der vorher in der Liste steht");
                }
                parent = names.indexOf(parentName);
            }
            double[] pivot = vec3(required(b, "pivot", path), sub(path, "pivot"), around(COORD_MAX));
            // rotation is optional within ±180 on every axis; when omitted it stays all zeros.
            double[] rotation = b.has("rotation")
                ? vec3(b.get("rotation"), sub(path, "rotation"), around(ROTATION_MAX)) : new double[3];
            JsonElement rawCubes = required(b, "cubes", path);
            if (rawCubes == null || !rawCubes.isJsonArray()) {
                throw fail(q(sub(path, "cubes")) + " muss eine Liste sein");
            }
            JsonArray cubeArray = rawCubes.getAsJsonArray();
            // The running total counts cubes before they are checked, so a list that would pass
            // 128 fails before any cube in it is checked.
            if ((cubeCount += cubeArray.size()) > CUBES_MAX) {
                throw fail("„model“ hat zu viele Würfel (höchstens " + CUBES_MAX + " insgesamt)");
            }
            List<Cube> cubes = new ArrayList<>();
            for (int j = 0; j < cubeArray.size(); j++) {
                cubes.add(checkCube(cubeArray.get(j), path + ".cubes[" + j + "]", texW, texH));
            }
            names.add(name);
            bones.add(new Bone(name, parent, pivot, rotation, List.copyOf(cubes)));
        }
        // Single bones may hold no cubes, but the model as a whole needs one.
        if (cubeCount == 0) {
            throw fail("„model“ braucht mindestens einen Würfel");
        }
        return new Model(texW, texH, scale, List.copyOf(bones));
    }

    private static List<Animation> checkAnimations(JsonElement value, Model model) throws InvalidCosmeticException {
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() > ANIMATIONS_MAX) {
            throw fail("„animations“ muss eine Liste mit höchstens " + ANIMATIONS_MAX + " Einträgen sein");
        }
        // Bone names in model order, so indexOf turns a name into the same index the model uses.
        List<String> bones = new ArrayList<>();
        for (Bone bone : model.bones()) {
            bones.add(bone.name());
        }
        List<Animation> result = new ArrayList<>();
        JsonArray array = value.getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            String path = "animations[" + i + "]";
            JsonObject a = object(array.get(i), path);
            onlyKeys(a, path, List.of("bone", "type", "axis", "amplitude", "speed", "phase"));
            String bone = stringOrNull(required(a, "bone", path));
            if (bone == null || !bones.contains(bone)) {
                throw fail(q(sub(path, "bone")) + " muss der Name eines Bones im Modell sein");
            }
            String type = oneOf(required(a, "type", path), sub(path, "type"), ANIMATION_TYPES);
            String axis = oneOf(required(a, "axis", path), sub(path, "axis"), ANIMATION_AXES);
            // spin may leave out amplitude and then gets 0; bob is capped at 8 and the other types
            // at 90.
            int amplitudeMax = type.equals("bob") ? BOB_AMPLITUDE_MAX : AMPLITUDE_MAX;
            double amplitude = (type.equals("spin") && !a.has("amplitude"))
                ? 0 : number(required(a, "amplitude", path), sub(path, "amplitude"), 0, amplitudeMax);
            double speed = number(required(a, "speed", path), sub(path, "speed"), 0, SPEED_MAX);
            // phase is optional, from 0 to 1, and 0 when omitted.
            double phase = a.has("phase")
                ? number(a.get("phase"), sub(path, "phase"), 0, 1) : 0;
            // The axis is stored as its index in ANIMATION_AXES, so x, y and z become 0, 1 and 2.
            result.add(new Animation(bones.indexOf(bone), type, ANIMATION_AXES.indexOf(axis), amplitude, speed, phase));
        }
        return List.copyOf(result);
    }

    /**
     * Size rules depend on the slot: a cape is 64, 128 or 256 wide and half the width times its
     * frame count high; every other slot needs sides that are multiples of 8 from 8 to 512, and an
     * aura must also hold one square image per particle frame side by side.
     */
    private static void checkTextureSize(String slot, int width, int height, Cape cape, Particles particles)
        throws InvalidCosmeticException {
        if (cape != null) {
            boolean ok = false;
            for (int w : CAPE_WIDTHS) {
                ok |= w == width;
            }
            // 4 frames at width 128 need a height of 64 · 4 = 256.
            if (!ok || height != (long) (width / 2) * cape.frames()) {
                List<String> sizes = new ArrayList<>();
                for (int w : CAPE_WIDTHS) {
                    sizes.add(w + " × " + ((w / 2) * cape.frames()));
                }
                throw fail("„texture“ muss für ein Cape mit " + cape.frames() + " Bildern "
                    + String.join(", ", sizes.subList(0, sizes.size() - 1)) + " oder " + sizes.getLast()
                    + " Pixel groß sein (Breite 64, 128 oder 256, jedes Bild halb so hoch wie breit; ist "
                    + width + " × " + height + ")");
            }
            // Capes skip the general multiple-of-8 rule below.
            return;
        }
        if (!fits(width) || !fits(height)) {
            throw fail("„texture“ muss " + TEXTURE_MIN + " bis " + TEXTURE_MAX + " Pixel breit und hoch sein, jeweils ein Vielfaches von " + TEXTURE_STEP + " (ist " + width + " × " + height + ")");
        }
        // 4 particle frames of height 16 need width 16 · 4 = 64.
        if (slot.equals("aura") && particles != null && width != (long) height * particles.frames()) {
            throw fail("„texture“ muss " + particles.frames() + " quadratische Bilder nebeneinander enthalten (Breite = Höhe × " + particles.frames() + "; ist " + width + " × " + height + ")");
        }
    }

    private static boolean fits(int v) {
        return v >= TEXTURE_MIN && v <= TEXTURE_MAX && v % TEXTURE_STEP == 0;
    }

    // ====================================================================================
    // Manifest streng prüfen (feste Schlüsselmenge).
    // ====================================================================================
    private static Manifest check(JsonElement value) throws InvalidCosmeticException {
        if (value == null || !value.isJsonObject()) {
            throw fail("Das Manifest ist kein JSON-Objekt");
        }
        JsonObject m = value.getAsJsonObject();
        // The type is tested before format, so a foreign file fails with this message first.
        if (!TYPE.equals(stringOrNull(m.get("type")))) {
            throw fail("„type“ muss „" + TYPE + "“ sein");
        }
        // Das Format wählt die erlaubten Schlüssel und den Prüfzweig.
        Double format = num(m.get("format"));
        // Format 2 goes to checkRig before any format 1 key check, so each format is judged by its
        // own key set.
        if (format != null && format == FORMAT_2) {
            return checkRig(m);
        }
        if (format == null || format != FORMAT) {
            throw fail("„format“ muss 1 oder 2 sein");
        }
        // Unknown keys fail first; the required fields are then read in a fixed order, so the
        // message names the first faulty one.
        onlyKeys(m, "", MANIFEST_KEYS);
        String id = stringOrNull(m.get("id"));
        if (id == null || !ID_RE.matcher(id).matches()) {
            throw fail("„id“ ist ungültig (1–32 Zeichen aus a–z, 0–9 und -, ohne - am Anfang oder Ende)");
        }
        // Built-in cape ids are refused even for slots other than cape.
        if (BUILTIN_CAPE_IDS.contains(id)) {
            throw fail("„id“ darf nicht die ID eines eingebauten Capes sein (" + String.join(", ", BUILTIN_CAPE_IDS) + ")");
        }
        int version = integer(m.get("version"), "version", 1, VERSION_MAX);
        String slot = oneOf(m.get("slot"), "slot", SLOTS);
        String name = text(m.get("name"), "name", 1, NAME_MAX);
        String description = text(m.get("description"), "description", 0, DESCRIPTION_MAX);
        String access = oneOf(m.get("access"), "access", ACCESS);
        if (!isIsoDate(m.get("date"))) {
            throw fail("„date“ ist kein gültiges Datum nach ISO 8601 (z. B. 2026-11-26T12:00:00.000Z)");
        }
        // isIsoDate has confirmed a JSON string, so getAsString returns it unchanged.
        String date = m.get("date").getAsString();

        if (!m.has("texture")) {
            throw fail("„texture“ fehlt");
        }
        int[] image = new int[2];
        byte[] texture = png(m.get("texture"), "texture", image);
        byte[] glow = null;
        // glow is optional in format 1 but, when present, must match the texture's pixel size
        // exactly.
        if (m.has("glow")) {
            int[] glowImage = new int[2];
            glow = png(m.get("glow"), "glow", glowImage);
            if (glowImage[0] != image[0] || glowImage[1] != image[1]) {
                throw fail("„glow“ muss genauso groß sein wie „texture“ (" + image[0] + " × " + image[1] + "; ist " + glowImage[0] + " × " + glowImage[1] + ")");
            }
        }

        boolean needsModel = MODEL_SLOTS.contains(slot);
        boolean needsParticles = slot.equals("aura");
        boolean needsCape = slot.equals("cape");
        boolean needsCompanion = slot.equals("companion");
        // Each slot-bound block must be present exactly when its flag is set, e.g. aura needs
        // particles and forbids model, cape and companion, while companion needs both model and
        // companion.
        for (String[] req : new String[][]{
            {"model", String.valueOf(needsModel)}, {"particles", String.valueOf(needsParticles)},
            {"cape", String.valueOf(needsCape)}, {"companion", String.valueOf(needsCompanion)}}) {
            boolean needed = Boolean.parseBoolean(req[1]);
            if (needed && !m.has(req[0])) {
                throw fail("„" + req[0] + "“ fehlt (Pflicht für den Slot " + slot + ")");
            }
            if (!needed && m.has(req[0])) {
                throw fail("„" + req[0] + "“ gibt es beim Slot " + slot + " nicht");
            }
        }
        // animations stays optional for model slots; absent it becomes an empty list.
        if (!needsModel && m.has("animations")) {
            throw fail("„animations“ gibt es nur mit „model“ (nicht beim Slot " + slot + ")");
        }

        // cape and particles are validated before checkTextureSize because its rules read their
        // frame counts; the model comes after, since textureSize is compared with the verified
        // texture.
        Cape cape = needsCape ? checkCape(m.get("cape")) : null;
        Particles particles = needsParticles ? checkParticles(m.get("particles")) : null;
        Companion companion = needsCompanion ? checkCompanion(m.get("companion")) : null;
        checkTextureSize(slot, image[0], image[1], cape, particles);
        Model model = needsModel ? checkModel(m.get("model"), image[0], image[1]) : null;
        List<Animation> animations = (model != null && m.has("animations"))
            ? checkAnimations(m.get("animations"), model) : List.of();
        // A format 1 manifest carries a null rig.
        return new Manifest(id, version, slot, name, description, access, date, texture, image[0], image[1], glow,
            model, animations, particles, cape, companion, FORMAT, null);
    }

    // ====================================================================================
    // Format 2: Rig-Schablone
    // ====================================================================================
    private static boolean powerOfTwo(int v) {
        return v > 0 && (v & (v - 1)) == 0;
    }

    /** Ein Base64-Feld mit fester Datengröße. */
    private static byte[] packed(JsonElement value, String path, long count, int size, String what)
        throws InvalidCosmeticException {
        // count * size is done in long; chars is the padded Base64 length, e.g. positions for 5
        // vertices are 15 Int16 values, 30 bytes and 40 characters.
        long bytes = count * size;
        long chars = ((bytes + 2) / 3) * 4;
        String s = stringOrNull(value);
        if (s == null) {
            throw fail(q(path) + " fehlt oder ist kein Text (Base64)");
        }
        // The exact length is compared before decoding, so a wrong size gets a message with both
        // numbers.
        if (s.length() != chars) {
            throw fail(q(path) + " muss genau " + count + " " + what + " als Base64 enthalten ("
                + chars + " Zeichen, nicht " + s.length() + ")");
        }
        byte[] decoded = decodeBase64(s);
        // Padding decides the decoded size: 31 and 32 bytes both need 44 characters, so text for
        // 32 bytes passes the length test when 31 are expected and fails here.
        if (decoded == null || decoded.length != bytes) {
            throw fail(q(path) + " enthält kein gültiges Base64 (erwartet " + bytes + " Byte)");
        }
        return decoded;
    }

    /**
     * Little-endian signed 16-bit value at index i, from bytes 2i and 2i + 1; the high byte keeps
     * its sign when shifted, so bytes 0x00, 0xff give -256.
     */
    private static short int16(byte[] b, int i) {
        return (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
    }

    /**
     * Little-endian unsigned 16-bit value held in a char, so bytes 0x00, 0xff give 65280.
     */
    private static char uint16(byte[] b, int i) {
        return (char) ((b[2 * i] & 0xff) | ((b[2 * i + 1] & 0xff) << 8));
    }

    /**
     * Narrows each coordinate to float, as RigBone stores them.
     */
    private static float[] toFloats(double[] v) {
        return new float[]{(float) v[0], (float) v[1], (float) v[2]};
    }

    private static Manifest checkRig(JsonObject m) throws InvalidCosmeticException {
        // Unknown keys are refused before any field is read; the header fields follow the same
        // rules as in format 1, except that the slot comes from RIG_SLOTS.
        onlyKeys(m, "", MANIFEST_KEYS_2, FORMAT_2);
        String id = stringOrNull(m.get("id"));
        if (id == null || !ID_RE.matcher(id).matches()) {
            throw fail("„id“ ist ungültig (1–32 Zeichen aus a–z, 0–9 und -, ohne - am Anfang oder Ende)");
        }
        if (BUILTIN_CAPE_IDS.contains(id)) {
            throw fail("„id“ darf nicht die ID eines eingebauten Capes sein (" + String.join(", ", BUILTIN_CAPE_IDS) + ")");
        }
        int version = integer(m.get("version"), "version", 1, VERSION_MAX);
        String slot = oneOf(m.get("slot"), "slot", RIG_SLOTS);
        String name = text(m.get("name"), "name", 1, NAME_MAX);
        String description = text(m.get("description"), "description", 0, DESCRIPTION_MAX);
        String access = oneOf(m.get("access"), "access", ACCESS);
        if (!isIsoDate(m.get("date"))) {
            throw fail("„date“ ist kein gültiges Datum nach ISO 8601 (z. B. 2026-11-26T12:00:00.000Z)");
        }
        String date = m.get("date").getAsString();

        if (!m.has("texture")) {
            throw fail("„texture“ fehlt");
        }
        int[] image = new int[2];
        byte[] texture = png(m.get("texture"), "texture", image);
        // Each side must be a power of two from 16 to 512, so 64 × 32 passes and 48 × 48 fails.
        if (!rigTextureFits(image[0]) || !rigTextureFits(image[1])) {
            throw fail("„texture“ muss je eine Zweierpotenz von " + RIG_TEXTURE_MIN + " bis " + RIG_TEXTURE_MAX + " Pixel breit und hoch sein (ist " + image[0] + " × " + image[1] + ")");
        }

        // glow und emissive gibt es nur zusammen.
        if (m.has("glow") != m.has("emissive")) {
            throw fail(m.has("glow") ? "„emissive“ fehlt (Pflicht mit „glow“)" : "„glow“ fehlt (Pflicht mit „emissive“)");
        }
        Emissive emissive = null;
        byte[] glow = null;
        // emissive is read before glow because the required glow height depends on its frame
        // count.
        if (m.has("emissive")) {
            emissive = checkEmissive(m.get("emissive"));
            int[] glowImage = new int[2];
            glow = png(m.get("glow"), "glow", glowImage);
            // A 64 × 64 texture with 4 emissive frames needs a 64 × 256 glow; the long product
            // keeps the comparison exact.
            long height = (long) image[1] * emissive.frames();
            if (glowImage[0] != image[0] || glowImage[1] != height) {
                throw fail("„glow“ muss " + image[0] + " × " + height + " Pixel groß sein (so breit wie „texture“, "
                    + emissive.frames() + " Bilder zu je " + image[1] + " Pixel untereinander; ist " + glowImage[0] + " × " + glowImage[1] + ")");
            }
        }

        // Knochen.
        List<RigBone> bones = checkRigBones(required(m, "bones", ""));

        // Das Mesh.
        MeshData mesh = checkMesh(required(m, "mesh", ""), bones.size());

        // Animationen.
        Map<String, Clip> clips = checkClips(required(m, "animations", ""), bones.size());

        // Zustände der Schablone.
        JsonObject states = object(required(m, "states", ""), "states");
        // Allowed state keys are the state names plus blendSeconds.
        List<String> stateKeys = new ArrayList<>(STATE_KEYS);
        stateKeys.add("blendSeconds");
        onlyKeys(states, "states", stateKeys, FORMAT_2);
        double blend = number(required(states, "blendSeconds", "states"), "states.blendSeconds", 0, BLEND_MAX);
        Map<String, String> stateMap = new LinkedHashMap<>();
        // Walks STATE_KEYS in order, so stateMap holds states in that order whatever the JSON
        // order; only idle is mandatory.
        for (String key : STATE_KEYS) {
            if (!states.has(key)) {
                if (key.equals("idle")) {
                    throw fail("„states.idle“ fehlt");
                }
                continue;
            }
            // Each state names a clip key from animations; several states may share one clip.
            String clip = stringOrNull(states.get(key));
            if (clip == null || !clips.containsKey(clip)) {
                throw fail("„states." + key + "“ muss der Name einer Animation sein (" + String.join(", ", clips.keySet()) + ")");
            }
            stateMap.put(key, clip);
        }

        // Partikel an Knochen.
        List<RigParticle> particles = m.has("particles")
            ? checkRigParticles(m.get("particles"), bones.size(), clips) : List.of();

        // attach gibt es nur beim Slot companion.
        if (!slot.equals("companion") && m.has("attach")) {
            throw fail("„attach“ gibt es nur beim Slot companion (nicht beim Slot " + slot + ")");
        }
        Attach attach = null;
        // A companion always gets an Attach, with origin zero and the left side when attach or one
        // of its fields is missing.
        if (slot.equals("companion")) {
            JsonObject a = m.has("attach") ? object(m.get("attach"), "attach") : new JsonObject();
            onlyKeys(a, "attach", List.of("origin", "side"), FORMAT_2);
            double[] origin = a.has("origin")
                ? vec3(a.get("origin"), "attach.origin", around(RIG_ORIGIN_MAX)) : new double[3];
            boolean right = a.has("side")
                && oneOf(a.get("side"), "attach.side", List.of("left", "right")).equals("right");
            attach = new Attach(origin, right);
        }

        // The maps are wrapped unmodifiable while the mesh arrays go in as decoded; emissive is
        // null without glow and attach is null outside companion.
        Rig rig = new Rig(mesh.n, mesh.t, mesh.positions, mesh.normals, mesh.uvs, mesh.bones, mesh.triangles,
            mesh.joints, mesh.weights, bones, Collections.unmodifiableMap(clips), Collections.unmodifiableMap(stateMap),
            blend, particles, emissive, attach);
        return new Manifest(id, version, slot, name, description, access, date, texture, image[0], image[1], glow,
            null, List.of(), null, null, null, FORMAT_2, rig);
    }

    /** Zweierpotenz von 16 bis 512. */
    private static boolean rigTextureFits(int v) {
        return powerOfTwo(v) && v >= RIG_TEXTURE_MIN && v <= RIG_TEXTURE_MAX;
    }

    /**
     * Every field is required, including the pulse object.
     */
    private static Emissive checkEmissive(JsonElement value) throws InvalidCosmeticException {
        JsonObject o = object(value, "emissive");
        onlyKeys(o, "emissive", List.of("frames", "frametimeTicks", "pulse"), FORMAT_2);
        int frames = integer(required(o, "frames", "emissive"), "emissive.frames", 1, GLOW_FRAMES_MAX);
        int frametime = integer(required(o, "frametimeTicks", "emissive"),
            "emissive.frametimeTicks", 1, FRAMETIME_MAX);
        JsonObject p = object(required(o, "pulse", "emissive"), "emissive.pulse");
        onlyKeys(p, "emissive.pulse", List.of("period", "min", "max"), FORMAT_2);
        double period = number(required(p, "period", "emissive.pulse"), "emissive.pulse.period",
            PULSE_PERIOD_MIN, PULSE_PERIOD_MAX);
        double min = number(required(p, "min", "emissive.pulse"), "emissive.pulse.min", 0, 1);
        double max = number(required(p, "max", "emissive.pulse"), "emissive.pulse.max", 0, 1);
        // min equal to max is allowed.
        if (min > max) {
            throw fail("„emissive.pulse.min“ darf nicht größer sein als „emissive.pulse.max“");
        }
        return new Emissive(frames, frametime, period, min, max);
    }

    private static List<RigBone> checkRigBones(JsonElement value) throws InvalidCosmeticException {
        if (value == null || !value.isJsonArray()
            || value.getAsJsonArray().isEmpty() || value.getAsJsonArray().size() > RIG_BONES_MAX) {
            throw fail("„bones“ muss eine Liste mit 1 bis " + RIG_BONES_MAX + " Knochen sein");
        }
        JsonArray array = value.getAsJsonArray();
        List<RigBone> bones = new ArrayList<>();
        // A set is enough here because later checks refer to parents by index, not by name.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < array.size(); i++) {
            String path = "bones[" + i + "]";
            JsonObject b = object(array.get(i), path);
            onlyKeys(b, path, List.of("name", "parent", "pivot", "tail"), FORMAT_2);
            String name = stringOrNull(required(b, "name", path));
            if (name == null || !RIG_BONE_NAME_RE.matcher(name).matches()) {
                throw fail(q(sub(path, "name")) + " ist ungültig (1–" + RIG_BONE_NAME_MAX
                    + " Zeichen aus A–Z, a–z, 0–9, _, . und -)");
            }
            // add returns false for a name already present.
            if (!names.add(name)) {
                throw fail(q(sub(path, "name")) + ": Den Knochen „" + name + "“ gibt es schon");
            }
            // Eltern stehen immer vor dem Kind, so kann es keine Zyklen geben.
            Double parent = num(required(b, "parent", path));
            // parent must be an integer from -1 to i - 1, so bones[0] can only use -1 while
            // bones[3] may name 0, 1 or 2.
            if (parent == null || parent.isInfinite() || parent.isNaN()
                || parent != Math.rint(parent) || parent < -1 || parent >= i) {
                throw fail(i == 0
                    ? q(sub(path, "parent")) + " muss -1 sein (der erste Knochen hat keinen Eltern-Knochen)"
                    : q(sub(path, "parent")) + " muss -1 (kein Eltern-Knochen) oder der Index eines Knochens davor sein (0 bis " + (i - 1) + ")");
            }
            // Pivot and tail are required and bounded by ±1024 on each axis.
            float[] pivot = toFloats(vec3(required(b, "pivot", path), sub(path, "pivot"), around(RIG_COORD_MAX)));
            float[] tail = toFloats(vec3(required(b, "tail", path), sub(path, "tail"), around(RIG_COORD_MAX)));
            bones.add(new RigBone(name, (int) parent.doubleValue(), pivot, tail));
        }
        return List.copyOf(bones);
    }

    /**
     * Carries checkMesh results into the Rig record; n and t are the vertex and triangle counts.
     */
    private record MeshData(int n, int t, short[] positions, byte[] normals, char[] uvs, byte[] bones,
                            char[] triangles, byte[] joints, byte[] weights) {
    }

    private static MeshData checkMesh(JsonElement value, int boneCount) throws InvalidCosmeticException {
        JsonObject o = object(value, "mesh");
        onlyKeys(o, "mesh", List.of("vertexCount", "triangleCount", "positions", "normals", "uvs",
            "bones", "triangles", "joints", "weights"), FORMAT_2);
        // Both counts come first because every packed field's expected size is derived from them.
        int n = integer(required(o, "vertexCount", "mesh"), "mesh.vertexCount", 1, RIG_VERTICES_MAX);
        int t = integer(required(o, "triangleCount", "mesh"), "mesh.triangleCount", 1, RIG_TRIANGLES_MAX);
        byte[] rawPositions = packed(required(o, "positions", "mesh"), "mesh.positions", 3L * n, 2,
            "Int16-Werte (3 je Vertex, " + n + " Vertices)");
        byte[] normals = packed(required(o, "normals", "mesh"), "mesh.normals", 3L * n, 1,
            "Int8-Werte (3 je Vertex, " + n + " Vertices)");
        byte[] rawUvs = packed(required(o, "uvs", "mesh"), "mesh.uvs", 2L * n, 2,
            "Uint16-Werte (2 je Vertex, " + n + " Vertices)");
        byte[] bones = packed(required(o, "bones", "mesh"), "mesh.bones", n, 1, "Knochen-Indizes (Uint8, 1 je Vertex)");
        // Each vertex's bone byte is read unsigned and must name an existing bone.
        for (int v = 0; v < n; v++) {
            int bone = bones[v] & 0xff;
            if (bone >= boneCount) {
                throw fail("„mesh.bones“: Vertex " + v + " nennt den Knochen " + bone + ", es gibt nur " + boneCount + " (0 bis " + (boneCount - 1) + ")");
            }
        }
        byte[] rawTriangles = packed(required(o, "triangles", "mesh"), "mesh.triangles", 3L * t, 2,
            "Vertex-Indizes (Uint16, 3 je Dreieck, " + t + " Dreiecke)");
        // Every triangle corner must index an existing vertex, e.g. with 4 vertices the indices 0
        // to 3.
        char[] triangles = new char[3 * t];
        for (int i = 0; i < triangles.length; i++) {
            triangles[i] = uint16(rawTriangles, i);
            if (triangles[i] >= n) {
                throw fail("„mesh.triangles“: Dreieck " + (i / 3) + " nennt den Vertex " + (int) triangles[i] + ", es gibt nur " + n + " (0 bis " + (n - 1) + ")");
            }
        }

        // Haut mit 4 Einflüssen je Vertex: die Gewichte ergeben zusammen 255, und mesh.bones nennt
        // den Knochen mit dem größten Gewicht.
        byte[] joints = null, weights = null;
        // joints and weights are optional but only as a pair.
        if (o.has("joints") != o.has("weights")) {
            throw fail(o.has("joints") ? "„mesh.weights“ fehlt (Pflicht mit „mesh.joints“)"
                : "„mesh.joints“ fehlt (Pflicht mit „mesh.weights“)");
        }
        if (o.has("joints")) {
            int k = RIG_INFLUENCES;
            joints = packed(o.get("joints"), "mesh.joints", (long) k * n, 1, "Knochen-Indizes (Uint8, " + k + " je Vertex)");
            weights = packed(o.get("weights"), "mesh.weights", (long) k * n, 1, "Gewichte (Uint8, " + k + " je Vertex)");
            for (int v = 0; v < n; v++) {
                int sum = 0, max = 0;
                // Vertex v owns entries 4v to 4v + 3 of joints and weights; every joint must name
                // an existing bone, even one with weight 0.
                for (int i = v * k; i < v * k + k; i++) {
                    int joint = joints[i] & 0xff;
                    if (joint >= boneCount) {
                        throw fail("„mesh.joints“: Vertex " + v + " nennt den Knochen " + joint + ", es gibt nur " + boneCount + " (0 bis " + (boneCount - 1) + ")");
                    }
                    sum += weights[i] & 0xff;
                    max = Math.max(max, weights[i] & 0xff);
                }
                // Weights 200, 55, 0, 0 sum to 255 and pass; 128, 128, 0, 0 sum to 256 and fail.
                if (sum != WEIGHT_UNIT) {
                    throw fail("„mesh.weights“: Die Gewichte von Vertex " + v + " ergeben " + sum + " statt " + WEIGHT_UNIT);
                }
                // mesh.bones for the vertex must equal a joint that carries the largest weight;
                // with a tie any of the tied joints is accepted.
                boolean main = false;
                for (int i = v * k; i < v * k + k; i++) {
                    if ((joints[i] & 0xff) == (bones[v] & 0xff) && (weights[i] & 0xff) == max) {
                        main = true;
                    }
                }
                if (!main) {
                    throw fail("„mesh.bones“: Vertex " + v + " muss den Knochen mit dem größten Gewicht aus „mesh.joints“ nennen");
                }
            }
        }

        // Positions and UVs are unpacked only once every check has passed.
        short[] positions = new short[3 * n];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = int16(rawPositions, i);
        }
        char[] uvs = new char[2 * n];
        for (int i = 0; i < uvs.length; i++) {
            uvs[i] = uint16(rawUvs, i);
        }
        return new MeshData(n, t, positions, normals, uvs, bones, triangles, joints, weights);
    }

    private static Map<String, Clip> checkClips(JsonElement value, int boneCount) throws InvalidCosmeticException {
        JsonObject o = object(value, "animations");
        // animations is an object keyed by clip name and needs 1 to 16 entries.
        if (o.isEmpty() || o.size() > RIG_ANIMATIONS_MAX) {
            throw fail("„animations“ muss 1 bis " + RIG_ANIMATIONS_MAX + " Animationen enthalten");
        }
        // LinkedHashMap keeps the clip order of the JSON object, which the messages listing clip
        // names then show.
        Map<String, Clip> clips = new LinkedHashMap<>();
        for (String name : o.keySet()) {
            String path = "animations." + name;
            if (!CLIP_NAME_RE.matcher(name).matches()) {
                throw fail(q(path) + ": Der Name ist ungültig (1–24 Zeichen aus A–Z, a–z, 0–9 und _)");
            }
            JsonObject a = object(o.get(name), path);
            onlyKeys(a, path, List.of("fps", "frames", "loop", "tracks"), FORMAT_2);
            int fps = integer(required(a, "fps", path), sub(path, "fps"), 1, RIG_FPS_MAX);
            int frames = integer(required(a, "frames", path), sub(path, "frames"), 1, RIG_FRAMES_MAX);
            boolean loop = bool(required(a, "loop", path), sub(path, "loop"));
            JsonElement rawTracks = required(a, "tracks", path);
            // There can be no more tracks than bones, since every track needs a bone of its own.
            if (rawTracks == null || !rawTracks.isJsonArray()
                || rawTracks.getAsJsonArray().size() > boneCount) {
                throw fail(q(sub(path, "tracks")) + " muss eine Liste mit höchstens " + boneCount + " Spuren sein (eine je Knochen)");
            }
            JsonArray array = rawTracks.getAsJsonArray();
            // seen is reset for each clip, so different clips may animate the same bone.
            boolean[] seen = new boolean[boneCount];
            List<Track> tracks = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                String tp = path + ".tracks[" + i + "]";
                JsonObject tr = object(array.get(i), tp);
                onlyKeys(tr, tp, List.of("bone", "rot", "move", "scale"), FORMAT_2);
                int bone = integer(required(tr, "bone", tp), sub(tp, "bone"), 0, boneCount - 1);
                if (seen[bone]) {
                    throw fail(q(sub(tp, "bone")) + ": Für den Knochen " + bone + " gibt es in dieser Animation schon eine Spur");
                }
                seen[bone] = true;
                // A track needs at least one of its three channels; any of them may be missing.
                if (!tr.has("rot") && !tr.has("move") && !tr.has("scale")) {
                    throw fail(q(tp) + " braucht mindestens eins von „rot“, „move“ und „scale“");
                }
                // Channel widths are 4 values per key for rotation, 3 for movement and 1 for
                // scale.
                Channel rot = tr.has("rot") ? checkKeys(tr.get("rot"), sub(tp, "rot"), frames, 4) : null;
                Channel move = tr.has("move") ? checkKeys(tr.get("move"), sub(tp, "move"), frames, 3) : null;
                Channel scale = tr.has("scale") ? checkKeys(tr.get("scale"), sub(tp, "scale"), frames, 1) : null;
                tracks.add(new Track(bone, rot, move, scale));
            }
            clips.put(name, new Clip(name, fps, frames, loop, List.copyOf(tracks)));
        }
        return clips;
    }

    /** values: rot als Int16 / 32767 (Quaternion, auf Länge 1 normiert), move als Int16 / 32, scale als Uint16 / 1000. */
    private static Channel checkKeys(JsonElement value, String path, int frames, int width)
        throws InvalidCosmeticException {
        JsonObject o = object(value, path);
        onlyKeys(o, path, List.of("keys", "values"), FORMAT_2);
        String keysPath = sub(path, "keys");
        String keysText = stringOrNull(required(o, "keys", path));
        // An empty string decodes to null, and an odd byte count cannot hold Uint16 values; both
        // fail with one message.
        byte[] keyBytes = keysText == null ? null : decodeBase64(keysText);
        if (keyBytes == null || keyBytes.length % 2 != 0) {
            throw fail(q(keysPath) + " muss Frame-Nummern (Uint16) als Base64 enthalten, mindestens eine");
        }
        int count = keyBytes.length / 2;
        int[] keys = new int[count];
        // previous starts at -1 so the first key passes the ascending test; with 20 frames keys 0,
        // 5, 19 pass, while 0, 5, 5 and 0, 20 fail.
        int previous = -1;
        for (int i = 0; i < count; i++) {
            int frame = uint16(keyBytes, i);
            if (i == 0 && frame != 0) {
                throw fail(q(keysPath) + " muss mit Frame 0 beginnen (ist " + frame + ")");
            }
            if (frame <= previous) {
                throw fail(q(keysPath) + " muss streng aufsteigen (Key " + i + ": Frame " + frame + " nach " + previous + ")");
            }
            if (frame >= frames) {
                throw fail(q(keysPath) + ": Frame " + frame + " liegt nicht in der Animation (0 bis " + (frames - 1) + ")");
            }
            keys[i] = frame;
            previous = frame;
        }
        String what = switch (width) {
            case 4 -> "Int16-Werte (x, y, z, w je Key)";
            case 3 -> "Int16-Werte (x, y, z je Key)";
            default -> "Uint16-Werte (einer je Key)";
        };
        // values holds width values per key at 2 bytes each, e.g. 3 rotation keys are 12 Int16
        // values, 24 bytes and 32 characters.
        byte[] raw = packed(required(o, "values", path), sub(path, "values"), (long) width * count, 2, what);
        float[] values = new float[count * width];
        if (width == 4) {
            // Jedes Quaternion muss ungefähr die Länge 1 haben und wird dann normiert.
            for (int k = 0; k < count; k++) {
                // (0, 0, 0, 32767) has length 1.0; (0, 0, 0, 32500) has length about 0.992, passes
                // and is scaled up to 1.
                double square = 0;
                for (int c = 0; c < 4; c++) {
                    square += Math.pow(int16(raw, k * 4 + c) / (double) ROTATION_UNIT, 2);
                }
                double length = Math.sqrt(square);
                if (Math.abs(length - 1) > QUATERNION_TOLERANCE) {
                    throw fail(q(sub(path, "values")) + ": Das Quaternion von Key " + k + " hat die Länge " + String.format(Locale.ROOT, "%.3f", length)
                        + " (erlaubt " + fmt(1 - QUATERNION_TOLERANCE) + " bis " + fmt(1 + QUATERNION_TOLERANCE) + ")");
                }
                for (int c = 0; c < 4; c++) {
                    values[k * 4 + c] = (float) (int16(raw, k * 4 + c) / (double) ROTATION_UNIT / length);
                }
            }
        } else if (width == 3) {
            // Movement keeps 1/32 steps, so 64 becomes 2.0 and -16 becomes -0.5.
            for (int i = 0; i < values.length; i++) {
                values[i] = int16(raw, i) / 32f;
            }
        } else {
            // Scale keeps 1/1000 steps, so 1000 becomes 1.0 and 1500 becomes 1.5.
            for (int i = 0; i < values.length; i++) {
                values[i] = uint16(raw, i) / 1000f;
            }
        }
        return new Channel(keys, values);
    }

    /**
     * Checks the optional particles list against the bone count and the clip names, which checkRig
     * has read before.
     */
    private static List<RigParticle> checkRigParticles(JsonElement value, int boneCount, Map<String, Clip> clips)
        throws InvalidCosmeticException {
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() > RIG_PARTICLES_MAX) {
            throw fail("„particles“ muss eine Liste mit höchstens " + RIG_PARTICLES_MAX + " Einträgen sein");
        }
        JsonArray array = value.getAsJsonArray();
        String clipList = String.join(", ", clips.keySet());
        List<RigParticle> result = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            String path = "particles[" + i + "]";
            JsonObject p = object(array.get(i), path);
            onlyKeys(p, path, List.of("bone", "at", "particle", "perSecond", "color", "states"), FORMAT_2);
            int bone = integer(required(p, "bone", path), sub(path, "bone"), 0, boneCount - 1);
            // at is pivot or tail; only tail sets the flag.
            boolean tail = oneOf(required(p, "at", path), sub(path, "at"), List.of("pivot", "tail")).equals("tail");
            String given = stringOrNull(required(p, "particle", path));
            // Strips the 10-character "minecraft:" prefix, so "minecraft:flame" and "flame" both
            // store "flame"; any other namespace stays and then fails the lookup.
            String particle = given != null && given.startsWith("minecraft:") ? given.substring(10) : given;
            if (particle == null || !RIG_PARTICLES.contains(particle)) {
                throw fail(q(sub(path, "particle")) + " ist kein erlaubter Partikel (" + String.join(", ", RIG_PARTICLES) + "; mit oder ohne „minecraft:“)");
            }
            double perSecond = number(required(p, "perSecond", path), sub(path, "perSecond"), RIG_PER_SECOND_MIN, RIG_PER_SECOND_MAX);
            // color stays -1 without the field, and the field is only allowed for dust.
            int color = -1;
            if (p.has("color")) {
                if (!particle.equals("dust")) {
                    throw fail(q(sub(path, "color")) + " gibt es nur beim Partikel dust");
                }
                String c = stringOrNull(p.get("color"));
                if (c == null || !COLOR_RE.matcher(c).matches()) {
                    throw fail(q(sub(path, "color")) + " muss eine Farbe wie #ffcc00 sein");
                }
                color = Integer.parseInt(c.substring(1), 16);
            }
            List<String> states = List.of();
            // Despite its name this field lists clip names from animations, 1 to 16 of them;
            // without it the list is empty.
            if (p.has("states")) {
                JsonElement raw = p.get("states");
                if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().isEmpty()
                    || raw.getAsJsonArray().size() > RIG_ANIMATIONS_MAX) {
                    throw fail(q(sub(path, "states")) + " muss eine Liste mit 1 bis " + RIG_ANIMATIONS_MAX + " Animationen sein");
                }
                List<String> list = new ArrayList<>();
                JsonArray names = raw.getAsJsonArray();
                for (int j = 0; j < names.size(); j++) {
                    String at = path + ".states[" + j + "]";
                    String clip = stringOrNull(names.get(j));
                    if (clip == null || !clips.containsKey(clip)) {
                        throw fail(q(at) + " muss der Name einer Animation sein (" + clipList + ")");
                    }
                    // The same clip may appear only once in a particle's list.
                    if (list.contains(clip)) {
                        throw fail(q(at) + ": „" + clip + "“ steht doppelt in der Liste");
                    }
                    list.add(clip);
                }
                states = List.copyOf(list);
            }
            result.add(new RigParticle(bone, tail, particle, perSecond, color, states));
        }
        return List.copyOf(result);
    }
}
