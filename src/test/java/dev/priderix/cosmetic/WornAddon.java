/*
 * Registers a command that reads its first argument as a player UUID. It replies with the
 * head-slot cosmetic that player wears, or "nichts" when Cosmetics has none for that slot.
 */
package dev.priderix.cosmetic;

import java.util.UUID;

import dev.priderix.api.Cosmetics;
import dev.priderix.api.HeldixAddon;
import dev.priderix.api.HeldixApi;

/** The addon {@link AddonCosmeticsTest} installs: {@code .traegt <uuid>} answers what that player wears on the head. */
public final class WornAddon implements HeldixAddon {
    @Override
    public void onEnable(HeldixApi api) {
        api.registerCommand("traegt", "Was ein Spieler auf dem Kopf trägt", ".traegt <uuid>", command -> command.reply(
                "trägt " + api.cosmetics().worn(UUID.fromString(command.arg(0)), Cosmetics.Slot.HEAD).orElse("nichts")));
    }
}
