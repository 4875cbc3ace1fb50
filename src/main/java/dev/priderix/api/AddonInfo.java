/*
 * Record carrying an addon's identity, version, description and author names.
 */
package dev.priderix.api;

import java.util.List;

public record AddonInfo(String id, String name, String version, String description, List<String> authors) {}
