package dev.priderix.api;

/** Ein Inventar-Stack (oder leer). */
public record ItemInfo(String id, String name, int count, int damage, int maxDamage) {

    /** Der leere Slot. */
    public static final ItemInfo EMPTY = new ItemInfo("", "", 0, 0, 0);

    public boolean isEmpty() {
        // Either a non-positive count or an empty id makes the stack empty.
        return count <= 0 || id.isEmpty();
    }

    public boolean hasDurability() {
        return maxDamage > 0;
    }

    /** Verbleibende Haltbarkeit in Punkten (0 falls nicht haltbar). */
    public int durability() {
        // Clamped at 0, so damage above maxDamage never gives a negative value.
        return maxDamage > 0 ? Math.max(0, maxDamage - damage) : 0;
    }

    /** Verbleibende Haltbarkeit als Anteil (1 falls nicht haltbar). */
    public float durabilityFraction() {
        return maxDamage > 0 ? (float) durability() / maxDamage : 1f;
    }
}
