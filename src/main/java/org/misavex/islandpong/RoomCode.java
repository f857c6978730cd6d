/*
 * Turns typed or randomly generated room labels into a canonical slug and maps that slug to a
 * numeric channel id. Because labels are normalized before hashing, labels that differ only in
 * case, spacing or underscores share a channel.
 */
package org.misavex.islandpong;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;

final class RoomCode {
    private static final String[] ADJECTIVES = {
            "amber", "bay", "brisk", "cedar", "drift", "ember", "fern", "gold",
            "harbor", "ivy", "lunar", "moss", "north", "otter", "rapid", "solar"
    };

    private static final String[] NOUNS = {
            "anchor", "beacon", "cove", "dune", "grove", "harbor", "islet", "jetty",
            "lagoon", "orchard", "quarry", "ridge", "signal", "tidal", "trail", "wharf"
    };

    private RoomCode() {
    }

    /**
     * Example: "  Amber_Cove  42! " becomes "amber-cove-42"; a null value gives an empty string.
     */
    static String normalizeLabel(String value) {
        if (value == null) {
            return "";
        }

        String normalized = value.trim()
                .toLowerCase(Locale.US)
                .replace('_', '-')
                .replace(' ', '-')
                .replaceAll("[^a-z0-9-]", "")
                .replaceAll("-{2,}", "-");

        // Runs of hyphens were already collapsed, so at most one hyphen can remain at each end.
        if (normalized.startsWith("-")) {
            normalized = normalized.substring(1);
        }
        if (normalized.endsWith("-")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    static String randomFriendlyLabel(Random random) {
        String adjective = ADJECTIVES[random.nextInt(ADJECTIVES.length)];
        String noun = NOUNS[random.nextInt(NOUNS.length)];
        // The suffix is always two digits, 10..99, giving 16 x 16 x 90 combinations.
        int suffix = 10 + random.nextInt(90);
        return adjective + "-" + noun + "-" + suffix;
    }

    static String channelForLabel(String label) {
        String normalized = normalizeLabel(label);
        if (normalized.isEmpty()) {
            // Null, empty and all-symbol labels all share this fallback channel.
            normalized = "island-pong";
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(normalized.getBytes(StandardCharsets.UTF_8));
            byte[] channelBytes = new byte[8];
            System.arraycopy(hash, 0, channelBytes, 0, channelBytes.length);
            // Clear the top bit so the channel id stays below 2^63.
            channelBytes[0] &= 0x7F;
            BigInteger value = new BigInteger(1, channelBytes);
            // Zero is mapped to one, so the result always lies in 1..2^63-1, within encodeU64's
            // accepted range.
            if (value.signum() == 0) {
                value = BigInteger.ONE;
            }
            return value.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 missing", exception);
        }
    }
}
