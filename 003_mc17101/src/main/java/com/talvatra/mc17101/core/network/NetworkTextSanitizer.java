/*
 * Cleans text received over the network. sanitize drops each section-sign formatting code together
 * with the character after it. It turns control, format and separator characters and unpaired
 * surrogates into spaces, then caps the result at a character count and trims it. limitUtf8Bytes
 * cuts text to a UTF-8 byte budget at a character boundary.
 */
package com.talvatra.mc17101.core.network;

import java.nio.charset.StandardCharsets;

/** Bounds network-supplied text. */
public final class NetworkTextSanitizer {

    private NetworkTextSanitizer() {}

    public static String sanitize(String value, int maximumLength) {
        if (value == null || maximumLength <= 0) return "";
        StringBuilder safe = new StringBuilder(Math.min(value.length(), maximumLength));
        boolean skipFormattingCode = false;
        // The length check stops copying once the cap is reached. The final trim can make the
        // result shorter still, e.g. "§aHi " with cap 10 skips "§a" and trims to "Hi".
        for (int i = 0; i < value.length() && safe.length() < maximumLength; i++) {
            char ch = value.charAt(i);
            if (skipFormattingCode) {
                skipFormattingCode = false;
                continue;
            }
            if (ch == '\u00a7') {
                skipFormattingCode = true;
                continue;
            }
            if (Character.isHighSurrogate(ch)) {
                boolean paired = i + 1 < value.length()
                        && Character.isLowSurrogate(value.charAt(i + 1));
                // A pair is kept only when both halves fit, so the output never ends in half a
                // pair. Otherwise one space stands in, and the low half is still consumed.
                if (paired && safe.length() + 2 <= maximumLength) {
                    safe.append(ch).append(value.charAt(i + 1));
                } else {
                    safe.append(' ');
                }
                if (paired) i++;
                continue;
            }
            if (Character.isLowSurrogate(ch)) {
                safe.append(' ');
                continue;
            }

            int type = Character.getType(ch);
            if (Character.isISOControl(ch)
                    || type == Character.FORMAT
                    || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR
                    || ch == 0x7F) {
                safe.append(' ');
            } else {
                safe.append(ch);
            }
        }
        return safe.toString().trim();
    }

    /**
     * Limits untrusted text to a UTF-8 payload budget without splitting a multi-byte sequence.
     */
    public static String limitUtf8Bytes(String value, int maximumBytes) {
        if (value == null || maximumBytes <= 0) return "";
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        if (encoded.length <= maximumBytes) return value;

        // Backs up over UTF-8 continuation bytes (10xxxxxx) so the cut lands just before a lead
        // byte. For example, "aé" with budget 2 encodes to 61 C3 A9, so end moves from 2 to 1,
        // giving "a".
        int end = maximumBytes;
        while (end > 0 && (encoded[end] & 0xC0) == 0x80) end--;
        return new String(encoded, 0, end, StandardCharsets.UTF_8);
    }
}
