/*
 * Compiles a small add-on jar once, then for each test starts a signed-in game with that jar,
 * joins a world, and drives voice only through the add-on's .vc chat command. The line that
 * command prints is the test's whole view of the voice state. Peers are raw WebSocket clients on
 * the in-process service's voice relay: they sign in over HTTP, exchange a ticket for a socket,
 * send JSON control messages and binary frames, and queue what they receive. The tests cover group
 * passwords, the frame wire format, nearby and friends-only filtering, pause-menu chips, browser
 * guests and party groups.
 */
package dev.priderix.voice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.priderix.Game;
import dev.priderix.stub.service.HeldixService;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Voice as add-ons use it: the {@code voicechat} add-on (built here) talks through
 * {@link VoiceLink} and the service's voice relay with raw WebSocket peers.
 */
class VoiceLinkTest {
    /**
     * Bounds every wait in the class: game awaits, peer frame polls, message searches and the
     * guest's close.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    /** The add-on: keys mute/deafen (the pause menu's chips run them) and a command {@code .vc} that prints its view. */
    private static final String ADDON = """
            package vc;

            import dev.priderix.api.*;
            import java.nio.charset.StandardCharsets;
            import java.util.*;
            import java.util.concurrent.CopyOnWriteArrayList;

            public class VoiceAddon implements HeldixAddon {
                private final List<String> frames = new CopyOnWriteArrayList<>();
                private boolean muted, deafened;

                public void onEnable(HeldixApi api) {
                    VoiceChannel voice = api.voice();
                    voice.onFrame((sender, length, reliable, frame) ->
                            frames.add(sender + ":" + length + ":" + reliable + ":" + new String(frame, 0, length, StandardCharsets.UTF_8)));
                    api.registerKey("mute", "Mikrofon", -1, () -> voice.setState(muted = !muted, deafened));
                    api.registerKey("deafen", "Ton", -1, () -> voice.setState(muted, deafened = !deafened));
                    api.registerCommand("vc", "Voice-Test", "", ctx -> {
                        List<String> args = ctx.args();
                        switch (args.isEmpty() ? "" : args.get(0)) {
                            case "on" -> voice.setActive(true);
                            case "friends" -> voice.setFriendsOnly(true);
                            case "send" -> {
                                byte[] frame = (args.get(1) + "#####").getBytes(StandardCharsets.UTF_8);
                                System.out.println("sent " + voice.send(frame, args.get(1).length(), args.get(2).equals("r")));
                            }
                            case "group" -> voice.setGroup(args.get(1), args.get(2));
                            case "kick" -> voice.peers().stream().filter(voice::isGuest).forEach(voice::removeGuest);
                            case "clip" -> System.out.println("clip " + net.minecraft.client.Minecraft.getInstance().keyboardHandler.getClipboard());
                            default -> { }
                        }
                        StringBuilder peers = new StringBuilder();
                        for (UUID peer : voice.peers()) peers.append(peer).append(voice.isGuest(peer) ? " guest " + api.playerName(peer).orElse("?") : "")
                                .append(voice.inBrowser(peer) ? " browser" : "").append(voice.peerMuted(peer) ? " muted" : "").append(';');
                        System.out.println("vc " + voice.status() + " | " + voice.statusText() + " | group " + voice.group()
                                + " | problem " + voice.groupProblem() + " | members " + voice.groupMembers() + " | peers " + peers
                                + " | frames " + frames);
                    });
                }
            }
            """;

    /**
     * Static so that the static buildAddon can write one jar for all tests, while gameDir is fresh
     * for each test.
     */
    @TempDir
    static Path build;
    @TempDir
    Path gameDir;
    /**
     * Each test gets its own service on a free port, closed after the test, so no groups or
     * friendships leak between tests.
     */
    @AutoClose
    final HeldixService service = new HeldixService().start(0);
    /**
     * A random UUID per test keeps Alice distinct on each new service.
     */
    final UUID alice = UUID.randomUUID();
    @AutoClose
    Game game;

    @BeforeEach
    void setUp() throws Exception {
        Files.createDirectories(gameDir.resolve("heldix-addons"));
        // Each test's game dir gets its own copy of the shared jar before Game.signedIn starts the
        // game.
        Files.copy(build.resolve("voicechat.jar"), gameDir.resolve("heldix-addons/voicechat.jar"));
        game = Game.signedIn(gameDir, service, "Alice", alice);
        // The tests only send .vc as chat after this world is joined.
        game.run("join singleplayer Welt");
    }

