package dev.priderix.api;

/**
 * Ein Wegpunkt.
 *
 * @param name        Name.
 * @param x           Position X.
 * @param y           Position Y.
 * @param z           Position Z.
 * @param dimension   Dimensions-Id.
 * @param color       Farbe (ARGB).
 * @param death       {@code true} bei einem Todespunkt.
 */
public record WaypointInfo(String name, int x, int y, int z, String dimension, int color, boolean death) {
}
