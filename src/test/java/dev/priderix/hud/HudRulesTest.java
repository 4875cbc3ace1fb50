/*
 * Checks the rules under the HUD in this JVM without starting the game. Before each test,
 * HeldixLoader's config directory is pointed at a fresh temp directory; a test writes
 * priderix.json there and reloads HeldixConfig, whose static Data and module states all later
 * calls read. After each test the directory goes back and the config is reloaded, so no static
 * state leaks into other classes. The tests cover the fallback for a broken file, null entries,
 * value snapshots of modules, anchor mapping across screen sizes, style fallbacks and Draw's
 * colour and rectangle helpers.
 */
package dev.priderix.hud;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.api.HudStyle;
import dev.priderix.config.HeldixConfig;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.module.impl.FpsModule;
import dev.priderix.ui.Draw;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under the HUD: the config file, module snapshots, anchoring, style resolution and the drawing helpers. */
class HudRulesTest {
    @TempDir
    Path dir;

    @BeforeEach
    void configHere() {
        // This must happen before any load, so that HeldixConfig reads and writes priderix.json in
        // this test's directory.
        HeldixLoader.setConfigDir(dir);
    }

    @AfterEach
    void configBack() {
        // Null sends the config back to its usual directory, and the reload then replaces the
        // static Data this test changed.
        HeldixLoader.setConfigDir(null);
        HeldixConfig.load();
    }

    private void load(String json) throws Exception {
        Files.writeString(dir.resolve("priderix.json"), json);
        HeldixConfig.load();
    }

    @Test
    void brokenFileGivesDefaultsAndIsKept() throws Exception {
        // Cut-off JSON cannot be parsed, so the defaults apply: opacity 0.6 and an empty service
        // URL.
        load("{\"hudScale\": ");
        assertEquals(0.6f, HeldixConfig.get().hudOpacity);
        assertEquals("", HeldixConfig.get().serviceUrl);
        // The unreadable text survives as priderix.json.bak, so nothing the user wrote is lost
        // when the file is saved over.
        assertEquals("{\"hudScale\": ", Files.readString(dir.resolve("priderix.json.bak")));
        HeldixConfig.get().hudScale = 1.5f;
        // Saving after a broken load writes a valid file, so the next load reads the 1.5 back.
        HeldixConfig.save();
        HeldixConfig.load();
        assertEquals(1.5f, HeldixConfig.get().hudScale);
    }

    @Test
    void missingAndNullEntriesKeepDefaultsAndModulesRoundTrip() throws Exception {
        // Null values and the null cps entry count as absent, so their defaults stay.
        load("""
                {"serviceUrl": null, "socialEnabled": false,
                 "modules": {"fps": {"enabled": false, "options": null}, "cps": null}}""");
        HeldixConfig.Data c = HeldixConfig.get();
        assertEquals("", c.serviceUrl);
        assertFalse(c.socialEnabled);
        assertEquals(0.6f, c.hudOpacity);
        // A stored module keeps its state; a new one gets the defaults.
        HeldixConfig.ModuleState fps = HeldixConfig.module("fps", true, 4, 4);
        assertFalse(fps.enabled);
        fps.options.put("scale", "1.5");
        // module builds a missing state from its arguments: enabled, x 4, y 22, no anchor and no
        // options.
        HeldixConfig.ModuleState cps = HeldixConfig.module("cps", true, 4, 22);
        assertTrue(cps.enabled && cps.x == 4 && cps.y == 22 && cps.anchor == null && cps.options.isEmpty());

        HeldixConfig.save();
        HeldixConfig.load();
        assertEquals(fps, HeldixConfig.module("fps", true, 4, 4));
        // After the round trip cps is stored, so the different defaults passed here are ignored;
        // equality is by value.
        assertEquals(cps, HeldixConfig.module("cps", false, 0, 0));
    }

