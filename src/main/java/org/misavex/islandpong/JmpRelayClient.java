/*
 * Connects to a WebSocket relay, joins one numeric channel, and exchanges text payloads over it,
 * reporting each event to a Listener on the main thread. connect() opens a socket whose
 * SocketListener sends a JSON hello when the socket opens. The hello-result reply marks the client
 * connected and sends a sub request for the channel, after which sendTextPayload can post binary
 * frames. Incoming binary frames carry sender and channel ids ahead of the text, and are decoded
 * and forwarded. Fields such as connected, connectionId and nextRef are written from socket
 * callbacks and read by callers, and the socketListener identity check keeps callbacks from
 * replaced sockets away from them.
 */
package org.misavex.islandpong;

import android.os.Handler;
import android.os.Looper;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

final class JmpRelayClient {
    /**
     * Every callback is delivered through mainHandler, so implementations run on the main looper
     * in the order the client posted them.
     */
    interface Listener {
        void onStateChanged(String text);

        void onError(String text);

        /**
         * Receives the relay-assigned id after hello-result, and null whenever the client
         * disconnects, the socket closes or it fails.
         */
        void onConnectionIdChanged(String connectionId);

        void onSubscribed(String channelId);

        /**
         * Both ids arrive as unsigned decimal strings decoded from the 16-byte frame header.
         */
        void onPayloadReceived(String fromConnectionId, String toChannelId, String payloadText);
    }

    /**
     * Default endpoint; connect() uses the islandpong.relay_url system property instead when it is
     * set.
     */
    static final String RELAY_URL = "wss://jmpkit.com/uws10/";

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Listener listener;

    private WebSocket webSocket;
    // The listener of the socket that connect() opened last. Callbacks from a socket it has since
    // replaced are ignored, so a late close can't mark the live connection disconnected.
    private SocketListener socketListener;
    /**
     * Decimal u64 string set by connect(); it is used both in the sub request and as the 8-byte
     * header of every outgoing frame.
     */
    private String channelId = "";
    /**
     * Empty until hello-result, and reset on disconnect, close and failure.
     */
    private String connectionId = "";
    private boolean connected = false;
    /**
     * One counter is shared by hello and sub refs and is never reset, so the first connect sends
     * h1 then s2 and the next connect sends h3 then s4.
     */
    private int nextRef = 1;

    JmpRelayClient(Listener listener) {
        this.listener = listener;
    }

    boolean isConnected() {
        return connected;
    }

    String getConnectionId() {
        return connectionId;
    }

    /**
     * Tearing down first means at most one socket is tracked, and replacing socketListener below
     * turns callbacks from the old socket into no-ops. Because disconnect() posts its state first,
     * listeners see "Relay disconnected" and then "Relay connecting..." on every call.
     */
    void connect(String channelId) {
        disconnect();
        this.channelId = channelId;

        postState("Relay connecting...");
        Request request = new Request.Builder()
                .url(System.getProperty("islandpong.relay_url", RELAY_URL))
                .build();
        socketListener = new SocketListener();
        webSocket = httpClient.newWebSocket(request, socketListener);
    }

