package com.talvatra.mc17101.item;

/** Spawn egg that places a donkey (horse type 1). */
public final class ItemDonkeySpawnEgg extends ItemHorseVariantSpawnEgg {

    private static final int DONKEY_TYPE = 1;

    public ItemDonkeySpawnEgg() {
        super(DONKEY_TYPE, "donkey_egg", "Donkey_Spawn_Egg_JE1_BE1", "mob.horse.donkey.idle");
    }
}
