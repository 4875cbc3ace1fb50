package dev.priderix.cosmetic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.priderix.PrideRix;
import dev.priderix.config.HeldixConfig;
import dev.priderix.social.Social;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

public final class Cosmetics {

    /** Am Körper getragene Slots; das Cape gehört nicht dazu. */
    public static final List<String> WORN_SLOTS = List.of("head", "back", "aura", "companion");

    /** WORN_SLOTS plus das Cape. */
    public static final List<String> SLOTS = List.of("head", "back", "aura", "companion", "cape");

    /** Deutscher Anzeigename eines Slots. */
    public static String slotName(String slot) {
        return switch (slot) {
            case "head" -> "Hüte & Kopf";
            case "back" -> "Flügel & Rücken";
            case "aura" -> "Aura";
            case "companion" -> "Begleiter";
            case "cape" -> "Capes";
            default -> slot;
        };
    }

    /**
     * Replaced as a whole by an immutable copy and never changed in place. Because the field is
     * volatile, a reader on any thread sees either the old map or the new one, never one that is
     * half built.
     */
    private static volatile Map<String, String> mine = Map.of();

    /** Team-Mitgliedschaft, kommt vom Service und wird nicht gespeichert. */
    private static volatile boolean team;

    /** Vom Service freigeschaltete Cosmetic-Ids. */
    private static volatile Set<String> unlocked = Set.of();

    public record Change(String slot, String oldId, String newId) {}

    /** Pro getragenem Slot eine Cosmetic-Id. */
    public static final class Dress {
        public String head;
        public String back;
        public String aura;
        public String companion;

        public String get(String slot) {
            return switch (slot) {
                case "head" -> head;
                case "back" -> back;
                case "aura" -> aura;
                case "companion" -> companion;
                // Unknown slots, including "cape", give null.
                default -> null;
            };
        }

        public void set(String slot, String id) {
            switch (slot) {
                case "head" -> head = id;
                case "back" -> back = id;
                case "aura" -> aura = id;
                case "companion" -> companion = id;
                default -> {
                }
            }
        }

        /** Übernimmt für alle Slots, was gerade an der eigenen Figur hängt (inklusive Vorschau). */
        public Dress copyOwn() {
            // Goes through own(), so active previews are copied and expired ones are dropped along
            // the way.
            for (var slot : WORN_SLOTS) set(slot, own(slot));
            return this;
        }
    }

    /** Eine Vorschau: {@code until} ist die nanoTime-Endzeit, {@code alive}
     *  beendet sie vorzeitig. */
    private static final class Preview {
        final String slot;
        final String id;
        final long until;
        final BooleanSupplier alive;
        /**
         * Volatile so that a cancel() from another thread is seen in active().
         */
        volatile boolean cancelled;

        Preview(String slot, String id, long until, BooleanSupplier alive) {
            this.slot = slot;
            this.id = id;
            this.until = until;
            this.alive = alive;
        }

        boolean active(long now) {
            // alive is asked on every check, including each own() call.
            return !cancelled && now < until && alive.getAsBoolean();
        }
    }

    /** Eine ausgelöste Effekt-Animation, die eine feste Zeit ab {@code start} läuft. */
    public record Effect(String kind, long start) {
        /** Wie lange ein Effekt läuft (Sekunden). */
        public static final double SECONDS = 1.6;

        /** 0 am Anfang bis 1 am Ende. */
        public double progress(long now) {
            // Example: 0.8 s after start gives 0.8 / 1.6 = 0.5. The value can exceed 1, and
            // effect() discards such effects.
            return (now - start) / 1_000_000_000.0 / SECONDS;
        }
    }

    private static final List<Preview> PREVIEWS = new CopyOnWriteArrayList<>();

    private static final Map<String, Effect> EFFECTS_BY_SLOT = new ConcurrentHashMap<>();

    public interface PreviewHandle {
        void cancel();

        boolean isActive();
    }

    private static final List<Consumer<Change>> LISTENERS = new CopyOnWriteArrayList<>();

    private Cosmetics() {
    }

    public static final String UNLOCK_HINT = "Belohnung für Einladungen";
    public static final String UNLOCK_MESSAGE = "Dieses Cosmetic schaltest du frei, indem du Freunde zu PrideRix einlädst.";

