// Stand-in for Minecraft's FoodData: only what PrideRix uses; plain bodies.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int getFoodLevel() { return foodLevel; }
    public float getSaturationLevel() { return saturationLevel; }
}
