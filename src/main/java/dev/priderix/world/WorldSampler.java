/*
 * Serves addons' read-only map queries by sampling block heights, colours and state ids from the
 * client's loaded level. Every query goes through level(), which yields the level only while a
 * player exists, so any missing piece turns into the documented "unknown" answers instead of an
 * exception. Both sample methods first validate and reset the caller's buffers, then fill only the
 * columns whose chunk is loaded and that hold a solid block. Sampling calls go through sampling(),
 * which rejects any thread other than the client thread.
 */
package dev.priderix.world;

import dev.priderix.api.WorldMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

import java.util.Arrays;

/**
 * Die {@link WorldMap} der Addons über die geladene Welt ({@code Minecraft.level}).
 *
 * <p>Die Puffer der {@code sample…}-Methoden sind zeilenweise: Index {@code dz * width + dx} für den
 * Block {@code (minX + dx, minZ + dz)}. {@code colors} bekommt ARGB (0 = nichts bekannt),
 * {@code blockYs} die Höhe des gefundenen Blocks ({@code minY() - 1} = keiner), {@code stateIds} die
 * Zustands-Id (0 = Luft/unbekannt); {@code blockYs} und {@code stateIds} dürfen {@code null} sein.
 * Zurück kommt die Zahl der Spalten aus geladenen Chunks. Gesampelt wird nur im Haupt-Thread.</p>
 */
public final class WorldSampler implements WorldMap {

    public static final WorldSampler INSTANCE = new WorldSampler();

    /** Größte Fläche eines Aufrufs (512 × 512 Blöcke). */
    public static final int MAX_AREA = 512 * 512;

    /**
     * Shared all-zero view handed out whenever there is no player, so view() never returns null.
     */
    private static final View NO_VIEW = new View(0, 0, 0, 0f);

    private WorldSampler() {
    }

