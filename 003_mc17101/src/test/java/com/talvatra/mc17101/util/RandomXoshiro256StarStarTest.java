package com.talvatra.mc17101.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The item RNG: the xoshiro256** reference outputs and its SplitMix64 seeding. */
class RandomXoshiro256StarStarTest {

    @Test
    void givesTheReferenceSequenceFromAFixedState() {
        RandomXoshiro256StarStar random = new RandomXoshiro256StarStar(0L);
        random.setState(1L, 2L, 3L, 4L);
        long[] out = new long[4];
        for (int i = 0; i < out.length; i++) out[i] = random.nextLong();
        assertArrayEquals(new long[] {11520L, 0L, 1509978240L, 1215971899390074240L}, out);
    }

    @Test
    void seedIsExpandedWithSplitMix64AndIntsUseTheTopBits() {
        RandomXoshiro256StarStar seeded = new RandomXoshiro256StarStar(0L);
        RandomXoshiro256StarStar manual = new RandomXoshiro256StarStar(1L);
        manual.setState(0xE220A8397B1DCDAFL, 0x6E789E6AA1B965F4L, 0x06C45D188009454FL, 0xF88BB8A8724C81ECL);
        assertEquals(-7355399402456485196L, seeded.nextLong());
        assertEquals(-7355399402456485196L, manual.nextLong());
        assertEquals((int) (manual.nextLong() >>> 32), seeded.nextInt());
    }
}
