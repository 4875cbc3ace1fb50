// Stand-in for Minecraft's Level: only what PrideRix uses; plain bodies.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;

public abstract class Level implements AutoCloseable {
    public static final Identifier DIMENSION_REGISTRY = Identifier.withDefaultNamespace("dimension");
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("the_end"));
    private static final Holder<Biome> PLAINS = Holder.of(
            ResourceKey.create(Identifier.withDefaultNamespace("worldgen/biome"), Identifier.withDefaultNamespace("plains")), new Biome());

    private final ResourceKey<Level> dimension;
    private final TickRateManager tickRateManager = new TickRateManager();
    private final Map<Integer, Entity> entities = new HashMap<>();
    protected long clockTime;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension) { this.dimension = dimension; }

    protected Level() { this(OVERWORLD); }

    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * Always plains, whatever the position; the game returns the biome stored at that position.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return PLAINS; }
    public long getDefaultClockTime() { return clockTime; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    public TickRateManager tickRateManager() { return tickRateManager; }

    public void addFreshEntity(Entity entity) { entities.put(entity.getId(), entity); }
    public void removeEntity(Entity entity) { entities.remove(entity.getId()); }
    public Entity getEntity(int id) { return entities.get(id); }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) players.add(p);
        return players;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    /** Spawns a client-side particle; this stand-in has no particle engine, so it is dropped. */
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {}

    // Blocks, for map sampling (WorldSampler): a state id per position (0 = air) with its map and
    // texture colour (RGB); a chunk counts as loaded once a block was set in it.
    private final Map<Long, int[]> blocks = new HashMap<>();
    private final Map<Long, Integer> tops = new HashMap<>();
    private final java.util.Set<Long> chunks = new java.util.HashSet<>();

    /**
     * The range from -64 to 319 is fixed for every dimension here; the game takes the height range
     * from the dimension type, so the Nether and the End differ.
     */
    public int getMinY() { return -64; }
    public int getMaxY() { return 319; }
    public boolean hasCeiling() { return NETHER.equals(dimension); }
    public boolean hasChunk(int chunkX, int chunkZ) { return chunks.contains(column(chunkX, chunkZ)); }

    public int getBlockStateId(int x, int y, int z) { return block(x, y, z)[0]; }
    public int getMapColor(int x, int y, int z) { return block(x, y, z)[1]; }
    public int getTextureColor(int x, int y, int z) { return block(x, y, z)[2]; }

    /** Y of the highest block that is not air in this column, getMinY() - 1 if there is none. */
    public int getTopBlockY(int x, int z) { return tops.getOrDefault(column(x, z), getMinY() - 1); }

    /** Sets a block (stateId 0 = air). */
    public void setBlock(int x, int y, int z, int stateId, int mapColor, int textureColor) {
        if (y < getMinY() || y > getMaxY()) return;
        chunks.add(column(x >> 4, z >> 4));
        if (stateId == 0) blocks.remove(pos(x, y, z));
        else blocks.put(pos(x, y, z), new int[] {stateId, mapColor & 0xFFFFFF, textureColor & 0xFFFFFF});
        int top = getTopBlockY(x, z);
        if (stateId != 0 && y > top) tops.put(column(x, z), y);
        else if (stateId == 0 && y == top) {
            while (top >= getMinY() && getBlockStateId(x, top, z) == 0) top--;
            if (top < getMinY()) tops.remove(column(x, z)); else tops.put(column(x, z), top);
        }
    }

    private static final int[] AIR = {0, 0, 0};
    private int[] block(int x, int y, int z) { return blocks.getOrDefault(pos(x, y, z), AIR); }
    private static long column(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
    private static long pos(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }

    @Override public void close() {}
}
