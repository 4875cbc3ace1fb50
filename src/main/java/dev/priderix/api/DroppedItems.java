package dev.priderix.api;

/** Eigene Renderer für am Boden liegende Items. */
public interface DroppedItems {
    /**
     * Cancelling the returned Registration removes this renderer again.
     */
    Registration addRenderer(DroppedItemRenderer renderer);
    boolean isSupported();
}
