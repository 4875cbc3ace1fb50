// Stand-in for Minecraft's RealmsAvailability: only what PrideRix uses; plain bodies.
package com.mojang.realmsclient;

import java.util.concurrent.CompletableFuture;

/** Whether Realms can be used. Cached in {@code future}, which an account switch clears. */
public final class RealmsAvailability {
    private static CompletableFuture<Result> future;

    private RealmsAvailability() {
    }

    public enum Type {
        SUCCESS,
        UNAVAILABLE
    }

    public record Result(Type type) {
    }
}
