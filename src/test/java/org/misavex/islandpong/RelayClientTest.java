/*
 * Checks that channel ids survive the round trip through JmpRelayClient and StubRelay. The cases
 * are a value shorter than eight bytes and two values that do not fit a signed long. Each id is
 * sent on its own channel and must come back as the same decimal text.
 */
package org.misavex.islandpong;

import static org.junit.Assert.assertArrayEquals;
import static org.misavex.islandpong.Tap.await;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import relay.StubRelay;

@RunWith(RobolectricTestRunner.class)
public class RelayClientTest {
    @Test
    public void channelIdsKeepAllEightBytesBelowAndAboveTwoToThe63() throws IOException {
        try (StubRelay relay = new StubRelay()) {
            // Points every client at the stub before any Tap connects; the finally block clears it
            // for later tests.
            System.setProperty("islandpong.relay_url", relay.url());
            // 258 is shorter than eight bytes; 2^63 and 2^64-1 take a ninth sign byte in BigInteger.
            for (String channel : new String[]{"258", "9223372036854775808", "18446744073709551615"}) {
                Tap tap = new Tap(channel);
                tap.client.sendTextPayload("hi");
                await(() -> !tap.payloads.isEmpty());
                // The sender is the tap itself, because the relay echoes a frame to every
                // subscriber, including the one that sent it.
                assertArrayEquals(new String[]{tap.client.getConnectionId(), channel, "hi"}, tap.payloads.get(0));
                tap.client.disconnect();
            }
        } finally {
            System.clearProperty("islandpong.relay_url");
        }
    }
}
