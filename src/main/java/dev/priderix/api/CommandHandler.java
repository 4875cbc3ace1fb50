/*
 * Functional callback, usable as a lambda, that receives a command call's context.
 */
package dev.priderix.api;

@FunctionalInterface
public interface CommandHandler {
    void run(CommandContext context);
}
