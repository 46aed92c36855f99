package com.talvatra.mc17101.core;

import java.lang.reflect.Method;

/**
 * Sign text helpers: color-code aware length measurement (using GTNHLib's character counter when it
 * is present and handles {@code &} codes, else an own counter), conversion of {@code &} codes to
 * {@code §} codes, and the scale for lines wider than the vanilla line.
 */
public final class SignText {

    /** Vanilla line length. */
    public static final int VANILLA_LINE_LENGTH = 15;
    public static final int MAX_LINE_LENGTH = 30;
    public static final int MAX_LINE_WIDTH = 3 * 30;
    public static final int MAX_RAW_LINE_LENGTH = 90;
    /** Cached GTNHLib counter method, or null -- see {@link #visibleLength}. */
    private static volatile Method packCounter;
    private static volatile boolean packCounterLookedUp;
    /** Whether the GTNHLib counter treats {@code &x} as a format code. */
    private static volatile boolean packCounterHandlesAmp;

    private SignText() {
    }

    /** Number of visible characters in {@code raw}, not counting {@code §} or {@code &} format codes. */
    public static int visibleLength(String raw) {
        if (raw == null) {
            return 0;
        }
        Method counter = packCounter();
        if (counter != null) {
            try {
                // The probe repeats on every call until "&a" counts as 0; a counter that counts &
                // codes is never used.
                if (!packCounterHandlesAmp) {
                    // only use the library counter if it also skips {@code &x} codes
                    packCounterHandlesAmp = (Integer) counter.invoke(null, "&a") == 0;
                }
                if (packCounterHandlesAmp) {
                    return (Integer) counter.invoke(null, raw);
                }
            } catch (Throwable broken) {
                // A failing call disables the library counter for good, since packCounterLookedUp
                // stays true and no new lookup happens.
                packCounter = null; // unusable: fall through to the own counter
            }
        }
        int count = 0;
        for (int i = 0; i < raw.length(); i++) {
            // Example: "§aHi&" counts 3: the §a pair is skipped and a trailing & with no letter
            // after it is counted.
            if (isCodeAt(raw, i)) {
                i++; // skip the code letter as well
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * Converts every {@code &} that is directly followed by a format character into {@code §};
     * other ampersands stay as typed.
     */
    public static String withSectionCodes(String raw) {
        if (raw == null || raw.indexOf('&') < 0) {
            return raw;
        }
        StringBuilder out = new StringBuilder(raw);
        // The loop stops before the last character, so a trailing & is kept as typed.
        for (int i = 0; i < out.length() - 1; i++) {
            if (out.charAt(i) == '&' && isCodeLetter(out.charAt(i + 1))) {
                out.setCharAt(i, '§');
                i++; // skip the code letter
            }
        }
        return out.toString();
    }

    /** Whether a {@code §} or {@code &} directly followed by a format character starts at {@code i}. */
    private static boolean isCodeAt(String text, int i) {
        char c = text.charAt(i);
        return (c == '\u00a7' || c == '&') && i + 1 < text.length() && isCodeLetter(text.charAt(i + 1));
    }

    private static boolean isCodeLetter(char letter) {
        // Both lower and upper case code letters are accepted.
        return "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(letter) >= 0;
    }

    private static Method packCounter() {
        if (!packCounterLookedUp) {
            try {
                packCounter = Class.forName("com.gtnewhorizon.gtnhlib.util.font.FontRendering")
                    .getMethod("countVisibleChars", String.class);
            } catch (Throwable absent) {
                packCounter = null; // library not present: own counter
            }
            // Set whether or not the lookup succeeded, so a missing class is searched for only
            // once.
            packCounterLookedUp = true;
        }
        return packCounter;
    }

    /**
     * Scale that makes a line of {@code stringWidth} pixels fit into {@code lineWidth}; lines that
     * already fit get 1.
     */
    public static float scaleFor(int stringWidth, int lineWidth) {
        // Example: a 120 pixel line in 90 pixels scales to 0.75; the stringWidth > 0 test avoids
        // dividing by zero when lineWidth is negative.
        return stringWidth > lineWidth && stringWidth > 0 ? (float) lineWidth / stringWidth : 1.0f;
    }
}
