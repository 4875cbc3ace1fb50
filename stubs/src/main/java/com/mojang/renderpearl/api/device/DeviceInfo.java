// Stand-in for Minecraft's DeviceInfo (RenderPearl GPU API): only what PrideRix uses; plain bodies.
package com.mojang.renderpearl.api.device;

/** What the graphics device says about itself. */
public class DeviceInfo {
    private final String name;
    private final String vendor;
    private final String backendName;
    private final boolean zeroToOne;

    public DeviceInfo(String name, String vendor, String backendName, boolean zeroToOne) {
        this.name = name;
        this.vendor = vendor;
        this.backendName = backendName;
        this.zeroToOne = zeroToOne;
    }

    public String name() {
        return name;
    }

    public String backendName() {
        return backendName;
    }

    /** Whether clip-space depth runs from 0 to 1 (otherwise -1 to 1). */
    public boolean isZZeroToOne() {
        return zeroToOne;
    }
}
