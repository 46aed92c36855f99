package com.talvatra.mc17101.item;

/** Spawn egg that places a mule (horse type 2). */
public final class ItemMuleSpawnEgg extends ItemHorseVariantSpawnEgg {

    private static final int MULE_TYPE = 2;

    public ItemMuleSpawnEgg() {
        // Mules use the donkey sound, as the older ItemMuleEgg did.
        super(MULE_TYPE, "mule_egg", "Mule_Spawn_Egg_JE1_BE1", "mob.horse.donkey.idle");
    }
}
