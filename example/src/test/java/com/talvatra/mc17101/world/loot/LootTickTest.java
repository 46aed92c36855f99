/*
 * Checks that LootChests.noteCategory stamps a later onFilled only within the same server tick.
 * The first fill directly after a note gets the category. A note followed by a ModFixture.run("")
 * leaves the next fill unmarked.
 */
package com.talvatra.mc17101.world.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talvatra.mc17101.example.BlockWorld;
import com.talvatra.mc17101.example.ModFixture;

import net.minecraft.tileentity.TileEntityChest;

import org.junit.jupiter.api.Test;

/** The loot category a fill noted lasts only to the end of the server tick, as the mod registered LootChests.TickEnd. */
class LootTickTest {

    private static TileEntityChest chestIn(BlockWorld world, int x) {
        TileEntityChest chest = new TileEntityChest();
        // The chest is placed in the world at (x, 64, 0) so each fill targets a chest at its own
        // position.
        world.func_147455_a(x, 64, 0, chest);
        return chest;
    }

    @Test
    void aNotedCategoryStampsTheNextFillOfTheSameTickOnly() {
        BlockWorld world = new BlockWorld(0);
        TileEntityChest filledNow = chestIn(world, 0);
        TileEntityChest filledLater = chestIn(world, 2);
        LootChests.noteCategory("dungeonChest");
        LootChests.onFilled(filledNow);
        assertEquals("dungeonChest", LootChests.markOf(filledNow).category());

        LootChests.noteCategory("dungeonChest");
        // Running an empty command completes a server tick, and the tick-end handler drops the
        // noted category.
        ModFixture.run("");
        LootChests.onFilled(filledLater);
        assertNull(LootChests.markOf(filledLater));
    }
}