    /**
     * The add-on switches voice on (OFF, CONNECTING while the service is busy, CONNECTED), a wrong
     * group password shows as groupProblem, and in the group a frame reaches Bob (sender, length,
     * reliable) but not Carl in another group, and Bob's frame comes back. Without the service: UNAVAILABLE.
     */
    @Test
    void addonTalksWithAPeerInANamedGroup() throws Exception {
        // Before "on" the status is OFF with the text Aus, and the whole line is the failure
        // message.
        assertTrue(vc("").startsWith("vc OFF | Aus"), vc(""));
        vc(" on");
        // CONNECTING is awaited inside whileBusy so the connection cannot finish before it is
        // seen, and CONNECTED follows once that returns.
        service.whileBusy(() -> awaitVoice(out -> out.contains("vc CONNECTING | Verbindet …")));
        awaitVoice(out -> out.contains("vc CONNECTED | Verbunden |"));

        Peer bob = Peer.player(service, UUID.randomUUID(), "Bob");
        // Bob creates Runde with password geheim, and waiting for his roster with a group field
        // makes sure it exists before Alice tries to join.
        bob.send("{\"type\":\"group\",\"name\":\"Runde\",\"password\":\"geheim\"}");
        bob.message("roster", json -> json.has("group"));
        Peer carl = Peer.player(service, UUID.randomUUID(), "Carl");
        // Carl sits in a different group, Andere, without a password.
        carl.send("{\"type\":\"group\",\"name\":\"Andere\"}");
        carl.message("roster", json -> json.has("group"));
        // The add-on's group command takes a name and then a password, and a wrong password
        // surfaces as groupProblem rather than an error.
        vc(" group Runde falsch");
        awaitVoice(out -> out.contains("problem Falsches Passwort für „Runde“"));
        vc(" group Runde geheim");
        // Members and peers list only Bob, so Carl in Andere appears in neither.
        awaitVoice(out -> out.contains("Gruppe „Runde“ | group Runde | problem null | members [" + bob.uuid + "] | peers " + bob.uuid + ";"));

        // Only the first length bytes go out, with the reliable flag, under the sender's UUID.
        assertTrue(vc(" send hallo r").startsWith("sent true"));
        // The frame Bob receives is Alice's UUID as two longs (most significant first), one flag
        // byte 1 for reliable, then the bytes of hallo: 8 + 8 + 1 + 5 = 22. The add-on's "#####"
        // padding is absent because it passed the length 5 of "hallo".
        ByteBuffer expected = ByteBuffer.allocate(22).putLong(alice.getMostSignificantBits()).putLong(alice.getLeastSignificantBits())
                .put((byte) 1).put("hallo".getBytes(StandardCharsets.UTF_8));
        // frame waits up to TIMEOUT and fails the test if nothing arrives.
        assertArrayEquals(expected.array(), bob.frame());
        // Carl, in another group, got nothing before the answer to his wrong password.
        carl.send("{\"type\":\"group\",\"name\":\"Runde\",\"password\":\"falsch\"}");
        // Waiting for the groupError reply first gives any misrouted frame time to land in Carl's
        // queue before the queue is checked.
        carl.message("groupError", json -> true);
        assertTrue(carl.frames.isEmpty());

        // Flag byte 0 means not reliable, and the add-on records sender:length:reliable:text, so
        // this shows up as Bob's UUID:2:false:hi.
        bob.sendFrame(0, "hi");
        awaitVoice(out -> out.contains("frames [" + bob.uuid + ":2:false:hi]"));

        // Closing the service while connected must turn the status into UNAVAILABLE.
        service.close();
        awaitVoice(out -> out.contains("vc UNAVAILABLE"));
    }

