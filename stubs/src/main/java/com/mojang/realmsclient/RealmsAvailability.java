// Stand-in for Minecraft's RealmsAvailability: only what PrideRix uses; plain bodies.
package com.mojang.realmsclient;

import java.util.concurrent.CompletableFuture;

/** Whether Realms can be used. Cached in {@code future}, which an account switch clears. */
public final class RealmsAvailability {
    private static CompletableFuture<Result> future;

    private RealmsAvailability() {
    }

    /** The check, started on first use. The stand-in has no Realms service: always unavailable. */
    public static synchronized CompletableFuture<Result> get() {
        if (future == null) {
            future = CompletableFuture.completedFuture(new Result(Type.UNAVAILABLE));
        }
        return future;
    }

    public enum Type {
        SUCCESS,
        UNAVAILABLE
    }

    public record Result(Type type) {
    }
}
