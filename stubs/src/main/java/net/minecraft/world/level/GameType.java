// Stand-in for Minecraft's GameType: only what PrideRix uses; plain bodies.
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;

public enum GameType {
    SURVIVAL(0, "survival"), CREATIVE(1, "creative"), ADVENTURE(2, "adventure"), SPECTATOR(3, "spectator");

    private final int id;
    private final String name;

    GameType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() { return name; }
    public String getSerializedName() { return name; }
    public Component getShortDisplayName() { return Component.translatable("gameMode." + name); }

    public static GameType byName(String name) {
        for (GameType type : values()) if (type.name.equals(name)) return type;
        return SURVIVAL;
    }
}
