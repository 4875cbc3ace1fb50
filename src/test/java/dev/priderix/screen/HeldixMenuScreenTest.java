/*
 * Builds the menu screen in this JVM, without starting a game. BeforeAll points HeldixLoader at a
 * temp game directory, registers the built-in modules if none are registered yet and starts a
 * local HeldixService with two befriended users. It then sets serviceUrl, creates a Minecraft with
 * a token-bearing User and waits until Social has friends. The parameterized test opens every
 * listed page and draws it into a GuiGraphicsExtractor, while the detail test waits for rows that
 * load in the background. AfterAll undoes all of this shared static state.
 */
package dev.priderix.screen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.config.HeldixConfig;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.module.Module;
import dev.priderix.module.ModuleManager;
import dev.priderix.social.Messages;
import dev.priderix.social.Social;
import dev.priderix.stub.service.HeldixService;
import dev.priderix.ui.Shell;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The merged Heldix menu, in this JVM: every page that Shell.open routes to HeldixMenuScreen opens
 * through the screen's own constructor, builds its rows and draws. The built-in modules are
 * registered and the Heldix service stand-in is online with one friend, so the module and social
 * pages build their real rows, not their empty or "no service" states.
 */
class HeldixMenuScreenTest {
    @TempDir
    static Path gameDir;
    static HeldixService service;
    static UUID friend;
    static Minecraft minecraft;
    /**
     * Holds only the modules this class registered itself, so AfterAll removes nothing it did not
     * add.
     */
    static final List<Module> modules = new ArrayList<>();

    @BeforeAll
    static void online() throws InterruptedException {
        HeldixLoader.setGameDir(gameDir);
        HeldixConfig.load();
        // Another class in the same JVM may have registered modules already, and those are left as
        // they are.
        if (ModuleManager.all().isEmpty()) {
            ModuleManager.init();
            modules.addAll(ModuleManager.all());
        }
        service = new HeldixService().start(0);
        UUID me = UUID.randomUUID();
        friend = UUID.randomUUID();
        service.addUser(friend, "Freundin");
        service.addUser(me, "Tester");
        // The two users are friends on the service, so Social.friends fills once the account has
        // signed in.
        service.social.befriend(me, friend);
        // The URL has to be set before accountChanged, which signs in against it.
        HeldixConfig.get().serviceUrl = service.baseUrl();
        // An account with a token and its own UUID: Social signs in only such (non-offline) accounts.
        minecraft = new Minecraft(gameDir, new User("Tester", me, "token", Optional.empty(), Optional.empty()), List.of());
        Social.accountChanged();
        // Polls every 50 ms for up to 30 s (30_000_000_000 ns) until the friend list arrives.
        for (long end = System.nanoTime() + 30_000_000_000L; Social.friends().isEmpty() && System.nanoTime() < end; ) {
            Thread.sleep(50);
        }
        // On timeout, the failure message carries Social's state and error.
        assertFalse(Social.friends().isEmpty(), "not online: " + Social.state() + " " + Social.error());
    }

    @AfterAll
    static void offline() {
        // Statics outlive the class: Social off, the modules it registered gone, the config read from the usual place.
        Social.setEnabled(false);
        service.close();
        modules.forEach(ModuleManager::removeModule);
        HeldixLoader.setGameDir(null);
        HeldixConfig.load();
    }

    @ParameterizedTest
    @EnumSource(names = {"OVERVIEW", "MODULES", "SHADER", "PERFORMANCE", "WAYPOINTS", "ADDONS", "STORE", "CAPE",
            "COSMETICS", "FRIENDS", "PARTY", "MESSAGES", "REQUESTS", "PRIVACY", "ACCOUNTS", "SETTINGS", "INFO"})
    void opensOnThePageAndBuildsItsRows(Shell.Page page) {
        HeldixMenuScreen screen = new HeldixMenuScreen(new TitleScreen(), page);
        // setScreen comes first, and width and height are read from the screen after it.
        minecraft.gui.setScreen(screen);
        List<String> rows = screen.describeRows();
        assertFalse(rows.isEmpty(), page + " built no rows");
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderStateWithTooltipAndSubtitles(g, 0, 0, 1f);
        // The page bar shows the page's entry as the selected one (Konten has no entry without a launcher).
        Pattern selected = Pattern.compile("\"" + Pattern.quote(page.title()) + "\" #..eef2f8");
        // Pages that are not visible without a launcher skip the colour check but still have to
        // build rows and draw.
        assertTrue(!page.visible(false) || selected.matcher(g.dumpText()).find(), g.dumpText());
    }

    /** The detail views the pages open: a module's settings, a chat (its bubbles), a friend's profile. */
    @Test
    void opensTheDetailViews() throws InterruptedException {
        // join waits until the message has been sent, so the chat has a bubble to draw.
        Messages.send(friend, "Hallo du").join();
        // Takes the first registered module, and its first setting's label has to be drawn.
        Module module = ModuleManager.all().getFirst();
        assertDraws(new HeldixMenuScreen(new TitleScreen(), Shell.Page.MODULES, module), "ModuleHeader",
                module.settings().getFirst().label());
        assertDraws(new HeldixMenuScreen(new TitleScreen(), friend, "Freundin"), "Bubble", "Hallo du");
        assertDraws(HeldixMenuScreen.profile(new TitleScreen(), friend), "ProfileHero", "Über Freundin");
    }

    /** Opens the screen, waits until its rows (loaded in the background) hold the row, then draws the text. */
    private static void assertDraws(HeldixMenuScreen screen, String row, String text) throws InterruptedException {
        minecraft.gui.setScreen(screen);
        // Polls for up to 30 s; runTasks runs the work queued for the main thread, through which
        // background results reach the rows.
        for (long end = System.nanoTime() + 30_000_000_000L; !screen.describeRows().contains(row) && System.nanoTime() < end; ) {
            Thread.sleep(50);
            minecraft.runTasks();
        }
        assertTrue(screen.describeRows().contains(row), screen.describeRows().toString());
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderStateWithTooltipAndSubtitles(g, 0, 0, 1f);
        assertTrue(g.dumpText().contains("\"" + text + "\""), g.dumpText());
    }
}