    void disconnect() {
        // Cleared before closing so sendTextPayload refuses new frames at once; the connection-id
        // and state posts happen even when no socket existed.
        connected = false;
        connectionId = "";
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code.
            webSocket.close(1000, "client disconnect");
            webSocket = null;
        }
        postConnectionId(null);
        postState("Relay disconnected");
    }

    boolean sendTextPayload(String payloadText) {
        // connected only becomes true after hello-result, so before that, or after disconnect,
        // nothing is queued and false is returned.
        if (!connected || webSocket == null) {
            return false;
        }

        // Frame layout: 8-byte big-endian channel id followed by the UTF-8 payload.
        byte[] payloadBytes = payloadText.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[payloadBytes.length + 8];
        // new BigInteger throws NumberFormatException if channelId is not a decimal string, and
        // encodeU64 throws IllegalArgumentException outside 0..2^64-1; both propagate to the
        // caller.
        byte[] channelBytes = encodeU64(channelId);
        System.arraycopy(channelBytes, 0, frame, 0, channelBytes.length);
        System.arraycopy(payloadBytes, 0, frame, 8, payloadBytes.length);
        // OkHttp's send returns false when the socket is closed or closing or its outgoing queue
        // is full.
        return webSocket.send(ByteString.of(frame, 0, frame.length));
    }

    /**
     * Declares the binary layout used here: outgoing frames carry one big-endian u64, the channel,
     * and incoming ones carry two, sender then channel, matching sendTextPayload and
     * handleBinaryMessage.
     */
    private void sendHello() {
        JSONObject hello = new JSONObject();
        JSONObject bin = new JSONObject();
        try {
            bin.put("post", "u64");
            bin.put("recv", "u64,u64");
            bin.put("endian", "be");

            hello.put("type", "hello");
            hello.put("ref", nextRef("h"));
            hello.put("v", 1);
            hello.put("bin", bin);
        } catch (JSONException ignored) {
            // No-op: static JSON construction should not fail in normal runtime.
        }
        sendJson(hello);
    }

    /**
     * Sent only after hello-result, so the subscription always follows an accepted session.
     */
    private void sendSub() {
        JSONObject sub = new JSONObject();
        try {
            sub.put("type", "sub");
            sub.put("ref", nextRef("s"));
            sub.put("ch", channelId);
        } catch (JSONException ignored) {
            // No-op.
        }
        sendJson(sub);
    }

    private void sendJson(JSONObject jsonObject) {
        // Null after disconnect(), in which case the message is dropped silently.
        if (webSocket == null) {
            return;
        }
        webSocket.send(jsonObject.toString());
    }

    private void postState(String text) {
        mainHandler.post(() -> listener.onStateChanged(text));
    }

    private void postError(String text) {
        mainHandler.post(() -> listener.onError(text));
    }

    private void postConnectionId(String id) {
        mainHandler.post(() -> listener.onConnectionIdChanged(id));
    }

    private void postSubscribed(String id) {
        mainHandler.post(() -> listener.onSubscribed(id));
    }

    private void postPayload(String fromConnectionId, String toChannelId, String payloadText) {
        mainHandler.post(() -> listener.onPayloadReceived(fromConnectionId, toChannelId, payloadText));
    }

    private String nextRef(String prefix) {
        String value = prefix + nextRef;
        nextRef += 1;
        return value;
    }

    /**
     * Unknown type values are ignored, and text that is not valid JSON is reported as bad_json
     * rather than thrown.
     */
    private void handleTextMessage(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String type = json.optString("type", "");
            if ("hello-result".equals(type)) {
                // Setting connected here is what enables sendTextPayload.
                connected = true;
                connectionId = json.optString("id", "");
                postConnectionId(connectionId);
                postState("Relay connected");
                sendSub();
                return;
            }
            if ("sub-result".equals(type)) {
                postState("Relay subscribed to channel " + channelId);
                postSubscribed(channelId);
                return;
            }
            // A pong only refreshes the status text and leaves connected and connectionId
            // unchanged.
            if ("pong".equals(type)) {
                postState("Relay connected");
                return;
            }
            if ("err".equals(type)) {
                String code = json.optString("code", "relay_error");
                String msg = json.optString("msg", "unknown relay error");
                postError("Relay error: " + code + " - " + msg);
            }
        } catch (JSONException ignored) {
            postError("Relay error: bad_json");
        }
    }

    private void handleBinaryMessage(ByteString bytes) {
        byte[] data = bytes.toByteArray();
        // Both 8-byte ids are required; shorter frames are dropped without an error.
        if (data.length < 16) {
            return;
        }

        String fromConnectionId = decodeU64(data, 0);
        String toChannelId = decodeU64(data, 8);
        // Example: a 20-byte frame yields ids from bytes 0-7 and 8-15 and a 4-byte UTF-8 payload.
        String payloadText = new String(data, 16, data.length - 16, StandardCharsets.UTF_8);
        postPayload(fromConnectionId, toChannelId, payloadText);
    }

    private static byte[] encodeU64(String decimal) {
        BigInteger value = new BigInteger(decimal);
        if (value.signum() < 0 || value.bitLength() > 64) {
            throw new IllegalArgumentException("u64 out of range");
        }
        byte[] raw = value.toByteArray();
        byte[] out = new byte[8];
        int copyLength = Math.min(raw.length, out.length);
        // Right-aligns the magnitude bytes. The min drops the leading sign byte that toByteArray
        // adds when the top bit is set. Example: 256 gives raw 01 00 and out 00 00 00 00 00 00 01
        // 00, while 2^64-1 gives nine raw bytes of which the last eight are kept.
        System.arraycopy(raw, raw.length - copyLength, out, out.length - copyLength, copyLength);
        return out;
    }

    private static String decodeU64(byte[] data, int offset) {
        byte[] raw = new byte[8];
        System.arraycopy(data, offset, raw, 0, raw.length);
        // Signum 1 reads the bytes as unsigned, so eight 0xFF bytes give 18446744073709551615
        // rather than -1.
        return new BigInteger(1, raw).toString();
    }

    private final class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (this != socketListener) {
                return;
            }
            // The socket can open before newWebSocket returns in connect(), so hello and sub must
            // not wait for that assignment.
            JmpRelayClient.this.webSocket = webSocket;
            sendHello();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            if (this != socketListener) {
                return;
            }
            handleTextMessage(text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (this != socketListener) {
                return;
            }
            handleBinaryMessage(bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Echoes the peer's close code to complete the close handshake; this touches no client
            // state, so it runs for replaced sockets as well.
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (this != socketListener) {
                return;
            }
            // Resets the same state as disconnect() but does not call close, since the socket has
            // already closed.
            connected = false;
            connectionId = "";
            postConnectionId(null);
            postState("Relay disconnected");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            if (this != socketListener) {
                return;
            }
            connected = false;
            connectionId = "";
            postConnectionId(null);
            // Only the exception's class name reaches the listener; the response is not inspected.
            postError("Relay failed: " + throwable.getClass().getSimpleName());
        }
    }
}
