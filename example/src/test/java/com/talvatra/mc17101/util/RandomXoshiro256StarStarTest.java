/*
 * Checks the random that the mod puts in Item's shared field during boot, using a fixed state and
 * a fixed seed with known outputs. The finally block reseeds the shared instance so that later
 * code does not start from a fixed state.
 */
package com.talvatra.mc17101.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.example.ModFixture;

import net.minecraft.item.Item;

import org.junit.jupiter.api.Test;

/** The item RNG the mod installs in preInit: xoshiro256**, seeded through SplitMix64. */
class RandomXoshiro256StarStarTest {

    /** Reads the items' shared random, as item code does. */
    private static final class ItemRandom extends Item {
        /**
         * A subclass can reach Item's protected static random field.
         */
        static Object get() {
            return field_77697_d;
        }
    }

    @Test
    void theItemRandomGivesTheReferenceSequenceAndExpandsItsSeed() {
        ModFixture.console();
        assertTrue(ItemRandom.get() instanceof SharedRandomXoshiro256StarStar, String.valueOf(ItemRandom.get()));
        RandomXoshiro256StarStar random = (RandomXoshiro256StarStar) ItemRandom.get();
        try {
            random.setState(1L, 2L, 3L, 4L);
            long[] out = new long[4];
            for (int i = 0; i < out.length; i++) out[i] = random.nextLong();
            // xoshiro256** outputs rotl(s1 * 5, 7) * 9. With s1 = 2 that is 10 shifted left 7 =
            // 1280, and 1280 * 9 = 11520. After one step s1 = 2 ^ (3 ^ 1) = 0, so the second
            // output is 0.
            assertArrayEquals(new long[] {11520L, 0L, 1509978240L, 1215971899390074240L}, out);

            random.setSeed(0L);
            assertEquals(-7355399402456485196L, random.nextLong());
            // Ints take the top 32 bits of the next output.
            RandomXoshiro256StarStar twin = new RandomXoshiro256StarStar(0L);
            // Skipping the twin's first long lines both generators up on the second output after
            // seed 0.
            twin.nextLong();
            assertEquals((int) (twin.nextLong() >>> 32), random.nextInt());
        } finally {
            random.setSeed(System.nanoTime());
        }
    }
}