    /** Without a group voice goes to players nearby on the same server; friends only keeps just the friend. */
    @Test
    void nearbyPlayersAndFriendsOnly() throws Exception {
        // No group is set, so who counts as a peer depends on the server and position the peers
        // report.
        game.run("join server play.example.org");
        vc(" on");
        Peer bob = Peer.player(service, UUID.randomUUID(), "Bob");
        Peer carl = Peer.player(service, UUID.randomUUID(), "Carl");
        service.social.befriend(alice, bob.uuid);
        // Bob and Carl report the same server Alice joined, and the same world and position.
        String near = "{\"type\":\"where\",\"server\":\"play.example.org\",\"world\":\"minecraft:overworld\",\"x\":3,\"y\":0,\"z\":4}";
        bob.send(near);
        carl.send(near);
        // The status text counts 2 nearby, and both UUIDs appear among the peers.
        awaitVoice(out -> out.contains("2 in der Nähe") && out.contains(bob.uuid + ";") && out.contains(carl.uuid + ";"));
        // Bob was befriended above and Carl was not, so friends-only should keep only Bob.
        vc(" friends");
        // The peers list ending right after Bob's entry shows Carl was dropped, and the count
        // falls to 1.
        awaitVoice(out -> out.contains("Verbunden – 1 in der Nähe") && out.contains("peers " + bob.uuid + "; |"));
    }

    /** The pause menu's microphone and sound chips run the add-on's keys; the state reaches the peer, and muted sends nothing. */
    @Test
    void pauseMenuChipsRunTheAddonsKeys() throws Exception {
        game.run("join server play.example.org");
        vc(" on");
        vc(" group Runde geheim");
        Peer bob = Peer.player(service, UUID.randomUUID(), "Bob");
        bob.send("{\"type\":\"group\",\"name\":\"Runde\",\"password\":\"geheim\"}");
        // Bob reports himself muted, which the add-on prints as "muted" after his UUID.
        bob.send("{\"type\":\"state\",\"muted\":true,\"deafened\":false}");
        awaitVoice(out -> out.contains("peers " + bob.uuid + " muted;"));

        game.run("pause");
        // The chips carry the labels the add-on gave its keys: Mikrofon for mute and Ton for
        // deafen.
        click("Mikrofon");
        // The roster Bob receives carries Alice's new state, and muted true with deafened still
        // false shows only the mute key ran.
        bob.message("roster", json -> json.toString().contains("\"muted\":true,\"deafened\":false,\"guest\":false"));
        // While muted, send reports false and the add-on prints "sent false".
        assertTrue(vc(" send hallo r").startsWith("sent false"));
        game.run("pause");
        click("Ton");
        // The add-on toggles its own fields, so the earlier mute stays on and both flags are now
        // true.
        bob.message("roster", json -> json.toString().contains("\"muted\":true,\"deafened\":true"));
    }

    /** The friends page copies the group's browser link; whoever opens it is a named browser guest, whom the add-on can remove. */
    @Test
    void browserLinkBringsAGuestIntoTheGroup() throws Exception {
        vc(" on");
        vc(" group Runde geheim");
        awaitVoice(out -> out.contains("Gruppe „Runde“"));
        game.run("pause");
        click("Alle");
        // Kopieren puts the group's link on the clipboard, which the add-on's clip command prints.
        click("Kopieren");
        // Repeats ".vc clip" after a 50 ms wait until an http link shows, and the regex keeps only
        // the text after "clip".
        String link = game.await("wait 50\nsay .vc clip", out -> out.contains("clip http"), TIMEOUT).replaceAll("(?s).*clip (\\S+).*", "$1");
        assertTrue(link.startsWith(service.baseUrl() + "/voice/"), link);

        // A guest has no UUID of its own and joins by code. The /voice/ part of the copied link
        // becomes /v1/voice/guest?code= on a ws URL, so the link's last path part is the code, and
        // name Oma is appended.
        Peer guest = new Peer(null).open(link.replace("http://", "ws://").replace("/voice/", "/v1/voice/guest?code=") + "&name=Oma");
        guest.message("welcome", json -> true);
        // The guest appears under a relay-assigned UUID with the name Oma and the browser flag.
        awaitVoice(out -> out.matches("(?s).*peers [0-9a-f-]+ guest Oma browser;.*"));
        // kick removes every peer the add-on sees as a guest.
        vc(" kick");
        // The relay closes the guest's socket with code 4403, which onClose records in closed.
        assertEquals(4403, guest.closed.get(TIMEOUT.toSeconds(), TimeUnit.SECONDS));
    }

