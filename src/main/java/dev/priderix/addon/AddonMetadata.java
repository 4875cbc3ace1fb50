package dev.priderix.addon;

import dev.priderix.loader.api.AddonManifest;

import java.util.List;

/**
 * Die Metadaten aus dem {@code heldix.addon.json} einer Addon-Jar.
 */
public final class AddonMetadata {
    public String id;

    public String name;
    /**
     * The default "?" is always replaced in of. As a version, "?" compares as 0.
     */
    public String version = "?";
    public String description = "";
    public java.util.List<String> authors = java.util.List.of();

    /** Klasse, die {@code HeldixAddon} implementiert. Kann fehlen. */
    public String entrypoint;

    /** Heldix-API-Version, für die das Addon gebaut ist. */
    public int api;

    public String clientEntrypoint;
    public java.util.List<String> transformers = java.util.List.of();

    /** Unterstützte Minecraft-Versionen. */
    public java.util.List<String> minecraft = java.util.List.of();

    /** Benötigte Version des Heldix Loaders. */
    public String loader;

    /** Die Probleme des Manifests, leer ohne Manifest. */
    public java.util.List<String> problems() {
        return manifest != null ? manifest.problems() : java.util.List.of();
    }

    /**
     * Without a manifest, problems() is empty and AddonManager skips the Minecraft version and
     * platform checks.
     */
    AddonManifest manifest;

    /** Übernimmt die Felder aus dem gelesenen Manifest. */
    static AddonMetadata of(AddonManifest manifest) {
        AddonMetadata meta = new AddonMetadata();
        meta.manifest = manifest;
        meta.id = manifest.id();
        meta.name = manifest.name();
        meta.version = manifest.version();
        meta.description = manifest.description();
        meta.authors = manifest.authors();
        meta.entrypoint = manifest.entrypoint();
        meta.api = manifest.api();
        meta.clientEntrypoint = manifest.clientEntrypoint();
        meta.transformers = manifest.transformers();
        meta.minecraft = manifest.minecraft();
        meta.loader = manifest.loader();
        return meta;
    }

    public String displayName() {
        // Falls back to the id when the name is null or blank. The result is null only if both are
        // missing.
        return name != null && !name.isBlank() ? name : id;
    }

    /** Greift das Addon über einen Client-Einsprungpunkt oder Transformer in Minecraft ein? */
    public boolean minecraftAccess() {
        // A single client entrypoint or at least one transformer is enough. Such addons must
        // already be loaded by the Heldix Loader at startup.
        return clientEntrypoint != null || (transformers != null && !transformers.isEmpty());
    }

    /** Einordnung: "minecraft" oder "api". */
    public String access() {
        return minecraftAccess() ? "minecraft" : "api";
    }

    /** Grund, warum der installierte Loader nicht passt, sonst {@code null}. */
    public String loaderProblem(String installed) {
        return AddonManifest.loaderProblem(loader, installed);
    }
}