    /** Lädt die zuletzt gespeicherte Auswahl aus der Config. */
    public static void init() {
        Map<String, String> cached = HeldixConfig.get().cosmetics;
        Map<String, String> copy = new LinkedHashMap<>();
        if (cached != null) {
            for (String slot : WORN_SLOTS) {
                String id = cached.get(slot);
                // Die Config-Datei kann von Hand bearbeitet sein, daher dieselbe Prüfung.
                if (id != null && CosmeticFormat.ID_RE.matcher(id).matches()) copy.put(slot, id);
            }
        }
        mine = Map.copyOf(copy);
        CosmeticCatalog.init();
        RigMotion.init();
    }

    public static String mine(String slot) {
        return mine.get(slot);
    }

    public static Map<String, String> mine() {
        return mine;
    }

    public static boolean team() {
        return team;
    }

    /** Ist dieses Cosmetic für dich freigeschaltet? */
    public static boolean unlocked(String id) {
        return id != null && unlocked.contains(id);
    }

    public static java.util.Set<String> unlocked() {
        return unlocked;
    }

    /** Schaltet ein Cosmetic lokal frei und sagt, ob es neu war. */
    public static synchronized boolean unlock(String id) {
        if (id == null || !CosmeticFormat.ID_RE.matcher(id).matches() || unlocked.contains(id)) {
            return false;
        }
        // Builds a new set and swaps the reference, so readers never see a set being modified.
        var next = new java.util.LinkedHashSet<>(unlocked);
        next.add(id);
        unlocked = java.util.Set.copyOf(next);
        return true;
    }

    /** Warum dieses Cosmetic für dich gesperrt ist, {@code null}, wenn du es nutzen darfst. */
    public static String lockReason(CosmeticCatalog.Item item) {
        if (item == null) return null;
        if (item.teamOnly() && !team) return "Nur für das PrideRix-Team";
        if (item.unlockOnly() && !unlocked(item.id())) return UNLOCK_HINT;
        return null;
    }

    /**
     * Was an deiner Figur gerade hängt: eine aktive Vorschau für den Slot, sonst
     * deine Auswahl. Abgelaufene Vorschauen werden dabei entfernt.
     */
    public static String own(String slot) {
        if (!PREVIEWS.isEmpty()) {
            long now = System.nanoTime();
            // Walks from the end so the newest preview for a slot wins. Removing entry i leaves
            // indices below i valid for the rest of the loop.
            for (int i = PREVIEWS.size() - 1; i >= 0; i--) {
                Preview preview = PREVIEWS.get(i);
                if (!preview.active(now)) {
                    // Removes by object, not by index, so the entry goes even if the list shifted
                    // in the meantime.
                    PREVIEWS.remove(preview);
                } else if (preview.slot.equals(slot)) {
                    return preview.id;
                }
            }
        }
        return mine.get(slot);
    }

    /** Das gerade vorgeführte Cape oder {@code null}, wenn keines vorgeführt wird. */
    public static String capePreview() {
        return PREVIEWS.isEmpty() ? null : ownPreviewOnly("cape");
    }

    /**
     * Unlike own(), this leaves expired entries in place and has no fallback, because the cape has
     * no entry in mine.
     */
    private static String ownPreviewOnly(String slot) {
        long now = System.nanoTime();
        for (int i = PREVIEWS.size() - 1; i >= 0; i--) {
            Preview preview = PREVIEWS.get(i);
            if (preview.active(now) && preview.slot.equals(slot)) return preview.id;
        }
        return null;
    }

    /** Übernimmt das Profil aus einer Service-Antwort; jede Id wird geprüft. */
    public static void applyMine(JsonObject json) {
        if (json == null) return;
        Map<String, String> next = new LinkedHashMap<>();
        for (String slot : WORN_SLOTS) {
            JsonElement element = json.get(slot);
            // A slot that is missing or not a primitive is left out of next, so the response
            // replaces the whole selection and clears that slot.
            if (element == null || !element.isJsonPrimitive()) continue;
            String id = element.getAsString();
            if (!id.isEmpty() && CosmeticFormat.ID_RE.matcher(id).matches()) next.put(slot, id);
        }
        // Team-Flag und Freischaltungen nur übernehmen, wenn die Antwort sie enthält.
        if (json.has("team") && json.get("team").isJsonPrimitive()) {
            team = json.get("team").getAsBoolean();
        }
        if (json.has("unlocked") && json.get("unlocked").isJsonArray()) {
            var ids = new java.util.LinkedHashSet<String>();
            for (var element : json.getAsJsonArray("unlocked")) {
                if (!element.isJsonPrimitive()) continue;
                String id = element.getAsString();
                // Derselbe Türsteher wie für die Cosmetics selbst.
                if (CosmeticFormat.ID_RE.matcher(id).matches()) ids.add(id);
                // Keeps at most 256 ids, no matter how long the array is.
                if (ids.size() >= 256) break;
            }
            unlocked = java.util.Set.copyOf(ids);
        }
        // Called last, so listeners already see the team flag and unlocks from the same response.
        setMine(next);
    }