    /** Where the party is, voice joins the party's group: the party page says so, the status line counts the other member. */
    @Test
    void partyGroupOnThePartyPageAndInTheStatusLine() throws Exception {
        game.run("join server play.example.org");
        vc(" on");
        awaitVoice(out -> out.contains("vc CONNECTED"));
        Peer bob = Peer.player(service, UUID.randomUUID(), "Bob");
        service.social.befriend(alice, bob.uuid);
        // Bob invites Alice, whose UUID goes into the body through HeldixService.compact, and the
        // reply carries the party object.
        JsonObject party = bob.call("POST", "/v1/party/invite", "{\"uuid\":\"" + HeldixService.compact(alice) + "\"}").getAsJsonObject("party");
        // Alice accepts over HTTP with her own token from service.signIn, not through the game.
        Peer.call(service, service.signIn(alice, "Alice"), "POST", "/v1/party/" + party.get("id").getAsString() + "/accept", "{}");
        // Bob joins the voice group named in the party's voice object, flagged as a party group.
        bob.send("{\"type\":\"group\",\"name\":\"" + party.getAsJsonObject("voice").get("group").getAsString() + "\",\"party\":true}");
        // In a party group the add-on's group() is null, the status text names the party's group,
        // and members lists Bob.
        awaitVoice(out -> out.contains("vc CONNECTED | Verbunden – Gruppe der Party | group null | problem null | members [" + bob.uuid + "]"));

        // The game logs the voice part of its status line, and inGroup true with others 1 counts
        // Bob as the other member.
        game.await("tick 20", out -> Game.logFile(gameDir).contains("\"voice\":{\"inGroup\":true,\"others\":1}"), TIMEOUT);
        game.run("pause");
        click("Alle");
        click("Party");
        assertTrue(game.run("screen").contains("Voice: Du bist in der Voice-Gruppe der Party."));
    }

    /**
     * Sends ".vc" plus the args as chat, and the returned output holds the line the add-on
     * printed.
     */
    private String vc(String args) {
        return game.run("say .vc" + args);
    }

    /** Ticks until the add-on's view ({@code .vc}) matches. */
    private String awaitVoice(Predicate<String> done) {
        // Each try runs one tick and prints the view again, so changes that need game ticks can
        // land between looks.
        return game.await("tick\nsay .vc", done, TIMEOUT);
    }

    /** Clicks the text drawn on the open screen. */
    private void click(String label) {
        // The offsets 2 and 3 click inside the label's text rather than exactly on its origin.
        game.click(game.run("screen"), label, 2, 3);
    }

    /** A second player (or browser guest) speaking the relay's protocol on its own voice WebSocket. */
    static final class Peer implements WebSocket.Listener {
        /**
         * Null for a browser guest, whose UUID the relay assigns.
         */
        final UUID uuid;
        /**
         * Holds whole text messages and whole binary frames, each queued only once its last
         * fragment has arrived.
         */
        final LinkedBlockingQueue<String> texts = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        /**
         * Completes with the close code the relay sends.
         */
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * Collect the fragments of a message still in progress and are reset after each complete
         * one.
         */
        private final StringBuilder text = new StringBuilder();
        private final ByteArrayOutputStream binary = new ByteArrayOutputStream();
        /**
         * Set only by player, so call works only for signed-in players, not guests.
         */
        private HeldixService service;
        private String token;
        private WebSocket ws;

        private Peer(UUID uuid) {
            this.uuid = uuid;
        }

        /** Signs in as that player, gets a ticket and opens the voice WebSocket. */
        static Peer player(HeldixService service, UUID uuid, String name) throws Exception {
            Peer peer = new Peer(uuid);
            peer.service = service;
            peer.token = service.signIn(uuid, name);
            // The ticket, obtained with the bearer token, is what the voice WebSocket URL
            // authenticates with.
            String ticket = peer.call("POST", "/v1/voice/ticket", "{}").get("ticket").getAsString();
            return peer.open(service.baseUrl().replace("http://", "ws://") + "/v1/voice?ticket=" + ticket);
        }

        JsonObject call(String method, String path, String body) throws Exception {
            return call(service, token, method, path, body);
        }

