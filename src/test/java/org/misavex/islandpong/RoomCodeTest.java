/*
 * Pins down RoomCode's two pure functions. The first reduces a label to lowercase letters, digits
 * and single inner hyphens. The second maps a label to a decimal channel id that is positive and
 * fits in 63 bits.
 */
package org.misavex.islandpong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;

import org.junit.Test;

public class RoomCodeTest {
    @Test
    public void normalizeLabelKeepsLowercaseLettersDigitsAndSingleHyphens() {
        assertEquals("hi-there", RoomCode.normalizeLabel(" --Hi__There-- "));
        // The é is dropped, not replaced, and "! " collapses into one hyphen.
        assertEquals("caf-42", RoomCode.normalizeLabel("Café! 42"));
        assertEquals("", RoomCode.normalizeLabel(null));
        assertEquals("", RoomCode.normalizeLabel("-_ !"));
    }

    @Test
    public void channelIdsAgreeForEqualLabelsAndStayBelowTwoToThe63() {
        String channel = RoomCode.channelForLabel("my-room-1");
        assertEquals(channel, RoomCode.channelForLabel(" My Room_1 "));
        assertNotEquals(channel, RoomCode.channelForLabel("my-room-2"));
        // A label that normalises to empty maps to the same channel as "island-pong".
        assertEquals(RoomCode.channelForLabel("island-pong"), RoomCode.channelForLabel("!!"));
        for (String label : new String[]{"my-room-1", "amber-cove-42", "a", ""}) {
            BigInteger value = new BigInteger(RoomCode.channelForLabel(label));
            // A positive value with at most 63 bits fits a signed long, for example 2^63 - 1 at
            // most.
            assertTrue(label, value.signum() > 0 && value.bitLength() <= 63);
        }
    }
}
