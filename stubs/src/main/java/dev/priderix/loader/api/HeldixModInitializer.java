// Stand-in for the Heldix Loader's HeldixModInitializer: entrypoint interface of a Heldix mod.
package dev.priderix.loader.api;

/** Implemented by a mod's entrypoint class (public no-arg constructor); the loader calls it once at start. */
public interface HeldixModInitializer {
    void onInitialize();
}
