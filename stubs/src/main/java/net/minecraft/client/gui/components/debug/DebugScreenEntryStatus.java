// Stand-in for Minecraft's DebugScreenEntryStatus: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components.debug;

/** When an F3 entry is shown. */
public enum DebugScreenEntryStatus {
    ALWAYS_ON,
    IN_OVERLAY,
    NEVER
}
