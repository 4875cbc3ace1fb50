// Stand-in for the Heldix Loader's AddonManifest: reads and checks an addon's heldix.addon.json.
package dev.priderix.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The manifest {@value #FILE} at the root of an addon jar. Keys: id, name, version, description,
 * authors[], entrypoint, api, clientEntrypoint, transformers[], minecraft[], loader, platforms[].
 * Parsing never fails on content: wrong or missing values end up in {@link #problems()}.
 */
public final class AddonManifest {
    public static final String FILE = "heldix.addon.json";

    private static final Pattern ID = Pattern.compile("[a-z0-9_-]+");
    private static final Pattern CLASS_NAME =
        Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*([+-].*)?");

    private final List<String> problems = new ArrayList<>();
    private String id;
    private String name;
    private String version;
    private String description = "";
    private List<String> authors = List.of();
    private String entrypoint;
    private int api;
    private String clientEntrypoint;
    private List<String> transformers = List.of();
    private List<String> minecraft = List.of();
    private String loader;
    private List<String> platforms = List.of();

    private AddonManifest() {
    }

    /** Reads {@value #FILE} from the root of the jar. Missing file or broken JSON throws. */
    public static AddonManifest read(Path jar) throws IOException {
        ZipFile opened;
        try {
            opened = new ZipFile(jar.toFile(), StandardCharsets.UTF_8);
        } catch (java.util.zip.ZipException e) {
            throw new IOException(jar.getFileName() + " ist keine gültige Jar-Datei (" + e.getMessage() + ")");
        }
        try (ZipFile zip = opened) {
            ZipEntry entry = zip.getEntry(FILE);
            if (entry == null || entry.isDirectory()) {
                throw new FileNotFoundException("Kein " + FILE + " in " + jar.getFileName());
            }
            String json;
            try (InputStream in = zip.getInputStream(entry)) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return parse(json);
        }
    }

    /** Parses the JSON text; throws IllegalArgumentException if it is not a JSON object. */
    public static AddonManifest parse(String json) {
        JsonElement root;
        try {
            root = JsonParser.parseString(json == null ? "" : json);
        } catch (JsonParseException e) {
            // No cause attached: callers show the innermost cause's message, which should be this one.
            Throwable cause = e;
            while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
            throw new IllegalArgumentException(FILE + " ist kein gültiges JSON: " + cause.getMessage());
        }
        if (root == null || !root.isJsonObject()) {
            throw new IllegalArgumentException(FILE + " muss ein JSON-Objekt sein");
        }
        AddonManifest m = new AddonManifest();
        m.fill(root.getAsJsonObject());
        return m;
    }

    private void fill(JsonObject o) {
        id = text(o, "id");
        name = text(o, "name");
        version = text(o, "version");
        String desc = text(o, "description");
        description = desc != null ? desc : "";
        authors = list(o, "authors");
        entrypoint = text(o, "entrypoint");
        api = number(o, "api");
        clientEntrypoint = text(o, "clientEntrypoint");
        transformers = list(o, "transformers");
        minecraft = list(o, "minecraft");
        loader = text(o, "loader");
        platforms = list(o, "platforms");

        // The id problems come first: the first problem is what an addon fails with.
        if (id == null) {
            problems.add(0, "Im " + FILE + " fehlt die id");
        } else if (!ID.matcher(id).matches()) {
            problems.add(0, "Ungültige Addon-ID „" + id + "“ – erlaubt sind nur a-z, 0-9, _ und -");
        }
        if (version == null) {
            problems.add("Im " + FILE + " fehlt die version");
        }
        if (api < 0) {
            problems.add("Ungültige api " + api);
        }
        checkClass("entrypoint", entrypoint);
        checkClass("clientEntrypoint", clientEntrypoint);
        for (String t : transformers) checkClass("transformers", t);
        if (loader != null && !VERSION.matcher(requirement(loader)).matches()) {
            problems.add("Ungültige Loader-Angabe „" + loader + "“ (erwartet z. B. „1.4“ oder „>=1.4“)");
        }
        for (String v : minecraft) {
            if (v.isBlank()) problems.add("Leere Minecraft-Version in „minecraft“");
        }
    }

    private void checkClass(String key, String className) {
        if (className != null && !CLASS_NAME.matcher(className).matches()) {
            problems.add("„" + className + "“ in „" + key + "“ ist kein gültiger Klassenname");
        }
    }

    /** A string (numbers and booleans taken as text); blank counts as missing. */
    private String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) {
            problems.add("Feld „" + key + "“ muss ein Text sein");
            return null;
        }
        String s = e.getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    /** An array of strings; a single string counts as a list of one. Immutable, never null. */
    private List<String> list(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return List.of();
        if (e.isJsonPrimitive()) {
            String s = e.getAsString().trim();
            return s.isEmpty() ? List.of() : List.of(s);
        }
        if (!e.isJsonArray()) {
            problems.add("Feld „" + key + "“ muss eine Liste von Texten sein");
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (JsonElement item : e.getAsJsonArray()) {
            if (item == null || !item.isJsonPrimitive()) {
                problems.add("Feld „" + key + "“ muss eine Liste von Texten sein");
                return List.of();
            }
            out.add(item.getAsString().trim());
        }
        return List.copyOf(out);
    }

    private int number(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return 0;
        if (e instanceof JsonPrimitive p) {
            try {
                return p.isNumber() ? p.getAsNumber().intValue() : Integer.parseInt(p.getAsString().trim());
            } catch (NumberFormatException ignored) {
                // reported below
            }
        }
        problems.add("Feld „" + key + "“ muss eine Zahl sein");
        return 0;
    }

    public String id() { return id; }

    /** As written, may be null (callers fall back to the id). */
    public String name() { return name; }

    /** Never null: "?" when the manifest has none (that is also a problem). */
    public String version() { return version != null ? version : "?"; }

    public String description() { return description; }

    public List<String> authors() { return authors; }

    /** Class implementing HeldixAddon, or null. */
    public String entrypoint() { return entrypoint; }

    /** Heldix-API version the addon was built for, 0 when missing. */
    public int api() { return api; }

    /** Client entrypoint run by the loader itself, or null. */
    public String clientEntrypoint() { return clientEntrypoint; }

    public List<String> transformers() { return transformers; }

    /** Supported Minecraft versions ("1.21.4", "1.21.x", "1.21.*"); empty = any. */
    public List<String> minecraft() { return minecraft; }

    /** Required loader version ("1.4" or ">=1.4", both meaning at least), or null. */
    public String loader() { return loader; }

    /** Platforms the addon runs on ("heldix", "fabric"); empty = any. */
    public List<String> platforms() { return platforms; }

    /** Everything wrong with the manifest; empty if it is fine. */
    public List<String> problems() { return List.copyOf(problems); }

    /** null if mcVersion is in {@link #minecraft()} (or the list is empty), else the reason. */
    public String minecraftProblem(String mcVersion) {
        if (minecraft.isEmpty()) return null;
        for (String pattern : minecraft) {
            if (matchesMinecraft(pattern, mcVersion)) return null;
        }
        return "Braucht Minecraft " + versionList(minecraft) + ", installiert ist " + mcVersion;
    }

    private static boolean matchesMinecraft(String pattern, String version) {
        if (version == null) return false;
        String p = pattern.trim();
        if (p.equals("*") || p.equals("x")) return true;
        String prefix = null;
        if (p.endsWith(".x") || p.endsWith(".*")) prefix = p.substring(0, p.length() - 2);
        else if (p.endsWith("*")) prefix = p.substring(0, p.length() - 1);
        if (prefix == null) return p.equals(version);
        if (prefix.endsWith(".")) prefix = prefix.substring(0, prefix.length() - 1);
        return version.equals(prefix) || version.startsWith(prefix + ".");
    }

    /** null if platform is in the optional "platforms" list (or that is absent), else the reason. */
    public String platformProblem(String platform) {
        if (platforms.isEmpty()) return null;
        for (String p : platforms) {
            if (p.equalsIgnoreCase(platform)) return null;
        }
        return "Läuft nur mit " + String.join(", ", platforms) + ", hier läuft " + platform;
    }

    /**
     * null if the installed loader satisfies required ("1.4" and ">=1.4" both mean at least 1.4;
     * null or blank means anything), else the reason.
     */
    public static String loaderProblem(String required, String installed) {
        if (required == null || required.isBlank()) return null;
        String wanted = requirement(required);
        if (!VERSION.matcher(wanted).matches()) {
            return "Ungültige Loader-Angabe „" + required + "“";
        }
        if (compareVersions(installed, wanted) >= 0) return null;
        return "Braucht Heldix Loader " + wanted + " oder neuer, installiert ist "
            + (installed == null || installed.isBlank() ? "unbekannt" : installed);
    }

    private static String requirement(String required) {
        String s = required.trim();
        if (s.startsWith(">=")) s = s.substring(2).trim();
        return s;
    }

    /** Display text for a list of Minecraft versions, e.g. "1.21.4, 1.21.5" or "1.21.x". */
    public static String versionList(List<String> versions) {
        if (versions == null || versions.isEmpty()) return "alle Versionen";
        LinkedHashSet<String> shown = new LinkedHashSet<>();
        for (String v : versions) {
            if (v == null || v.isBlank()) continue;
            String s = v.trim();
            if (s.equals("*") || s.equalsIgnoreCase("x")) return "alle Versionen";
            if (s.endsWith(".*")) s = s.substring(0, s.length() - 2) + ".x";
            else if (s.endsWith("*")) s = s.substring(0, s.length() - 1) + "x";
            shown.add(s);
        }
        return shown.isEmpty() ? "alle Versionen" : String.join(", ", shown);
    }

    /**
     * Dotted comparison: parts split at '.', '+', '-'; each part counts by its leading digits
     * (missing or non-numeric = 0), so "1.2" == "1.2.0" == "1.2-beta".
     */
    public static int compareVersions(String a, String b) {
        String[] x = (a != null ? a.trim() : "").split("[.+-]");
        String[] y = (b != null ? b.trim() : "").split("[.+-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(part(x, i), part(y, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length) return 0;
        String digits = parts[i].replaceAll("\\D.*", "");
        if (digits.isEmpty()) return 0;
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public String toString() {
        return "AddonManifest[" + id + " " + version() + "]";
    }
}
