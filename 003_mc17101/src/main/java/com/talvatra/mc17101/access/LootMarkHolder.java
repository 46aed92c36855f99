/*
 * Declares a getter and setter for a LootMark attached to the implementer.
 */
package com.talvatra.mc17101.access;

import com.talvatra.mc17101.world.loot.LootMark;

public interface LootMarkHolder {
    LootMark btb$lootMark();

    void btb$setLootMark(LootMark mark);
}
