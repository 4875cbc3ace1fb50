// Stand-in for Minecraft's Player: only what PrideRix uses; plain bodies.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    private final Inventory inventory = new Inventory();
    protected FoodData foodData = new FoodData();
    public int experienceLevel;
    public float experienceProgress;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        if (gameProfile != null && gameProfile.id() != null) this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile != null ? gameProfile.name() : "Player"); }
    public Abilities getAbilities() { return abilities; }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    /**
     * Always false in this stub; the game reports true for a player in spectator mode.
     */
    public boolean isSpectator() { return false; }
}
