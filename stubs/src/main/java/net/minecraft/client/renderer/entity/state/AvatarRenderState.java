// Stand-in for Minecraft's AvatarRenderState: only what PrideRix uses; plain bodies.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin;
    public boolean isSpectator;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showCape = true;
    public float capeFlap;
    public float capeLean;
    public float capeLean2;
}
