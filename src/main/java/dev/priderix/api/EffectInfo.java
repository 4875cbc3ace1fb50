package dev.priderix.api;

/** Eine aktive Statuseffekt-Wirkung. */
public record EffectInfo(String id, String name, int amplifier, int durationTicks, boolean harmful) {

    /** Anzeige-Stufe (1-basiert): Amplifier 0 = Stufe "I". */
    public int level() {
        return amplifier + 1;
    }

    /** {@code true} bei Wirkung ohne Ablaufzeit. */
    public boolean isInfinite() {
        // Any negative tick count means no expiry, not only -1.
        return durationTicks < 0;
    }

    /** Restdauer in ganzen Sekunden, -1 bei Wirkung ohne Ablaufzeit. */
    public int durationSeconds() {
        // Divides by 20 and truncates: 39 ticks give 1 second.
        return durationTicks < 0 ? -1 : durationTicks / 20;
    }
}