    /**
     * A level without a player counts as absent, so available() is false, for example, while the
     * world is still joining.
     */
    private static ClientLevel level() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.player != null ? mc.level : null;
    }

    @Override
    public boolean available() {
        return level() != null;
    }

    /** Volle Id wie bei den Wegpunkten, z. B. {@code minecraft:overworld}; leer ohne Welt. */
    @Override
    public String dimension() {
        ClientLevel level = level();
        return level != null ? level.dimension().identifier().toString() : "";
    }

    /** Position und Blickrichtung des Spielers; ohne Welt alles 0. */
    @Override
    public View view() {
        Minecraft mc = Minecraft.getInstance();
        Entity player = level() != null ? mc.player : null;
        return player != null ? new View(player.getX(), player.getY(), player.getZ(), player.getYRot()) : NO_VIEW;
    }

    @Override
    public boolean hasCeiling() {
        ClientLevel level = level();
        return level != null && level.hasCeiling();
    }

    @Override
    public int minY() {
        ClientLevel level = level();
        return level != null ? level.getMinY() : 0;
    }

    @Override
    public int maxY() {
        ClientLevel level = level();
        return level != null ? level.getMaxY() : 0;
    }

    /** Höhe des obersten Blocks, der keine Luft ist; {@code minY() - 1} ohne einen. */
    @Override
    public int surfaceY(int blockX, int blockZ) {
        ClientLevel level = sampling();
        // Chunk coordinates come from an arithmetic shift, so negative blocks floor correctly: x =
        // -1 gives chunk -1, and x = 35 gives chunk 2.
        return level != null && level.hasChunk(blockX >> 4, blockZ >> 4) ? level.getTopBlockY(blockX, blockZ) : minY() - 1;
    }

    /** Höhlenansicht nur im Einzelspieler oder im Kreativ-/Zuschauermodus. */
    @Override
    public boolean undergroundAllowed() {
        Minecraft mc = Minecraft.getInstance();
        if (level() == null) {
            return false;
        }
        // mode stays null without a game-mode controller, and then only single-player can allow
        // the cave view.
        GameType mode = mc.gameMode != null ? mc.gameMode.getPlayerMode() : null;
        return mc.hasSingleplayerServer() || mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
    }

    @Override
    public int sampleSurface(int minX, int minZ, int width, int height, Colors mode,
                             int[] colors, int[] blockYs, int[] stateIds) {
        // Integer.MAX_VALUE never lowers the start height, so Math.min in sample always begins at
        // the level's top block.
        return sample(minX, minZ, width, height, Integer.MAX_VALUE, mode, colors, blockYs, stateIds);
    }

    /**
     * Wie {@link #sampleSurface}, aber je Spalte der erste Block, der keine Luft ist, auf oder
     * unter {@code surfaceY} (z. B. der Boden der Höhle, in der der Spieler steht). Ohne
     * {@link #undergroundAllowed()} bleibt alles unbekannt und die Antwort ist 0.
     */
    @Override
    public int sampleBelow(int minX, int minZ, int width, int height, int surfaceY,
                           Colors mode, int[] colors, int[] blockYs, int[] stateIds) {
        // The buffers are still checked and reset, so a refused caller gets the same "unknown"
        // contents as an unloaded area.
        if (!undergroundAllowed()) {
            check(width, height, colors, blockYs, stateIds);
            clear(width * height, colors, blockYs, stateIds, minY() - 1);
            return 0;
        }
        return sample(minX, minZ, width, height, surfaceY, mode, colors, blockYs, stateIds);
    }

    private int sample(int minX, int minZ, int width, int height, int fromY, Colors mode,
                       int[] colors, int[] blockYs, int[] stateIds) {
        check(width, height, colors, blockYs, stateIds);
        ClientLevel level = sampling();
        // Without a level minY() would be 0, so -1 is the same "no block" value sampleBelow uses
        // in that case.
        int none = level != null ? level.getMinY() - 1 : -1;
        clear(width * height, colors, blockYs, stateIds, none);
        if (level == null) {
            return 0;
        }
        boolean map = mode == Colors.MAP;
        int count = 0;
        for (int dz = 0; dz < height; dz++) {
            for (int dx = 0; dx < width; dx++) {
                int x = minX + dx, z = minZ + dz;
                // Unloaded columns stay cleared and are not counted.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                // Counted before the air scan, so a loaded column with no block at all still adds
                // to the result.
                count++;
                // Starting at the lower of top block and fromY lets sampleBelow skip everything
                // above the given height, for example a cave ceiling.
                int y = Math.min(level.getTopBlockY(x, z), fromY);
                // Below a given height: down through the air to the first block.
                while (y >= level.getMinY() && level.getBlockStateId(x, y, z) == 0) {
                    y--;
                }
                // The scan ran past the bottom, so the column keeps its cleared values.
                if (y < level.getMinY()) {
                    continue;
                }
                // Row-major index: with width 4, the block at dx = 1, dz = 2 lands at 9.
                int i = dz * width + dx;
                // Forcing the alpha byte to 0xFF keeps every found block's colour non-zero, so it
                // can never look like "nothing known".
                colors[i] = 0xFF000000 | (map ? level.getMapColor(x, y, z) : level.getTextureColor(x, y, z));
                if (blockYs != null) {
                    blockYs[i] = y;
                }
                if (stateIds != null) {
                    stateIds[i] = level.getBlockStateId(x, y, z);
                }
            }
        }
        return count;
    }

    /** Die Welt zum Sampeln; wirft außerhalb des Haupt-Threads. */
    private static ClientLevel sampling() {
        Minecraft mc = Minecraft.getInstance();
        // Without a Minecraft instance there is no thread to compare, so the call falls through to
        // level(), which needs that instance.
        if (mc != null && !mc.isSameThread()) {
            throw new IllegalStateException("worldMap() nur im Haupt-Thread abfragen");
        }
        return level();
    }

    private static void check(int width, int height, int[] colors, int[] blockYs, int[] stateIds) {
        // The area is multiplied as long so it cannot overflow; 65536 × 65536 would wrap to 0 as
        // an int and slip through.
        if (width <= 0 || height <= 0 || (long) width * height > MAX_AREA) {
            throw new IllegalArgumentException("Fläche " + width + " × " + height + " außerhalb 1 … " + MAX_AREA + " Blöcke");
        }
        // Safe as an int here, because the area is already capped at MAX_AREA.
        int n = width * height;
        if (colors == null || colors.length < n || blockYs != null && blockYs.length < n
                || stateIds != null && stateIds.length < n) {
            throw new IllegalArgumentException("Puffer zu klein für " + n + " Blöcke");
        }
    }

    /**
     * Resets only the first n entries, so buffers longer than the area keep their tail unchanged.
     */
    private static void clear(int n, int[] colors, int[] blockYs, int[] stateIds, int noY) {
        Arrays.fill(colors, 0, n, 0);
        if (blockYs != null) {
            Arrays.fill(blockYs, 0, n, noY);
        }
        if (stateIds != null) {
            Arrays.fill(stateIds, 0, n, 0);
        }
    }
}
