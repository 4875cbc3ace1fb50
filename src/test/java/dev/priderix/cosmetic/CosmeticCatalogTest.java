/*
 * Runs CosmeticCatalog in the test JVM against a fresh stub service per test, pointing the shared
 * HeldixConfig at it and restoring the previous URL afterwards. reload starts a load and polls
 * until the catalogue is ready; PlayerDrawingTest uses it too. The tests cover refusing a manifest
 * changed after signing, slot matching, object identity across reloads, and textures registered
 * once a client exists.
 */
package dev.priderix.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.priderix.config.HeldixConfig;
import dev.priderix.stub.service.CosmeticsApi;
import dev.priderix.stub.service.HeldixService;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/** The catalogue's rules, in this JVM: what it takes from the service and how its items compare. */
class CosmeticCatalogTest {
    private HeldixService svc;
    /**
     * The config's URL before this test, put back in stop.
     */
    private String serviceUrl;

    @BeforeEach
    void serve() {
        svc = new HeldixService().start(0);
        // HeldixConfig.get() is shared by the whole JVM, so its URL must be restored or later
        // tests would talk to a closed service.
        serviceUrl = HeldixConfig.get().serviceUrl;
        HeldixConfig.get().serviceUrl = svc.baseUrl();
    }

    @AfterEach
    void stop() {
        HeldixConfig.get().serviceUrl = serviceUrl;
        svc.close();
    }

    /** Loads the catalogue from the service again and waits until it is in. */
    static void reload() throws InterruptedException {
        // refresh(true) starts a load; the loop below polls status until READY.
        CosmeticCatalog.refresh(true);
        long end = System.nanoTime() + 30_000_000_000L;
        while (CosmeticCatalog.status() != CosmeticCatalog.Status.READY) {
            // An ERROR status fails at once, with the catalogue's error text as message, instead
            // of waiting out the deadline.
            assertNotEquals(CosmeticCatalog.Status.ERROR, CosmeticCatalog.status(), CosmeticCatalog.error());
            if (System.nanoTime() > end) throw new AssertionError("catalogue not loaded within 30 s");
            // With a client in this JVM, the result reaches the catalogue as a task for the client thread.
            if (Minecraft.getInstance() != null) Minecraft.getInstance().runTasks();
            // Polls every 20 ms until the 30-second deadline.
            Thread.sleep(20);
        }
    }

    @Test
    void refusesAnEnvelopeWhoseManifestWasChangedAfterSigning() throws Exception {
        // The service's signed entry gets one changed sentence while keeping its old signature;
        // putRaw stores it as given.
        CosmeticsApi.Entry hat = svc.cosmetics.entry("zylinder");
        String changed = hat.manifest().replace("Ein schlichter Hut.", "Ein anderer Hut.");
        assertNotEquals(hat.manifest(), changed);
        svc.cosmetics.putRaw("zylinder", "head", "all", changed, hat.signature());
        reload();
        // Only the tampered item is dropped; another head item still loads, so one bad envelope
        // does not empty the catalogue.
        assertNull(CosmeticCatalog.item("zylinder"));
        assertNotNull(CosmeticCatalog.item("kreisel", "head"));
    }

    @Test
    void anItemAskedForInAnotherSlotIsNull() throws Exception {
        reload();
        assertNotNull(CosmeticCatalog.item("fluegel", "back"));
        // item with a slot gives null when the slot differs from the item's own.
        assertNull(CosmeticCatalog.item("fluegel", "head"));
    }

    @Test
    void aReloadKeepsAnUnchangedItemAndMakesAChangedOneANewObject() throws Exception {
        reload();
        CosmeticCatalog.Item hat = CosmeticCatalog.item("zylinder");
        reload();
        // An unchanged reload hands back the very same object.
        assertSame(hat, CosmeticCatalog.item("zylinder"));

        // The sample hat under a new name, stored for the same id.
        JsonObject manifest = CosmeticsApi.Samples.hat();
        manifest.addProperty("name", "Hoher Zylinder");
        svc.cosmetics.put(manifest);
        reload();
        CosmeticCatalog.Item changed = CosmeticCatalog.item("zylinder");
        assertNotSame(hat, changed);
        assertEquals("Hoher Zylinder", changed.name());
    }

    /** The mod starts before the client: a catalogue that arrives first gets its textures once the client runs. */
    @Test
    void texturesThatArriveBeforeTheClientAreRegisteredWithIt(@TempDir Path gameDir) throws Exception {
        // The catalogue loads here while no Minecraft instance exists yet.
        reload();
        Identifier texture = CosmeticCatalog.item("zylinder").texture();
        // The client is created only afterwards; calling items() then is what gets the earlier
        // texture registered with its texture manager.
        Minecraft mc = new Minecraft(gameDir);
        CosmeticCatalog.items();
        assertNotNull(mc.getTextureManager().getTexture(texture));
    }
}
