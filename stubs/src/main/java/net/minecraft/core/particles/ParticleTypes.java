// Stand-in for Minecraft's ParticleTypes: only what PrideRix uses; plain bodies.
package net.minecraft.core.particles;

public final class ParticleTypes {
    /**
     * These are plain objects here, while Minecraft registers each one in
     * BuiltInRegistries.PARTICLE_TYPE, and its dust type sits in ParticleTypes rather than on
     * DustParticleOptions.
     */
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame");
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("small_flame");
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("smoke");
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");
    public static final SimpleParticleType HEART = new SimpleParticleType("heart");
    public static final SimpleParticleType NOTE = new SimpleParticleType("note");
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType("happy_villager");
    public static final SimpleParticleType CLOUD = new SimpleParticleType("cloud");
    public static final SimpleParticleType POOF = new SimpleParticleType("poof");
    public static final SimpleParticleType SNOWFLAKE = new SimpleParticleType("snowflake");
    public static final SimpleParticleType SPORE_BLOSSOM_AIR = new SimpleParticleType("spore_blossom_air");
    public static final SimpleParticleType CRIT = new SimpleParticleType("crit");
    public static final SimpleParticleType ENCHANT = new SimpleParticleType("enchant");
    public static final SimpleParticleType PORTAL = new SimpleParticleType("portal");
    public static final SimpleParticleType WITCH = new SimpleParticleType("witch");
    public static final SimpleParticleType GLOW = new SimpleParticleType("glow");
    public static final SimpleParticleType FALLING_WATER = new SimpleParticleType("falling_water");
    public static final SimpleParticleType DRIPPING_WATER = new SimpleParticleType("dripping_water");
    public static final SimpleParticleType FIREWORK = new SimpleParticleType("firework");
    public static final SimpleParticleType CHERRY_LEAVES = new SimpleParticleType("cherry_leaves");
    public static final SimpleParticleType ASH = new SimpleParticleType("ash");
    public static final SimpleParticleType WHITE_ASH = new SimpleParticleType("white_ash");
    public static final SimpleParticleType SOUL = new SimpleParticleType("soul");
    public static final SimpleParticleType SCULK_SOUL = new SimpleParticleType("sculk_soul");
    public static final SimpleParticleType LAVA = new SimpleParticleType("lava");
    public static final SimpleParticleType FALLING_SPORE_BLOSSOM = new SimpleParticleType("falling_spore_blossom");
    public static final SimpleParticleType WAX_ON = new SimpleParticleType("wax_on");
    public static final SimpleParticleType WAX_OFF = new SimpleParticleType("wax_off");
    public static final SimpleParticleType BUBBLE_POP = new SimpleParticleType("bubble_pop");
    public static final SimpleParticleType COMPOSTER = new SimpleParticleType("composter");
    public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType("totem_of_undying");
    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType("reverse_portal");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");

    private ParticleTypes() {}
}
