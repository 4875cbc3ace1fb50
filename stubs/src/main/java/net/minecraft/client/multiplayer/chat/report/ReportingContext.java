// Stand-in for Minecraft's ReportingContext: only what PrideRix uses; plain bodies.
package net.minecraft.client.multiplayer.chat.report;

import com.mojang.authlib.minecraft.UserApiService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Player reporting for one account. The stand-in never has an unsent report draft. */
public class ReportingContext {
    private final ReportEnvironment environment;
    private final UserApiService userApiService;

    private ReportingContext(ReportEnvironment environment, UserApiService userApiService) {
        this.environment = environment;
        this.userApiService = userApiService;
    }

    public static ReportingContext create(ReportEnvironment environment, UserApiService userApiService) {
        return new ReportingContext(environment, userApiService);
    }

    public UserApiService userApiService() {
        return userApiService;
    }

    /**
     * Before leaving: would ask about an unsent report draft; with none, runs quitter at once.
     */
    public void draftReportHandled(Minecraft minecraft, Screen screen, Runnable quitter, boolean quitToTitle) {
        quitter.run();
    }
}
