package org.misavex.islandpong;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on a channel through the app's own JmpRelayClient, as a device does, and keeps what
 * arrives: each payload as {sender id, channel id, text}.
 */
final class Tap implements JmpRelayClient.Listener {
    final JmpRelayClient client = new JmpRelayClient(this);
    final List<String[]> payloads = new ArrayList<>();
    boolean subscribed;

    Tap(String channelId) {
        client.connect(channelId);
        await(() -> subscribed);
    }

    /** The newest payload of that type, or null. */
    JSONObject last(String type) {
        for (int index = payloads.size() - 1; index >= 0; index--) {
            try {
                JSONObject payload = new JSONObject(payloads.get(index)[2]);
                if (type.equals(payload.optString("type"))) {
                    return payload;
                }
            } catch (JSONException ignored) {
                // Not JSON: not of any type.
            }
        }
        return null;
    }

    /** Runs the main looper while the sockets work, without moving the game clock. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(2);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    @Override
    public void onStateChanged(String text) {
    }

    @Override
    public void onError(String text) {
    }

    @Override
    public void onConnectionIdChanged(String connectionId) {
    }

    @Override
    public void onSubscribed(String channelId) {
        subscribed = true;
    }

    @Override
    public void onPayloadReceived(String fromConnectionId, String toChannelId, String payloadText) {
        payloads.add(new String[]{fromConnectionId, toChannelId, payloadText});
    }
}
