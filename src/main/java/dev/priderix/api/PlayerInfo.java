package dev.priderix.api;

/** Momentaufnahme des Spielers. */
public record PlayerInfo(String name, double x, double y, double z, float health, int food,
                         String dimension, String biome) {
}