    @Test
    void snapshotsCompareByValueAndRestore() throws Exception {
        load("{}");
        HeldixConfig.ModuleState state = HeldixConfig.module("fps", true, 4, 4);
        state.options.put("style.align", "left");
        // copy has to duplicate the options map, otherwise the put below would change before as
        // well.
        HeldixConfig.ModuleState before = state.copy();
        assertEquals(before, state);
        // The editor changes options in place; the snapshot must not change with them.
        state.options.put("style.align", "right");
        assertNotEquals(before, state);
        state.restore(before);
        assertEquals("left", state.options.get("style.align"));
    }

    @Test
    void anchoredModulesKeepTheirPlaceOnAnotherScreen() throws Exception {
        load("{}");
        FpsModule fps = new FpsModule();
        // Not drawn yet, the element counts as 40×16.
        fps.setPosition(436, 250, 480, 270);
        // On 480×270 the 40×16 element spans 436–476 and 250–266, 4 px from the right and bottom
        // edges, so it is BOTTOM_RIGHT. On 960×540 it keeps those gaps: 960−4−40 = 916 and
        // 540−4−16 = 520.
        assertEquals(HudAnchor.BOTTOM_RIGHT, fps.anchor());
        assertArrayEquals(new int[] {916, 520}, fps.positionFor(960, 540));
        fps.setPosition(220, 127, 480, 270);
        // The element's centre, 240,135, is the screen's centre, so the anchor is CENTER. On the
        // larger screen the centre 480,270 gives 480−20 = 460 and 270−8 = 262.
        assertEquals(HudAnchor.CENTER, fps.anchor());
        assertArrayEquals(new int[] {460, 262}, fps.positionFor(960, 540));
        fps.setPosition(10, 100, 480, 270);
        // Its centre sits 27 px above the middle at x 10, so the anchor is MIDDLE_LEFT. On the
        // larger screen x stays 10 and the element keeps 27 px above the middle: 270−8−27 = 235.
        assertEquals(HudAnchor.MIDDLE_LEFT, fps.anchor());
        assertArrayEquals(new int[] {10, 235}, fps.positionFor(960, 540));
    }

    @Test
    void stylesResolveFromModuleThenGlobalSettings() throws Exception {
        load("{\"hudStyle\": 7, \"hudOpacity\": 0.4}");
        FpsModule fps = new FpsModule();
        fps.setPosition(436, 4, 480, 270);
        HudStyles.Resolved style = HudStyles.resolve(fps);
        // An unknown style index reads as the last style; no alignment follows the anchor's column.
        assertEquals(HudStyle.Kind.CLASSIC, style.kind());
        // Placed at 436,4, the element is in the right-hand column, which gives alignment 2.
        assertEquals(2, style.alignIndex());
        fps.setStyleValue("style.align", "center");
        // "viel" is not a number, so the global opacity of 0.4 applies; the accent string is read
        // as ARGB.
        fps.setStyleValue("style.opacity", "viel");
        fps.setStyleValue("style.accent", "#FF00FF00");
        style = HudStyles.resolve(fps);
        assertEquals(1, style.alignIndex());
        assertEquals(0.4f, style.opacity());
        assertEquals(0xFF00FF00, style.accent());
    }

    @Test
    void drawMixesChannelByChannelAndCoversEachPixelOnce() {
        // withAlpha scales the alpha the colour already has: 0xE6 is 230, half of it is 115, which
        // is 0x73, and the colour channels stay as they are.
        assertEquals(0x73112233, Draw.withAlpha(0xE6112233, 0.5f));
        // Each channel is mixed on its own, so halfway from 0x00 to 0xFF gives 0x80 in all four.
        assertEquals(0x80808080, Draw.lerp(0, 0xFFFFFFFF, 0.5f));
        // Animation progress past the end stays at the end.
        assertEquals(0x00FFFFFF, Draw.lerp(0xFF000000, 0x00FFFFFF, 2f));
        // A translucent 10×6 plate without its four corner pixels, no pixel drawn twice.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(100, 100);
        Draw.rounded(g, 0, 0, 10, 6, 0x80FFFFFF);
        // 10×6 is 60 pixels, and without the four corners that leaves 56; the summed rectangle
        // areas come to 56 only if no pixel is covered twice.
        assertEquals(56, g.records().stream().mapToInt(d -> d.width() * d.height()).sum());
    }
}
