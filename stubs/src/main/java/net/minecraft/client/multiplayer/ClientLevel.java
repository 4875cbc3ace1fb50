// Stand-in for Minecraft's ClientLevel: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The world as the client sees it. */
public class ClientLevel extends Level {
    /** The reason given when the player leaves a world. */
    public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");

    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public ClientLevel() {
        this(Level.OVERWORLD);
    }

    @Override
    public void addFreshEntity(Entity entity) {
        super.addFreshEntity(entity);
        if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    @Override
    public void removeEntity(Entity entity) {
        super.removeEntity(entity);
        entities.remove(entity);
    }

    public List<Entity> entitiesForRendering() {
        return List.copyOf(entities);
    }

    /** The players in this world, the local one included. */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof AbstractClientPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    /** One client tick: the clock advances. */
    public void tick() {
        // Only the clock moves here; the real tick(BooleanSupplier) does more.
        clockTime++;
    }
}
