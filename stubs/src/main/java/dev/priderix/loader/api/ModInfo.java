// Stand-in for the Heldix Loader's ModInfo: one loaded mod as the loader lists it.
package dev.priderix.loader.api;

/** A mod the loader knows. name falls back to id, version to "?", description to "". */
public record ModInfo(String id, String name, String version, String description) {
    public ModInfo {
        if (id == null) throw new IllegalArgumentException("id fehlt");
        if (name == null || name.isBlank()) name = id;
        if (version == null || version.isBlank()) version = "?";
        if (description == null) description = "";
    }
}
