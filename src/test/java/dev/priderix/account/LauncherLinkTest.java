/*
 * Exercises `LauncherLink` in the test JVM against a `LauncherStandIn` server, using the link's
 * static methods. Each test subscribes to the link's events first. Afterwards it unsubscribes,
 * resets the link, clears the port and token properties and closes the server, so no state reaches
 * the next test. `connect` starts the server, points the properties at it, starts the link and
 * polls until it is ready. `code` turns a failed future into its `LauncherException` code.
 */
package dev.priderix.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;

import dev.priderix.stub.launcher.LauncherStandIn;
import dev.priderix.stub.launcher.LauncherStandIn.Account;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** LauncherLink's states, timeouts and error codes, in this JVM against the launcher stand-in. */
class LauncherLinkTest {
    private static final Duration SHORT = Duration.ofSeconds(5);

    private final LauncherStandIn launcher = new LauncherStandIn(0, "geheim",
            List.of(Account.microsoft("HeldixSpieler"), Account.offline("Dev")));
    /**
     * Events may be appended on the link's own threads while the test thread reads them, hence a
     * concurrent list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Runnable unsubscribe;

    @BeforeEach
    void listen() {
        unsubscribe = LauncherLink.onEvent(events::add);
    }

    @AfterEach
    void cleanUp() {
        unsubscribe.run();
        LauncherLink.reset();
        System.clearProperty(LauncherLink.PORT_PROPERTY);
        System.clearProperty(LauncherLink.TOKEN_PROPERTY);
        launcher.close();
    }

    @Test
    void offWithoutAUsablePortAndNothingCanBeAsked() throws Exception {
        // No port property is set, so `start` leaves the link OFF and requests fail at once.
        LauncherLink.start();
        assertEquals(LauncherLink.State.OFF, LauncherLink.state());
        assertEquals("unavailable", code(LauncherLink.request("accounts.list", null, SHORT)));
        // The switcher says why, without asking anyone.
        assertEquals("not_allowed", code(AccountSwitcher.addAccount(true)));
        assertTrue(AccountSwitcher.status().startsWith("Starte das Spiel über den PrideRix-Launcher"), AccountSwitcher.status());

        LauncherLink.reset();
        // 70000 is above the highest TCP port, 65535, so it is not usable and the link stays OFF.
        System.setProperty(LauncherLink.PORT_PROPERTY, "70000");
        LauncherLink.start();
        assertEquals(LauncherLink.State.OFF, LauncherLink.state());
    }

    @Test
    void readyAfterTheHelloWithTheLaunchersSwitches() throws Exception {
        // Offline accounts are switched off before connecting, so the value that arrives with the
        // hello can be checked.
        launcher.setOfflineAllowed(false);
        connect("geheim");
        assertTrue(LauncherLink.allowed());
        assertFalse(LauncherLink.offlineAllowed());
        // Exactly one event: ready, with nothing before or after it.
        assertEquals(List.of("link.ready"), events);
        // The token goes no further than the hello.
        assertNull(System.getProperty(LauncherLink.TOKEN_PROPERTY));

        // An event with only one switch changes only that one.
        launcher.setAllowed(false);
        // The launcher pushes the change as an `accounts.changed` event.
        await(() -> events.contains("accounts.changed"));
        assertFalse(LauncherLink.allowed());
        assertFalse(LauncherLink.offlineAllowed());
    }

    @Test
    void closedWhenTheLauncherRefusesTheTokenOrIsNotThere() throws Exception {
        launcher.start();
        System.setProperty(LauncherLink.PORT_PROPERTY, Integer.toString(launcher.port()));
        // A wrong token: the launcher refuses it, so only `link.closed` arrives and never
        // `link.ready`.
        System.setProperty(LauncherLink.TOKEN_PROPERTY, "falsch");
        LauncherLink.start();
        await(() -> events.contains("link.closed"));
        assertEquals(LauncherLink.State.CLOSED, LauncherLink.state());
        assertEquals(List.of("link.closed"), events);

        LauncherLink.reset();
        int free;
        // The socket opens and closes at once, leaving a port with nothing listening, so the
        // connection attempt is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        System.setProperty(LauncherLink.PORT_PROPERTY, Integer.toString(free));
        LauncherLink.start();
        // `start` returns while still CONNECTING; the refusal arrives later.
        assertEquals(LauncherLink.State.CONNECTING, LauncherLink.state());
        await(() -> LauncherLink.state() == LauncherLink.State.CLOSED);
    }

    @Test
    void closedWhenTheLauncherGoesAwayWithOpenRequestsFailing() throws Exception {
        connect("geheim");
        // The answer is held for 60 s, far beyond this test, so the request is still open when the
        // launcher quits.
        launcher.delay("accounts.add", 60_000);
        CompletableFuture<JsonObject> signIn = LauncherLink.request("accounts.add", null, Duration.ofMinutes(1));
        // Waits until the launcher has received the request, so it is really in flight.
        await(() -> launcher.received().contains("accounts.add"));
        launcher.quit();
        // The open request fails as `unavailable` at once instead of waiting out its one-minute
        // timeout.
        assertEquals("unavailable", code(signIn));
        await(() -> events.contains("link.closed"));
        assertEquals(LauncherLink.State.CLOSED, LauncherLink.state());
        assertFalse(LauncherLink.allowed());
        assertEquals(List.of("link.ready", "link.closed"), events);
        // Once closed, new requests fail immediately with `unavailable`.
        assertEquals("unavailable", code(LauncherLink.request("accounts.list", null, SHORT)));

        // A launcher that drops the line without a word.
        LauncherLink.reset();
        events.clear();
        connect("geheim");
        // Drops the connection without a quit message.
        launcher.disconnectAll();
        await(() -> events.contains("link.closed"));
        assertEquals(LauncherLink.State.CLOSED, LauncherLink.state());
    }

    @Test
    void timesOutAndDropsTheLateAnswer() throws Exception {
        connect("geheim");
        JsonObject params = new JsonObject();
        params.addProperty("account", launcher.accounts().getFirst().id());
        // A 1 s delay against a 100 ms timeout, so the session request fails with `timeout`.
        launcher.delay("accounts.session", 1_000);
        assertEquals("timeout", code(LauncherLink.request("accounts.session", params, Duration.ofMillis(100))));
        // The session comes late, while this request waits; it is not taken for this one's answer.
        launcher.delay("accounts.list", 1_500);
        // The timeline: the session request times out at about 0.1 s and the list request goes out
        // right after. The late session answer comes at about 1 s, while the list answer comes at
        // about 1.6 s, within SHORT's 5 s. The two accounts are the ones given to the launcher
        // above.
        JsonObject result = LauncherLink.request("accounts.list", null, SHORT).get(10, TimeUnit.SECONDS);
        assertEquals(2, result.getAsJsonArray("accounts").size());
        assertEquals(LauncherLink.State.READY, LauncherLink.state());
    }

    @Test
    void failsWithTheLaunchersErrorCodes() throws Exception {
        connect("geheim");
        // Only the next session request fails, with the given code and message.
        launcher.failNext("accounts.session", "busy", "Es wartet schon ein Fenster.");
        JsonObject params = new JsonObject();
        params.addProperty("account", launcher.accounts().getFirst().id());
        assertEquals("busy", code(LauncherLink.request("accounts.session", params, SHORT)));

        params.addProperty("account", "gibt-es-nicht");
        // An unknown account id makes the launcher answer `not_found`.
        assertEquals("not_found", code(LauncherLink.request("accounts.session", params, SHORT)));
        assertEquals("unknown_op", code(LauncherLink.request("accounts.remove", params, SHORT)));
    }

    private void connect(String token) throws Exception {
        launcher.start();
        System.setProperty(LauncherLink.PORT_PROPERTY, Integer.toString(launcher.port()));
        System.setProperty(LauncherLink.TOKEN_PROPERTY, token);
        LauncherLink.start();
        // Waits for both the ready state and the event, so later checks of `events` already see
        // `link.ready`.
        await(() -> LauncherLink.ready() && events.contains("link.ready"));
    }

    /** The LauncherException code the future fails with. */
    private static String code(CompletableFuture<?> future) throws InterruptedException {
        try {
            future.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // `of` gives null when the cause is no `LauncherException`; the test then fails with
            // the raw exception.
            LauncherException error = LauncherException.of(e);
            if (error == null) throw new AssertionError(e);
            return error.code();
        } catch (java.util.concurrent.TimeoutException e) {
            throw new AssertionError("no answer", e);
        }
        // `fail` always throws; the return only gives the method its String type.
        return fail("did not fail");
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 10 ms for up to 20 s, and names the link's state in the failure.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("not reached; link " + LauncherLink.state());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
