// Stand-in for Minecraft's ReportEnvironment: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer.chat.report;

/** Where a player report would be made: which client version and which server. */
public record ReportEnvironment(String clientVersion, String server) {
    public static ReportEnvironment local() {
        return new ReportEnvironment(net.minecraft.SharedConstants.VERSION_NAME, null);
    }
}
