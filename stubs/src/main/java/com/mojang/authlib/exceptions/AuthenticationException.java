// Stand-in for Mojang authlib's AuthenticationException: only what PrideRix uses; plain bodies.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
    public AuthenticationException() {
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
