package com.talvatra.mc17101.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Sign lines: visible length without format codes, and typed & codes turned into section codes. */
class SignTextTest {

    @Test
    void formatCodesDoNotCountAndOnlyRealCodesAreConverted() {
        assertEquals(3, SignText.visibleLength("\u00a7aHi&"));
        assertEquals(6, SignText.visibleLength("&lBold&Z"));
        assertEquals("\u00a7cRed & \u00a7Lbig &", SignText.withSectionCodes("&cRed & &Lbig &"));
        assertEquals(0.75f, SignText.scaleFor(120, 90));
        assertEquals(1.0f, SignText.scaleFor(80, 90));
    }
}
