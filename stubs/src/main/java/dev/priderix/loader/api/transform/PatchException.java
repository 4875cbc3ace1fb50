// Stand-in for the Heldix Loader's PatchException: a patch could not be applied.
package dev.priderix.loader.api.transform;

/** Thrown by a transformer when a patch site is missing or unexpected. Unchecked. */
public class PatchException extends RuntimeException {
    public PatchException(String message) {
        super(message);
    }
}
