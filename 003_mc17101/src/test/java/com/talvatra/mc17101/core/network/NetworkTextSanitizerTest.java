package com.talvatra.mc17101.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The bounds put on text that clients send (mod lists, resource-pack answers). */
class NetworkTextSanitizerTest {

    @Test
    void stripsFormattingCodesAndBlanksControlCharacters() {
        assertEquals("red text", NetworkTextSanitizer.sanitize("\u00a7cred\ttext\n", 64));
    }

    @Test
    void neverSplitsASurrogatePairAtTheLimit() {
        // "ab" plus a pair needs 4 chars; with 3 the pair becomes a space, which the trim removes.
        assertEquals("ab", NetworkTextSanitizer.sanitize("ab\uD83D\uDE00", 3));
        assertEquals("ab\uD83D\uDE00", NetworkTextSanitizer.sanitize("ab\uD83D\uDE00", 4));
    }

    @Test
    void utf8LimitStopsBeforeAMultiByteSequence() {
        assertEquals("a", NetworkTextSanitizer.limitUtf8Bytes("a\u00e9", 2));
        assertEquals("", NetworkTextSanitizer.limitUtf8Bytes(null, 5));
    }
}
