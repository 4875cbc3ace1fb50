// Stand-in for Minecraft's PlayerTabOverlay: only what PrideRix uses; plain bodies.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

/**
 * The tab list: header, one row per listed player, footer. The mod patches getNameForDisplay and
 * every read of this.footer in extractRenderState.
 */
public class PlayerTabOverlay {
    private final Minecraft minecraft;
    private Component header;
    private Component footer;
    private boolean visible;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /** The name shown for a player. */
    public Component getNameForDisplay(PlayerInfo info) {
        // In this stub the shown name is always the bare profile name, whereas Minecraft uses the
        // tab-list display name a server set, or else the name decorated by the player's team.
        return Component.literal(info.getProfile().name());
    }

    /**
     * The scoreboard and objective are ignored in this stub, which draws only names. Minecraft
     * also draws each player's head, ping icon and score for the objective.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, int width, Scoreboard scoreboard,
                                   Objective objective) {
        Font font = minecraft.font;
        List<PlayerInfo> players = minecraft.getConnection() == null ? List.of()
                : minecraft.getConnection().getListedOnlinePlayers();
        int rowWidth = 80;
        for (PlayerInfo info : players) {
            rowWidth = Math.max(rowWidth, font.width(getNameForDisplay(info)) + 13);
        }
        int left = width / 2 - rowWidth / 2;
        int y = 10;
        if (this.header != null) {
            for (var line : font.split(this.header, width - 50)) {
                graphics.text(font, line, width / 2 - font.width(line) / 2, y, 0xFFFFFFFF, true);
                y += font.lineHeight;
            }
            y++;
        }
        for (PlayerInfo info : players) {
            graphics.fill(left, y, left + rowWidth, y + 8, 0x20FFFFFF);
            graphics.text(font, getNameForDisplay(info), left + 9, y, 0xFFFFFFFF, true);
            y += 9;
        }
        Component shownFooter = this.footer;
        if (shownFooter != null) {
            y++;
            for (var line : font.split(shownFooter, width - 50)) {
                graphics.text(font, line, width / 2 - font.width(line) / 2, y, 0xFFFFFFFF, true);
                y += font.lineHeight;
            }
        }
    }
}
