/*
 * Runs whole matches between several MainActivity instances in one process, all meeting through a
 * StubRelay on the loopback address. Each test drives the devices through their views, by typing,
 * clicking and touching the joystick, and reads the results back from their TextViews. A Tap
 * subscribed to the room's channel records the JSON payloads the devices send, such as "state" and
 * "input". Robolectric's main looper is the game clock: play and until advance it in 16 ms steps.
 * Tap.await idles the looper without advancing it, so socket callbacks still get delivered.
 */
package org.misavex.islandpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.misavex.islandpong.Tap.await;
import static org.robolectric.Shadows.shadowOf;

import android.media.ToneGenerator;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import relay.StubRelay;

/** Devices launched from MainActivity meeting through the relay stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RelayJobsTest {
    /**
     * A new stub per test keeps channel subscriptions and connection ids from carrying over
     * between tests.
     */
    private StubRelay relay;
    /**
     * Every controller made by device(), in creation order; tests index into it, and stopAll tears
     * each one down.
     */
    private final List<ActivityController<MainActivity>> devices = new ArrayList<>();
    private final List<Tap> taps = new ArrayList<>();

    @Before
    public void startRelay() throws IOException {
        relay = new StubRelay();
        System.setProperty("islandpong.relay_url", relay.url());
    }

    @After
    public void stopAll() throws IOException {
        for (ActivityController<MainActivity> device : devices) {
            // Skips controllers a test has already destroyed, such as the silent device in the
            // hand-over test.
            if (!device.get().isDestroyed()) {
                device.pause().stop().destroy();
            }
        }
        for (Tap tap : taps) {
            tap.client.disconnect();
        }
        relay.close();
        System.clearProperty("islandpong.relay_url");
    }

    @Test
    public void hostNormalizesRoomAndSubscribes() {
        // The blank player name shows that hosting fills in "Home Team", as asserted below.
        MainActivity home = device("");
        // Spaces, capitals and the underscore exercise normalisation: the room becomes my-room-1,
        // the same label the channel is computed from.
        type(home, R.id.room_code_input, " My Room_1 ");
        host(home);

        String channel = RoomCode.channelForLabel("my-room-1");
        assertEquals("SUBSCRIBED TO CHANNEL " + channel, text(home, R.id.relay_state_text));
        assertEquals("ROOM  MY-ROOM-1\nCH  " + channel, text(home, R.id.room_info_text));
        assertEquals("ROLE\nHOME", text(home, R.id.role_text));
        assertEquals("Home Team", text(home, R.id.player_name_input));
        assertTrue(text(home, R.id.hint_text).startsWith("SHARE ROOM MY-ROOM-1. "));
        // With no guest seated, the host's state broadcast on the channel reads WAITING FOR GUEST.
        assertEquals("WAITING FOR GUEST", tap("my-room-1").last("state").optString("message"));
    }

    @Test
    public void joinNeedsRoomThenSeatsFirstJoinerAsGuest() {
        MainActivity guest = device("");
        // A room field of only blanks normalises to nothing, so JOIN is refused with a hint and no
        // connection starts.
        type(guest, R.id.room_code_input, "  ");
        click(guest, R.id.join_button);
        assertEquals("ENTER A ROOM NAME FIRST", text(guest, R.id.hint_text));
        assertEquals("OFFLINE", text(guest, R.id.relay_state_text));

        MainActivity home = device("Ann");
        // An empty room field makes HOST generate a name, which is read back on the next line.
        type(home, R.id.room_code_input, "");
        host(home);
        String room = text(home, R.id.room_code_input);
        assertTrue(room, room.matches("[a-z]+-[a-z]+-[1-9][0-9]"));
        join(guest, room);

        // Seating goes through the host's frames and the relay, so the clock is advanced until the
        // guest sees its role, for at most 1000 frames.
        until(() -> text(guest, R.id.role_text).equals("ROLE\nGUEST"));
        until(() -> text(home, R.id.queue_text).equals("GUEST GUEST  |  QUEUE EMPTY"));
        assertEquals("GUEST GUEST  |  QUEUE EMPTY", text(guest, R.id.queue_text));
        // One more frame after seating is enough for the host's hint to show the countdown.
        play(16);
        assertTrue(text(home, R.id.hint_text).startsWith("COUNTDOWN LIVE."));
    }

    @Test
    public void matchRunsFromCountdownToWinWithTones() {
        MainActivity home = device("Ann");
        MainActivity guest = device("Bob");
        Tap tap = room("match", home, guest);

        until(() -> "countdown".equals(tap.last("state").optString("phase")));
        JSONObject serve = tap.last("state");
        // The defender moves its paddle by about the 0.14 that the ball drifts before it arrives.
        MainActivity defender = serve.optDouble("velocityX") < 0 ? home : guest;
        int direction = serve.optDouble("velocityY") < 0 ? -1 : 1;
        stick(defender, direction, tap);
        play(100);
        stick(defender, 0, tap);
        // Returned: the ball turns back before anyone has scored.
        until(() -> tap.last("state").optInt("homeScore") + tap.last("state").optInt("guestScore") == 0
                && tap.last("state").optDouble("velocityX") * serve.optDouble("velocityX") < 0);

        // Steps up to 180 seconds of game clock, one second at a time, stopping early at
        // game_over; the assert below fails if the match is still running.
        for (int second = 0; second < 180 && !"game_over".equals(tap.last("state").optString("phase")); second++) {
            play(1000);
        }
        JSONObject over = tap.last("state");
        assertEquals("game_over", over.optString("phase"));
        int homeScore = over.optInt("homeScore");
        int guestScore = over.optInt("guestScore");
        // The winner's score is exactly 5, so the match ends when the first side reaches five.
        assertEquals(5, Math.max(homeScore, guestScore));
        assertEquals(homeScore == 5 ? "HOME WINS" : "GUEST WINS", over.optString("message"));
        String score = "SCORE\n" + homeScore + " - " + guestScore;
        assertEquals(score, text(home, R.id.score_text));
        until(() -> text(guest, R.id.score_text).equals(score));

        // After game_over the host starts a new match by itself, so both screens return to 0 - 0.
        until(() -> "countdown".equals(tap.last("state").optString("phase")));
        assertEquals("SCORE\n0 - 0", text(home, R.id.score_text));
        until(() -> text(guest, R.id.score_text).equals("SCORE\n0 - 0"));

        List<Integer> tones = new ArrayList<>();
        // The shadow's list covers tones from all devices in this test, so a tone played on either
        // phone counts.
        org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().forEach(tone -> tones.add(tone.type()));
        // Countdown steps, the last step, the serve, a bounce, a point and the win.
        for (int tone : new int[]{ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_SUP_RADIO_ACK,
                ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING, ToneGenerator.TONE_PROP_BEEP2, ToneGenerator.TONE_PROP_ACK,
                ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD}) {
            assertTrue("tone " + tone, tones.contains(tone));
        }
    }

    @Test
    public void sticksDriveHomePaddleAndGuestPaddleOnHost() {
        MainActivity home = device("Ann");
        MainActivity guest = device("Bob");
        Tap tap = room("drive", home, guest);

        // Home pushes up while the guest pushes down. The guest's input must reach the host
        // through the relay before the host's state shows both paddles moving.
        stick(home, -1, tap);
        stick(guest, 1, tap);
        play(100);
        // Both sticks are released after 100 ms, and the next 300 ms give the paddles time to
        // reach their targets.
        stick(home, 0, tap);
        stick(guest, 0, tap);
        play(300);

        // Full deflection for 0.1 s moves a target by 0.145, the paddles follow, and stay once let go.
        JSONObject state = tap.last("state");
        // Moving 0.145 from the middle gives 0.5 - 0.145 = 0.355 for home and 0.5 + 0.145 = 0.645
        // for guest.
        assertEquals(0.355, state.optDouble("homeY"), 0.03);
        assertEquals(0.645, state.optDouble("guestY"), 0.03);
        // Half a second later guestY has changed by less than 0.005, so a released stick leaves
        // the paddle where it was.
        play(500);
        assertEquals(state.optDouble("guestY"), tap.last("state").optDouble("guestY"), 0.005);
    }

    @Test
    public void laterJoinersWatchAndQueueInJoinOrder() {
        MainActivity home = device("Ann");
        MainActivity guest = device("Bob");
        room("queue", home, guest);
        MainActivity cat = device("Cat");
        join(cat, "queue");
        // Cat must be queued before Dan joins, so the join order the host sees is fixed.
        until(() -> text(home, R.id.queue_text).endsWith("QUEUE CAT"));
        MainActivity dan = device("Dan");
        join(dan, "queue");

        // Each device draws the queue from the host's broadcasts, so all four screens must agree.
        for (MainActivity device : new MainActivity[]{home, guest, cat, dan}) {
            until(() -> text(device, R.id.queue_text).equals("GUEST BOB  |  QUEUE CAT, DAN"));
        }
        assertEquals("ROLE\nSPECTATOR", text(dan, R.id.role_text));
        // Queue positions count from 1 in join order.
        assertEquals("YOU ARE WATCHING. QUEUE POSITION 2.", text(dan, R.id.hint_text));
        assertEquals("YOU ARE WATCHING. QUEUE POSITION 1.", text(cat, R.id.hint_text));
    }

    @Test
    public void leavingGuestHandsSeatOnAndSilentDeviceIsDropped() {
        MainActivity home = device("Ann");
        MainActivity guest = device("Bob");
        Tap tap = room("hand", home, guest);
        MainActivity cat = device("Cat");
        join(cat, "hand");
        until(() -> text(home, R.id.queue_text).equals("GUEST BOB  |  QUEUE CAT"));

        // DISCONNECT acts locally at once: the guest's own texts reset without waiting for the
        // relay.
        click(guest, R.id.disconnect_button);
        assertEquals("OFFLINE", text(guest, R.id.relay_state_text));
        assertEquals("ROLE\nNONE", text(guest, R.id.role_text));
        // Cat, first in the queue, moves up into the guest seat.
        until(() -> text(cat, R.id.role_text).equals("ROLE\nGUEST"));
        assertEquals("GUEST CAT  |  QUEUE EMPTY", text(home, R.id.queue_text));

        // Entry 2 is Cat. Destroying it without a disconnect click leaves the host to notice the
        // silence on its own.
        devices.get(2).pause().stop().destroy();
        // 8.2 seconds of game clock with Cat silent is enough for the host to drop it and reopen
        // the seat.
        play(8200);
        assertEquals("GUEST OPEN SLOT  |  QUEUE EMPTY", text(home, R.id.queue_text));
        until(() -> "WAITING FOR GUEST".equals(tap.last("state").optString("message")));
    }

    @Test
    public void relayStatusFollowsRelayAndShowsErrors() throws IOException {
        MainActivity home = device("Ann");
        // The histories catch passing texts such as CONNECTING..., which a check of the final text
        // would miss.
        List<String> statuses = history(home, R.id.relay_state_text);
        List<String> hints = history(home, R.id.hint_text);
        int closedPort;
        // The port is bound and then released straight away, so nothing listens on it and the
        // connection fails with ConnectException, shown upper-cased in the status.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("islandpong.relay_url", "ws://127.0.0.1:" + closedPort + "/");
        click(home, R.id.host_button);
        // The failure comes in on okhttp threads, so only the looper has to run; the game clock
        // stays put.
        await(() -> text(home, R.id.relay_state_text).equals("RELAY FAILED: CONNECTEXCEPTION"));
        assertTrue(statuses.contains("CONNECTING..."));

        // A relay of the test's own: after hello it sends a frame too short to carry two ids
        // (dropped), a payload that is not JSON, an error, and then closes the socket.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override public void onMessage(WebSocket socket, String text) {
                    if (!text.contains("\"hello\"")) {
                        return;
                    }
                    // After hello-result the status is expected to read ONLINE, which the ordering
                    // check below relies on.
                    socket.send("{\"type\":\"hello-result\",\"id\":\"5\"}");
                    // Fifteen bytes is one short of the 16 needed for two 8-byte ids, so the
                    // client drops the frame without a hint.
                    socket.send(ByteString.of(new byte[15]));
                    // Sixteen zero bytes fill both ids, so "not json" reaches payload parsing and
                    // fails, which produces the BAD RELAY PAYLOAD IGNORED hint.
                    socket.send(new Buffer().write(new byte[16]).writeUtf8("not json").readByteString());
                    // The client upper-cases the err code and msg into RELAY ERROR: FULL - ROOM
                    // FULL.
                    socket.send("{\"type\":\"err\",\"code\":\"full\",\"msg\":\"room full\"}");
                    socket.close(1000, "bye");
                }
            }));
            System.setProperty("islandpong.relay_url", server.url("/").toString());
            // Clearing the list drops the failed attempt's statuses, so the ordering check sees
            // only this connection.
            statuses.clear();
            click(home, R.id.host_button);
            await(() -> statuses.contains("RELAY ERROR: FULL - ROOM FULL") && text(home, R.id.relay_state_text).equals("OFFLINE"));
        }
        assertTrue(statuses.toString(), statuses.indexOf("ONLINE") > statuses.indexOf("CONNECTING..."));
        assertTrue(hints.contains("BAD RELAY PAYLOAD IGNORED"));
        // The role stays HOME after the server closes, even though the status returns to OFFLINE.
        assertEquals("ROLE\nHOME", text(home, R.id.role_text));
    }

    @Test
    public void hostingAgainKeepsTheNewSocketWhenTheOldOneClosesLate() throws IOException {
        MainActivity home = device("Ann");
        // Copy-on-write lists, because okhttp's listener threads add to them while the test thread
        // reads.
        List<WebSocket> sockets = new CopyOnWriteArrayList<>();
        List<ByteString> frames = new CopyOnWriteArrayList<>();
        try (MockWebServer server = new MockWebServer()) {
            // Two upgrades are queued, one for each HOST click, and MockWebServer serves them in
            // order.
            for (int connection = 0; connection < 2; connection++) {
                // A relay of the test's own: it answers hello and sub, keeps the frames, and leaves a
                // client's close unanswered until the test closes that socket.
                server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onOpen(WebSocket socket, Response response) {
                        sockets.add(socket);
                    }
                    @Override public void onMessage(WebSocket socket, String text) {
                        // The id is the count of sockets opened so far: 1 on the first connection
                        // and 2 on the second, since onOpen runs before any message.
                        socket.send(text.contains("\"hello\"")
                                ? "{\"type\":\"hello-result\",\"id\":\"" + sockets.size() + "\"}"
                                : "{\"type\":\"sub-result\"}");
                    }
                    @Override public void onMessage(WebSocket socket, ByteString bytes) {
                        frames.add(bytes);
                    }
                }));
            }
            System.setProperty("islandpong.relay_url", server.url("/").toString());
            host(home);
            // HOST again: the old socket's close completes only after the new one has subscribed.
            host(home);
            // Closing the first socket now means its late close callbacks must not reset the state
            // of the newer connection.
            sockets.get(0).close(1000, "late");
            // Waits 300 ms of real time so the late close callbacks have arrived before the status
            // is checked.
            long closed = System.currentTimeMillis() + 300;
            await(() -> System.currentTimeMillis() > closed);

            assertEquals("SUBSCRIBED TO CHANNEL " + RoomCode.channelForLabel(text(home, R.id.room_code_input)),
                    text(home, R.id.relay_state_text));
            // Only the second socket is still open, so any frame that arrives after clearing shows
            // the game still sends through it.
            frames.clear();
            play(200);
            await(() -> !frames.isEmpty());
        }
    }

    /** Every text that the view shows from now on. */
    private static List<String> history(MainActivity device, int id) {
        // Each text set on the view after this point, by the activity or by the test, is appended
        // in order.
        List<String> texts = new ArrayList<>();
        ((TextView) device.findViewById(id)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) {
                texts.add(text.toString());
            }
        });
        return texts;
    }

    private MainActivity device(String playerName) {
        // Each call builds a separate activity in the same process, which acts as one phone.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        devices.add(controller);
        // An empty string leaves the name blank for the activity to fill in.
        type(controller.get(), R.id.player_name_input, playerName);
        return controller.get();
    }

    /** Hosts the room, listens on it and seats the guest. */
    private Tap room(String room, MainActivity home, MainActivity guest) {
        type(home, R.id.room_code_input, room);
        host(home);
        // The tap subscribes after hosting and before the guest joins, so it records the seating
        // and every later state.
        Tap tap = tap(room);
        join(guest, room);
        until(() -> text(guest, R.id.role_text).equals("ROLE\nGUEST"));
        return tap;
    }

    private Tap tap(String room) {
        Tap tap = new Tap(RoomCode.channelForLabel(room));
        taps.add(tap);
        // Waiting for a first state shows the host is already broadcasting on that channel.
        until(() -> tap.last("state") != null);
        return tap;
    }

    private static void host(MainActivity device) {
        click(device, R.id.host_button);
        await(() -> text(device, R.id.relay_state_text).startsWith("SUBSCRIBED"));
    }

    private static void join(MainActivity device, String room) {
        type(device, R.id.room_code_input, room);
        click(device, R.id.join_button);
        await(() -> text(device, R.id.relay_state_text).startsWith("SUBSCRIBED"));
    }

    /** Holds the stick fully up (-1) or down (1), or lets it go (0); waits for a guest's input to go out. */
    private static void stick(MainActivity device, int direction, Tap tap) {
        View view = device.findViewById(R.id.joystick_view);
        int action = direction == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN;
        // Touch y is height × (0.54 + direction); for a height of 200 that gives 108 for release,
        // -92 for up and 308 for down, the last two outside the view.
        float y = view.getHeight() * (0.54f + direction);
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, view.getWidth() / 2f, y, 0));
        // Only a guest's stick travels over the relay; home's input stays on its own device, so
        // there is nothing to wait for.
        if (text(device, R.id.role_text).equals("ROLE\nGUEST")) {
            // axisY is compared exactly with -1, 0 or 1, matching the full deflection or release
            // sent above.
            await(() -> tap.last("input") != null && tap.last("input").optDouble("axisY") == direction);
            // A further 50 ms of real time lets the host receive the same input before the clock
            // moves.
            long settled = System.currentTimeMillis() + 50;
            await(() -> System.currentTimeMillis() > settled);
        }
    }

    /** Moves the game clock on frame by frame, letting relay messages arrive in between. */
    private static void play(long millis) {
        // Frames are whole 16 ms steps, so time rounds up: play(100) runs 7 frames, or 112 ms of
        // clock.
        for (long elapsed = 0; elapsed < millis; elapsed += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // About 1 ms of real time per frame lets okhttp threads deliver relay messages, while
            // Tap.await idles the looper without moving the clock.
            long frameEnd = System.nanoTime() + 1_000_000;
            await(() -> System.nanoTime() > frameEnd);
        }
    }

    /** Moves the game clock on until the condition holds. */
    private static void until(BooleanSupplier condition) {
        // The condition is checked before each frame, so one already true costs no clock; the loop
        // gives up after 1000 frames, about 16 s.
        for (int frame = 0; !condition.getAsBoolean(); frame++) {
            assertTrue("timed out", frame < 1000);
            play(16);
        }
    }

    private static void click(MainActivity device, int id) {
        device.findViewById(id).performClick();
    }

    private static void type(MainActivity device, int id, String value) {
        ((EditText) device.findViewById(id)).setText(value);
    }

    /**
     * Package-private and static, so LobbyTest can reuse it.
     */
    static String text(MainActivity device, int id) {
        return ((TextView) device.findViewById(id)).getText().toString();
    }
}