    private static void setMine(Map<String, String> next) {
        // Publishes the new map first; the changes are then computed against the snapshot in
        // before.
        Map<String, String> before = mine;
        mine = Map.copyOf(next);
        // Speichern und Listener laufen auf dem Client-Thread.
        List<Change> changes = new ArrayList<>();
        for (var slot : WORN_SLOTS) {
            if (!Objects.equals(before.get(slot), next.get(slot))) {
                changes.add(new Change(slot, before.get(slot), next.get(slot)));
            }
        }
        // With no change there is no save and no listener call.
        if (changes.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Runnable apply = () -> {
            // Reads mine when it runs, not next. A deferred run therefore stores the newest
            // selection, even if another setMine ran in between.
            HeldixConfig.get().cosmetics = new LinkedHashMap<>(mine);
            HeldixConfig.save();
            for (Change change : changes) fire(change);
        };
        // Without a client instance, or when already on the client thread, this runs inline.
        if (mc != null && !mc.isSameThread()) mc.execute(apply);
        else apply.run();
    }

    /** Vergisst Auswahl, Team-Flag und Freischaltungen. */
    public static void forgetMine() {
        team = false;
        unlocked = java.util.Set.of();
        setMine(Map.of());
    }

    /** Meldet einen Cape-Wechsel an die Listener. */
    public static void capeChanged(String oldId, String newId) {
        if (Objects.equals(oldId, newId)) return;
        fire(new Change("cape", oldId, newId));
    }

    private static void fire(Change change) {
        for (Consumer<Change> listener : LISTENERS) {
            // A listener that throws only gets logged; the listeners after it still run. Checked
            // exceptions cannot occur in a Consumer.
            try {
                listener.accept(change);
            } catch (RuntimeException e) {
                PrideRix.LOGGER.warn("Cosmetics: Fehler in einem Listener", e);
            }
        }
    }

    public static Runnable addListener(Consumer<Change> listener) {
        LISTENERS.add(listener);
        // Calling the returned Runnable unsubscribes this listener.
        return () -> LISTENERS.remove(listener);
    }

    /** Wählt über den Dienst ein Cosmetic für den Slot ({@code null} = leeren). */
    public static CompletableFuture<Void> choose(String slot, String id) {
        // Every rejection below returns an already failed future without calling the service.
        CompletableFuture<Void> result = new CompletableFuture<>();
        String problem = serviceProblem();
        if (problem != null) {
            result.completeExceptionally(new Social.ServiceException(problem));
            return result;
        }
        if (!WORN_SLOTS.contains(slot)) {
            result.completeExceptionally(new Social.ServiceException("Unbekannter Slot „" + slot + "“"));
            return result;
        }
        // The lookup also uses the slot, so an id belonging to another slot counts as unknown.
        CosmeticCatalog.Item item = id == null ? null : CosmeticCatalog.item(id, slot);
        if (id != null && item == null) {
            result.completeExceptionally(new Social.ServiceException("Dieses Cosmetic gibt es nicht."));
            return result;
        }
        if (item != null && item.teamOnly() && !team) {
            result.completeExceptionally(new Social.ServiceException("Dieses Cosmetic gibt es nur für das PrideRix-Team."));
            return result;
        }
        if (item != null && item.unlockOnly() && !unlocked(item.id())) {
            result.completeExceptionally(new Social.ServiceException(UNLOCK_MESSAGE));
            return result;
        }
        Social.putCosmetic(slot, id).whenComplete((json, error) -> {
            if (error != null) {
                // Unwraps CompletionException so callers get the original cause.
                Throwable cause = error instanceof java.util.concurrent.CompletionException
                        && error.getCause() != null ? error.getCause() : error;
                result.completeExceptionally(cause);
                return;
            }
            applyMine(json);
            result.complete(null);
        });
        return result;
    }

    // ───── Dienst-Zustand ─────

    /** Warum Cosmetics gerade nicht gehen, {@code null}, wenn sie gehen. */
    public static String serviceProblem() {
        return problemFor(Social.state());
    }

    /** Reiner Teil von {@link #serviceProblem()}, abhängig nur vom Zustand. */
    public static String problemFor(Social.State state) {
        return switch (state) {
            case ONLINE -> null;
            case OFFLINE_ACCOUNT -> "Cosmetics gibt es nur mit einem Microsoft-Konto. "
                    + "Mit einem Offline-Konto kann dich der Heldix-Dienst nicht anmelden.";
            case DISABLED -> "Der Heldix-Dienst ist in dieser Installation nicht eingerichtet "
                    + "– ohne ihn gibt es keine Cosmetics.";
            case OFF -> "Der Heldix-Dienst ist ausgeschaltet. Schalte ihn unter Freunde → "
                    + "Privatsphäre ein, um Cosmetics zu wählen.";
            case CONNECTING -> "Verbinde gerade mit dem Heldix-Dienst – versuch es gleich noch einmal.";
            case ERROR -> "Keine Verbindung zum Heldix-Dienst – versuch es gleich noch einmal.";
        };
    }

    // ───── Vorschau ─────

    /**
     * Zeigt ein Cosmetic für {@code seconds} Sekunden (höchstens eine Stunde) an
     * deiner Figur, ohne Auswahl, ohne Speichern, ohne Dienst. {@code alive}
     * beendet die Vorschau vorzeitig.
     */
    public static PreviewHandle preview(String slot, String id, double seconds, BooleanSupplier alive) {
        // Clamped to 0–3600 s. Example: 2.5 s gives now + 2_500_000_000 ns.
        long until = System.nanoTime() + (long) (Math.clamp(seconds, 0.0, 3600.0) * 1_000_000_000.0);
        Preview preview = new Preview(slot, id, until, alive);
        PREVIEWS.add(preview);
        return new PreviewHandle() {
            @Override
            public void cancel() {
                preview.cancelled = true;
                PREVIEWS.remove(preview);
            }

            @Override
            public boolean isActive() {
                return preview.active(System.nanoTime());
            }
        };
    }

    /** Startet den Effekt {@code kind} auf diesem Slot und ersetzt einen laufenden. */
    public static void animate(String slot, String kind) {
        EFFECTS_BY_SLOT.put(slot, new Effect(kind, System.nanoTime()));
    }

    /** Eine laufende Effekt-Animation oder {@code null}. Räumt Fertige im Vorbeigehen weg. */
    public static Effect effect(String slot) {
        Effect effect = EFFECTS_BY_SLOT.get(slot);
        if (effect == null) return null;
        if (effect.progress(System.nanoTime()) >= 1.0) {
            // The two-argument remove only drops this exact effect, so an animate() that replaced
            // it in the meantime is kept.
            EFFECTS_BY_SLOT.remove(slot, effect);
            return null;
        }
        return effect;
    }

    /**
     * Aufgerufen, wenn sich der Katalog ändert: leert die Renderer-Zwischenspeicher
     * und meldet eine Profiländerung, wenn das gewählte Cape weder eine Datei noch
     * ein eingebautes ist.
     */
    static void catalogChanged() {
        CosmeticRenderer.catalogChanged();
        String cape = HeldixConfig.get().cape;
        // Each of these cases returns before profileChanged() is called; only other cape values
        // lead to a profile change.
        if (cape == null || cape.isEmpty() || cape.startsWith("datei:")
                || Capes.isBuiltin(cape)) {
            return;
        }
        Social.profileChanged();
    }

    /** Beendet alle Vorschauen und Effekte. */
    public static void clearLocal() {
        // Marks the previews as cancelled so that existing handles also report them as inactive.
        for (Preview preview : PREVIEWS) preview.cancelled = true;
        PREVIEWS.clear();
        EFFECTS_BY_SLOT.clear();
    }

    /** Zahl der gerade aktiven Vorschauen. */
    public static int previewCount() {
        long now = System.nanoTime();
        int active = 0;
        for (Preview preview : PREVIEWS) if (preview.active(now)) active++;
        return active;
    }
}
