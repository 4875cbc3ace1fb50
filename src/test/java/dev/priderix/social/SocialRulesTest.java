/*
 * Exercises Social's static state directly in the test JVM, with no game ticks, so every change
 * comes from Social itself. start points the loader and config at a temp directory and starts an
 * in-process service, and stop switches Social off and restores the config. The ordered tests
 * share this state: the first walks through the states and leaves Alice online, the second uses
 * that session to see refusals, and the third expires her session and waits for a reconnect.
 */
package dev.priderix.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.priderix.config.HeldixConfig;
import dev.priderix.loader.HeldixLoader;
import dev.priderix.stub.service.HeldixService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Social's own rules, in this JVM (no ticks run, so only Social itself can act): state, errors, reconnecting. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocialRulesTest {
    private static final UUID ALICE = UUID.fromString("a11ce000-0000-4000-8000-000000000004");

    @TempDir
    static Path gameDir;
    private static HeldixService service;

    @BeforeAll
    static void start() {
        // The game dir has to be set before load so the config belongs to the temp directory.
        HeldixLoader.setGameDir(gameDir);
        HeldixConfig.load();
        service = new HeldixService().start(0);
    }

    @AfterAll
    static void stop() {
        Social.setEnabled(false);
        service.close();
        // Clearing the dir and loading again puts the config back to its state without this
        // directory.
        HeldixLoader.setGameDir(null);
        HeldixConfig.load();
    }

    @Test
    @Order(1)
    void stateNamesWhatIsMissingFirstAndAccountChangeConnectsAtOnce() throws Exception {
        HeldixConfig.Data config = HeldixConfig.get();
        // The instance is not kept, because constructing it is what sets the offline account
        // Social sees next.
        new Minecraft(gameDir, User.offline("Player"), List.of());
        // With an empty service URL, DISABLED wins over the offline account, because the service
        // itself is what is missing first.
        config.serviceUrl = "";
        Social.connect();
        assertEquals(Social.State.DISABLED, Social.state());
        config.serviceUrl = service.baseUrl();
        Social.connect();
        // Only once a URL is set does the offline account become the reason to stay off.
        assertEquals(Social.State.OFFLINE_ACCOUNT, Social.state());

        new Minecraft(gameDir, new User("Alice", ALICE, "token", Optional.empty(), Optional.empty()), List.of());
        config.socialEnabled = false;
        // accountChanged re-evaluates the state on its own, so the real account with socialEnabled
        // false gives OFF without a separate connect.
        Social.accountChanged();
        assertEquals(Social.State.OFF, Social.state());

        config.socialEnabled = true;
        // A service that takes the connection and never answers: the state can only be CONNECTING.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Backlog 5 on loopback accepts the TCP connection but nothing ever answers, so the
            // attempt hangs instead of failing.
            config.serviceUrl = "http://127.0.0.1:" + silent.getLocalPort();
            Social.accountChanged();
            // Asserted inside the try, because once the socket closes the attempt fails and the
            // state could move on.
            assertEquals(Social.State.CONNECTING, Social.state());
        }
        config.serviceUrl = service.baseUrl();
        Social.accountChanged();
        // Connecting finishes asynchronously, so this polls instead of asserting at once, and it
        // leaves Alice online for the later tests.
        waitFor(Social::online);
    }

    @Test
    @Order(2)
    void serviceRefusalsCarryTheirTextAndStatus() {
        // Niemand never signed in, so the service answers 404, and call throws a ServiceException
        // with that status and the service's own text.
        Social.ServiceException refused = assertThrows(Social.ServiceException.class,
                () -> Social.call("POST", "/v1/friends/requests", Peer.json("name", "Niemand"), true));
        assertEquals(404, refused.status());
        assertEquals("Niemand nutzt kein PrideRix oder war damit noch nie online.", refused.getMessage());

        // sendRequest returns a future whose get wraps the same ServiceException in an
        // ExecutionException, with the message unchanged.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> Social.sendRequest("Niemand").get());
        assertTrue(failed.getCause() instanceof Social.ServiceException, failed.toString());
        assertEquals("Niemand nutzt kein PrideRix oder war damit noch nie online.", failed.getCause().getMessage());
    }

    @Test
    @Order(3)
    void signsInAgainWhenTheServiceClosesTheChannelWith4401() {
        // Relies on test 1 having left Alice connected.
        waitFor(() -> service.connected(ALICE));
        AtomicInteger changes = new AtomicInteger();
        // Counts only Alice's presence changes and ignores other users.
        service.onPresence(uuid -> {
            if (uuid.equals(ALICE)) changes.incrementAndGet();
        });
        // Expiring her sessions invalidates the token Social holds, so getting back online takes a
        // fresh sign-in that Social must make by itself.
        service.expireSessions(ALICE);
        // Closed (one change), then open again with a new sign-in (the second).
        waitFor(() -> changes.get() >= 2 && service.connected(ALICE));
        // After the reconnect the state is ONLINE again, not stuck in an error.
        assertEquals(Social.State.ONLINE, Social.state());
    }

    /**
     * Polls every 50 ms for up to 20 s, and a timeout reports Social's current state to show where
     * it stopped. An interrupt becomes a failure instead of being swallowed.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("not reached within 20 s; state " + Social.state());
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
