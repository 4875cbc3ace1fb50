package dev.priderix.api;

import java.util.List;

/** Kontext eines ausgeführten eigenen Befehls. */
public interface CommandContext {
    /** Der Befehlsname ohne Präfix. */
    String name();

    /** Die Argumente nach dem Befehl. */
    List<String> args();

    /** Argument an Position {@code index}. */
    String arg(int index);

    /** Alle Argumente als ein String. */
    String argsText();

    /** Rückmeldung an den Spieler im Chat. */
    void reply(String message);
}
