// Stand-in for Minecraft's DebugScreenEntry: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components.debug;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/** One entry of the F3 screen: adds its lines to the displayer. Level and chunks may be null. */
public interface DebugScreenEntry {
    void display(DebugScreenDisplayer displayer, Level level, LevelChunk clientChunk, LevelChunk serverChunk);
}
