// Stand-in for Minecraft's DefaultPlayerSkin: only what PrideRix uses; plain bodies.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** The built-in skins a player without a downloaded skin gets, picked by UUID. */
public final class DefaultPlayerSkin {
    private static final PlayerSkin STEVE = create("steve", PlayerModelType.WIDE);
    private static final PlayerSkin ALEX = create("alex", PlayerModelType.SLIM);

    private DefaultPlayerSkin() {
    }

    private static PlayerSkin create(String name, PlayerModelType model) {
        String folder = model == PlayerModelType.SLIM ? "slim" : "wide";
        Identifier id = Identifier.withDefaultNamespace("entity/player/" + folder + "/" + name);
        ClientAsset.ResourceTexture body = new ClientAsset.ResourceTexture(id, id.withPrefix("textures/").withSuffix(".png"));
        return new PlayerSkin(body, null, null, model, true);
    }

    public static PlayerSkin get(UUID id) {
        // Only Steve and Alex are picked here, by the lowest bit of the UUID hash; Minecraft
        // chooses among more default skins by that hash.
        return id != null && (id.hashCode() & 1) == 1 ? ALEX : STEVE;
    }
}