        static JsonObject call(HeldixService service, String token, String method, String path, String body) throws Exception {
            HttpResponse<String> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(service.baseUrl() + path))
                    .header("Authorization", "Bearer " + token).method(method, HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status but 200 fails the test with the body as its message, so a refusal never
            // reaches the JSON parsing.
            assertEquals(200, reply.statusCode(), reply.body());
            return JsonParser.parseString(reply.body()).getAsJsonObject();
        }

        Peer open(String url) {
            // join blocks until the handshake completes, and this peer is its own listener.
            ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), this).join();
            return this;
        }

        void send(String json) {
            // join waits for each send to finish, so messages go out in the order the test writes
            // them.
            ws.sendText(json, true).join();
        }

        void sendFrame(int flags, String payload) {
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            // Builds one flag byte followed by the UTF-8 payload, so sendFrame(0, "hi") sends 3
            // bytes; flip makes the buffer readable from its start.
            ws.sendBinary(ByteBuffer.allocate(1 + bytes.length).put((byte) flags).put(bytes).flip(), true).join();
        }

        byte[] frame() throws InterruptedException {
            byte[] frame = frames.poll(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
            assertTrue(frame != null, "no frame arrived");
            return frame;
        }

        JsonObject message(String type, Predicate<JsonObject> matches) throws InterruptedException {
            long end = System.nanoTime() + TIMEOUT.toNanos();
            while (System.nanoTime() < end) {
                // Polling in 100 ms steps lets the deadline be checked again. Messages of another
                // type, or ones that fail the predicate, are dropped and lost to later calls.
                String next = texts.poll(100, TimeUnit.MILLISECONDS);
                if (next == null) continue;
                JsonObject json = JsonParser.parseString(next).getAsJsonObject();
                if (json.get("type").getAsString().equals(type) && matches.test(json)) return json;
            }
            throw new AssertionError("no " + type + " message arrived");
        }

        @Override
        public void onOpen(WebSocket ws) {
            // The JDK WebSocket delivers nothing until asked, and every callback here asks for
            // exactly one more message.
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Text can come in fragments, and last marks the end of one message.
            text.append(data);
            if (last) {
                texts.add(text.toString());
                text.setLength(0);
            }
            ws.request(1);
            // Returning null tells the WebSocket that the data may be released at once.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            closed.complete(code);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            // The bytes are copied out, since the buffer is not ours to keep after the callback
            // returns.
            byte[] part = new byte[data.remaining()];
            data.get(part);
            binary.writeBytes(part);
            if (last) {
                frames.add(binary.toByteArray());
                binary.reset();
            }
            ws.request(1);
            return null;
        }
    }

    /** The {@code voicechat} add-on, compiled here, as a jar. */
    @BeforeAll
    static void buildAddon() throws Exception {
        // The source sits under src/vc to match its package vc.
        Path src = Files.createDirectories(build.resolve("src/vc"));
        Files.writeString(src.resolve("VoiceAddon.java"), ADDON);
        Path classes = Files.createDirectories(build.resolve("classes"));
        // Compiled against the test classpath so the add-on resolves dev.priderix.api and the game
        // classes, with annotation processing off. The null streams send diagnostics to the
        // console.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), src.resolve("VoiceAddon.java").toString());
        // A nonzero result means javac reported errors.
        assertEquals(0, rc, "the add-on did not compile");
        try (OutputStream file = Files.newOutputStream(build.resolve("voicechat.jar"));
             JarOutputStream jar = new JarOutputStream(file)) {
            // The descriptor names the add-on's id, voicechat, and its entrypoint class,
            // vc.VoiceAddon.
            jar.putNextEntry(new JarEntry("heldix.addon.json"));
            jar.write("{\"id\":\"voicechat\",\"name\":\"Voice\",\"version\":\"1.0\",\"api\":1,\"entrypoint\":\"vc.VoiceAddon\"}"
                    .getBytes(StandardCharsets.UTF_8));
            // Every file javac wrote to classes/vc goes into the jar under vc/, and the try closes
            // the directory stream.
            try (var files = Files.list(classes.resolve("vc"))) {
                // The cast lets the stream's iterator drive a for-each loop.
                for (Path path : (Iterable<Path>) files::iterator) {
                    jar.putNextEntry(new JarEntry("vc/" + path.getFileName()));
                    Files.copy(path, jar);
                }
            }
        }
    }
}
