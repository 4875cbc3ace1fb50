package dev.priderix.api;

/**
 * Zugriff auf die Weltdaten für Karten.
 */
public interface WorldMap {
    /**
     * Color source for the colors buffer filled by the sample methods.
     */
    enum Colors {
        TEXTURE,
        MAP
    }

    /** {@code true}, wenn die Karte verfügbar ist. */
    boolean available();

    /** Dimensions-Id. */
    String dimension();

    /**
     * Position and yaw of the view, for centering and rotating the map.
     */
    View view();

    boolean hasCeiling();

    int minY();

    int maxY();

    /** Höhe der Oberfläche an der Block-Position. */
    int surfaceY(int blockX, int blockZ);

    boolean undergroundAllowed();

    /** Füllt die Puffer mit Daten der Oberfläche im Bereich. */
    int sampleSurface(int minX, int minZ, int width, int height, Colors mode,
                      int[] colors, int[] blockYs, int[] stateIds);

    /** Wie {@link #sampleSurface}, aber unterhalb von {@code surfaceY}. */
    int sampleBelow(int minX, int minZ, int width, int height, int surfaceY,
                    Colors mode, int[] colors, int[] blockYs, int[] stateIds);

    /** Position und Blickrichtung der Ansicht. */
    record View(double x, double y, double z, float yaw) {
    }
}
