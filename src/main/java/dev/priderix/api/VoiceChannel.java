package dev.priderix.api;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Der Sprachkanal.
 */
public interface VoiceChannel {
    /** Verbindungsstatus. */
    Status status();

    /** Status als Text. */
    String statusText();

    /** Schaltet den Sprachkanal ein oder aus. */
    void setActive(boolean active);

    /**
     * Reads back the on/off choice; status() gives the connection state.
     */
    boolean isActive();

    /** Beschränkt den Sprachkanal auf Freunde. */
    void setFriendsOnly(boolean friendsOnly);

    /** Reichweite des Sprachkanals. */
    int range();

    /** Größte Länge eines Frames für {@link #send}. */
    int maxFrameSize();

    /** Sendet einen Frame. */
    boolean send(byte[] frame, int length, boolean reliable);

    /** Registriert einen Empfänger für ankommende Frames. */
    Registration onFrame(FrameListener listener);

    @FunctionalInterface
    interface FrameListener {
        /**
         * Mirrors send(frame, length, reliable): length says how many bytes of frame are used,
         * reliable carries the corresponding flag.
         */
        void onFrame(UUID sender, int length, boolean reliable, byte[] frame);
    }

    /** Verbundene Teilnehmer. */
    Set<UUID> peers();

    /** Setzt den eigenen Zustand: stumm und/oder taub. */
    void setState(boolean muted, boolean deafened);

    /** {@code true}, wenn der Teilnehmer stumm ist. */
    boolean peerMuted(UUID peer);

    /** {@code true}, wenn der Teilnehmer taub ist. */
    boolean peerDeafened(UUID peer);

    /** Tritt einer Gruppe mit Passwort bei. */
    void setGroup(String group, String password);

    /** Die aktuelle Gruppe. */
    String group();

    /** Mitglieder der aktuellen Gruppe. */
    Set<UUID> groupMembers();

    /** {@code true}, wenn Gruppen verfügbar sind. */
    boolean groupsAvailable();

    /** Grund, warum Gruppen nicht verfügbar sind. */
    String groupProblem();

    /** {@code true}, wenn {@code peer} ein Gast ist. */
    boolean isGuest(UUID peer);

    /** {@code true}, wenn {@code peer} über den Browser verbunden ist. */
    boolean inBrowser(UUID peer);

    /** {@code true}, wenn Gäste verfügbar sind. */
    boolean guestsAvailable();

    /** Entfernt einen Gast. */
    void removeGuest(UUID id);

    /** Erstellt einen Link für den Browser; Ergebnis über {@code onLink}, Fehler über {@code onError}. */
    void createBrowserLink(Consumer<String> onLink, Consumer<String> onError);

    /**
     * Connection states reported by status(); statusText gives them as text.
     */
    enum Status {OFF, UNAVAILABLE, CONNECTING, CONNECTED}
}
