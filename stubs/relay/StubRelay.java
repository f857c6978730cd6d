/*
 * Stand-in for the WebSocket relay that JmpRelayClient talks to, which can't be reached from
 * here. It serves what the client sends and reads, on 127.0.0.1 and a free port:
 * - {"type":"hello"} is answered with hello-result and a decimal id of that connection;
 * - {"type":"sub","ch":"<decimal u64>"} subscribes the connection and is answered with sub-result;
 * - a binary frame (8-byte big-endian channel id, then the payload) goes to every connection
 *   subscribed to that channel, the sender included, as the 8-byte sender id followed by the frame;
 * - anything else is answered with {"type":"err"}.
 * okhttp's MockWebServer does the WebSocket upgrade.
 */
package relay;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubRelay implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<Long, Set<WebSocket>> channels = new ConcurrentHashMap<>();

    public StubRelay() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Peer(nextId.getAndIncrement()));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/";
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private final class Peer extends WebSocketListener {
        private final long id;

        Peer(long id) {
            this.id = id;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JSONObject reply = new JSONObject();
            try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type");
                reply.put("ref", message.opt("ref"));
                if ("hello".equals(type)) {
                    reply.put("type", "hello-result");
                    reply.put("id", Long.toUnsignedString(id));
                } else if ("sub".equals(type)) {
                    long channel = new BigInteger(message.getString("ch")).longValue();
                    channels.computeIfAbsent(channel, key -> ConcurrentHashMap.newKeySet()).add(webSocket);
                    reply.put("type", "sub-result");
                } else {
                    sendError(webSocket, "unknown_type", "unknown message type " + type);
                    return;
                }
            } catch (JSONException | NumberFormatException exception) {
                sendError(webSocket, "bad_message", String.valueOf(exception.getMessage()));
                return;
            }
            webSocket.send(reply.toString());
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            if (bytes.size() < 8) {
                sendError(webSocket, "short_frame", "a frame starts with an 8-byte channel id");
                return;
            }
            long channel = bytes.asByteBuffer().getLong();
            ByteString out = new okio.Buffer()
                    .write(ByteBuffer.allocate(8).putLong(0, id).array())
                    .write(bytes)
                    .readByteString();
            for (WebSocket subscriber : channels.getOrDefault(channel, Set.of())) {
                subscriber.send(out);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            leave(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            leave(webSocket);
        }

        private void leave(WebSocket webSocket) {
            for (Set<WebSocket> subscribers : channels.values()) {
                subscribers.remove(webSocket);
            }
        }

        private void sendError(WebSocket webSocket, String code, String msg) {
            JSONObject err = new JSONObject();
            try {
                err.put("type", "err");
                err.put("code", code);
                err.put("msg", msg);
            } catch (JSONException ignored) {
                // Static keys and string values always fit.
            }
            webSocket.send(err.toString());
        }
    }
}
