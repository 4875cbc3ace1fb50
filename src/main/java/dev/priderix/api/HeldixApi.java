package dev.priderix.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Die Heldix-Schnittstelle für Addons. Zur Laufzeit stellt der Client sie bereit.
 */
public interface HeldixApi {

    /** Aktuelle API-Version. */
    int API_VERSION = 9;

    /**
     * Describes the addon this API instance serves; config, dataDirectory and logger also belong
     * to that addon.
     */
    AddonInfo addon();
    /**
     * Client version, kept apart from loaderVersion and minecraftVersion; all three are plain
     * strings.
     */
    String clientVersion();

    /** Version des Loaders. */
    String loaderVersion();
    /**
     * Game version string, independent of the client version.
     */
    String minecraftVersion();
    HeldixLogger logger();
    /**
     * Some listener methods there return void, so those listeners cannot be removed through a
     * handle.
     */
    HeldixEvents events();

    /** Registriert ein neues Modul. Rückgabe: Handle zum Lesen/Steuern des Moduls. */
    ModuleHandle registerModule(ModuleSpec spec);

    /** Registriert ein Modul, das als HUD-Widget über ein {@link HudCanvas} gezeichnet wird. */
    ModuleHandle registerHudModule(ModuleSpec spec, HudRenderer renderer);

    /** Momentaufnahme des Spielers, oder leer. */
    Optional<PlayerInfo> player();

    /** Schreibt eine lokale Nachricht in den Chat. */
    void chat(String message);

    /** Konfiguration dieses Addons. */
    AddonConfig config();

    /**
     * Registriert eine eigene Taste.
     * @param defaultKey Standard-Tastencode.
     */
    KeyHandle registerKey(String id, String name, int defaultKey, Runnable action);

    /** Zeigt eine Benachrichtigung. */
    void notify(String title, String message);

    /** Wie {@link #notify(String, String)}, aber mit eigenem Bild. */
    void notify(String title, String message, Path imageFile);

    /** Datenordner dieses Addons. */
    Path dataDirectory();

    /** Momentaufnahmen zum Spiel/zur Verbindung (FPS, Ping, Welt, …). */
    GameInfo game();

    /** Ausführlicher Zustand des Spielers, oder leer. */
    Optional<PlayerState> playerState();

    /** Zeitplanung von Aufgaben. */
    Scheduler scheduler();

    /**
     * Registriert einen eigenen Chat-Befehl.
     *
     * @param name         Befehlsname ohne Präfix.
     * @param description  Beschreibung des Befehls.
     * @param usage        Usage-Text.
     * @param handler      verarbeitet die Aufrufe.
     */
    Registration registerCommand(String name, String description, String usage, CommandHandler handler);

    /**
     * Schickt eine Chat-Nachricht im Namen des Spielers. Liefert {@code false}, wenn die Nachricht nicht
     * gesendet wurde.
     */
    boolean sendChatMessage(String message);

    /** Eigene Darstellung von {@link DroppedItem}s. */
    DroppedItems droppedItems();

    /** Zugriff auf die Cosmetics. */
    Cosmetics cosmetics();

    /** Spieler in der Nähe. */
    List<NearbyPlayer> nearbyPlayers();

    /** Der Sprachkanal. */
    VoiceChannel voice();

    /** Markierungen an Spielern. */
    PlayerMarkers playerMarkers();

    /** Fügt dem Spieler-Menü einen eigenen Eintrag hinzu. */
    Registration addPlayerMenuEntry(PlayerMenuEntry entry);

    /** Name eines Spielers zu seiner UUID, oder leer. */
    Optional<String> playerName(UUID uuid);

    /** Zugriff auf die Weltkarte. */
    WorldMap worldMap();

    /** Erstellt ein beschreibbares Bild. */
    HudImage createImage(int width, int height);

    /** Die Wegpunkte. */
    List<WaypointInfo> waypoints();

    /**
     * Same operation as HudClick.copyToClipboard, but usable outside a click.
     */
    void copyToClipboard(String text);
}
