// Stand-in for Mojang authlib's AuthenticationException: only what PrideRix uses; plain bodies.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
}
