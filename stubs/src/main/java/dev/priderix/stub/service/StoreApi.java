// Stand-in for the Heldix service: the addon store (catalogue and jar downloads from a folder).
package dev.priderix.stub.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.priderix.loader.api.AddonManifest;

import io.javalin.http.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The addon store. Every {@code *.jar} in the store folder with a valid {@code heldix.addon.json}
 * is offered (per id the highest version); the folder is read again on every catalogue request, so
 * dropping a jar in publishes it. An optional {@code <jar>.store.json} next to a jar adds the store
 * texts: summary, description, notes[], icon, category, origin, loaders[], platforms[] (windows, mac,
 * linux), rating, ratings, downloads (starting count), problem (withdrawn etc.).
 *
 * <p>{@code GET /v1/addons} → {@code {"addons":[…]}} (no sign-in); {@code GET
 * /v1/addons/{id}/{version}/jar} → the jar bytes, counting a download. The folder comes from the
 * constructor, {@link #folder(Path)} or the system property {@value #FOLDER_PROPERTY} (command line
 * {@code -Dheldix.store=…}); default {@code heldix-store} in the working directory.</p>
 */
public final class StoreApi {
    public static final String FOLDER_PROPERTY = "heldix.store";

    /** One offered jar. */
    public record Offer(Path jar, AddonManifest manifest, JsonObject extra, long size) {
    }

    private final HeldixService svc;
    private volatile Path folder;
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();

    StoreApi(HeldixService svc) {
        this(svc, Path.of(System.getProperty(FOLDER_PROPERTY, "heldix-store")));
    }

    public StoreApi(HeldixService svc, Path folder) {
        this.svc = svc;
        this.folder = folder.toAbsolutePath().normalize();
        svc.app().get("/v1/addons", svc.open((ctx, me) -> catalogue()));
        svc.app().get("/v1/addons/{id}/{version}/jar", this::download);
    }

    /** Serves another folder from now on. */
    public void folder(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    /** Downloads counted for this id since start (plus the starting count of its store file). */
    public int downloads(String id) {
        return downloads.getOrDefault(id, 0);
    }

    /** The offered jars by id, read from the folder now. */
    public Map<String, Offer> offers() {
        Map<String, Offer> best = new LinkedHashMap<>();
        List<Path> jars = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            files.filter(p -> p.getFileName().toString().endsWith(".jar") && Files.isRegularFile(p)).sorted().forEach(jars::add);
        } catch (IOException e) {
            return best; // no folder: an empty store
        }
        for (Path jar : jars) {
            try {
                AddonManifest manifest = AddonManifest.read(jar);
                if (!manifest.problems().isEmpty()) {
                    System.err.println("Addon-Store: " + jar.getFileName() + " übersprungen: " + manifest.problems().getFirst());
                    continue;
                }
                Offer other = best.get(manifest.id());
                if (other != null && AddonManifest.compareVersions(manifest.version(), other.manifest().version()) <= 0) continue;
                best.put(manifest.id(), new Offer(jar, manifest, extra(jar), Files.size(jar)));
            } catch (Exception e) {
                System.err.println("Addon-Store: " + jar.getFileName() + " nicht lesbar: " + e.getMessage());
            }
        }
        return best;
    }

    private JsonObject catalogue() {
        JsonArray list = new JsonArray();
        for (Offer offer : offers().values()) list.add(entry(offer));
        JsonObject reply = new JsonObject();
        reply.add("addons", list);
        return reply;
    }

    private JsonObject entry(Offer offer) {
        AddonManifest m = offer.manifest();
        JsonObject extra = offer.extra();
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id());
        o.addProperty("name", text(extra, "name", m.name() != null ? m.name() : m.id()));
        o.addProperty("version", m.version());
        String description = text(extra, "description", m.description());
        o.addProperty("summary", text(extra, "summary", firstLine(description)));
        o.addProperty("description", description);
        o.add("notes", list(extra, "notes", List.of()));
        o.add("authors", strings(m.authors()));
        o.addProperty("api", m.api());
        o.addProperty("size", offer.size());
        o.addProperty("minecraftAccess", m.clientEntrypoint() != null || !m.transformers().isEmpty());
        o.add("minecraft", strings(m.minecraft()));
        if (m.loader() != null) o.addProperty("loader", m.loader());
        // The manifest's "platforms" are the loader hosts; without them the addon runs in both.
        o.add("loaders", list(extra, "loaders", m.platforms().isEmpty() ? List.of("heldix", "fabric") : m.platforms()));
        o.add("platforms", list(extra, "platforms", List.of()));
        o.addProperty("icon", text(extra, "icon", "addons"));
        o.addProperty("origin", text(extra, "origin", "PrideRix-Team"));
        o.addProperty("category", text(extra, "category", "Sonstiges"));
        if (extra.has("rating")) o.add("rating", extra.get("rating"));
        if (extra.has("ratings")) o.add("ratings", extra.get("ratings"));
        o.addProperty("downloads", start(extra) + downloads(m.id()));
        String problem = HeldixService.str(extra, "problem");
        if (problem != null && !problem.isBlank()) o.addProperty("problem", problem);
        o.addProperty("download", "/v1/addons/" + m.id() + "/" + m.version() + "/jar");
        return o;
    }

    private void download(Context ctx) throws IOException {
        String id = ctx.pathParam("id");
        Offer offer = offers().get(id);
        if (offer == null || !offer.manifest().version().equals(ctx.pathParam("version"))) {
            throw HeldixService.fail(404, "Diese Version gibt es im Addon-Store nicht");
        }
        byte[] bytes = Files.readAllBytes(offer.jar());
        downloads.merge(id, 1, Integer::sum);
        ctx.status(200).contentType("application/java-archive")
                .header("Content-Disposition", "attachment; filename=\"" + offer.jar().getFileName() + "\"")
                .result(bytes);
    }

    /** The optional {@code <jar>.store.json}; {} without one or when broken. */
    private static JsonObject extra(Path jar) {
        Path file = jar.resolveSibling(jar.getFileName() + ".store.json");
        if (!Files.isRegularFile(file)) return new JsonObject();
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file));
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            System.err.println("Addon-Store: " + file.getFileName() + " nicht lesbar: " + e.getMessage());
            return new JsonObject();
        }
    }

    private static int start(JsonObject extra) {
        try {
            return extra.has("downloads") ? Math.max(0, extra.get("downloads").getAsInt()) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String text(JsonObject extra, String key, String fallback) {
        String value = HeldixService.str(extra, key);
        return value != null && !value.isBlank() ? value : fallback == null ? "" : fallback;
    }

    private static JsonArray list(JsonObject extra, String key, List<String> fallback) {
        JsonElement value = extra.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : strings(fallback);
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static String firstLine(String text) {
        if (text == null) return "";
        String line = text.strip().split("\n", 2)[0].strip();
        return line.length() > 120 ? line.substring(0, 119) + "…" : line;
    }
}
