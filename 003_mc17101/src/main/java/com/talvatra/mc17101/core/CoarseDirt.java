package com.talvatra.mc17101.core;

import net.minecraft.block.BlockDirt;

/*
 * Coarse dirt as a metadata variant of the vanilla dirt block.
 */
public final class CoarseDirt {

    /** Metadata value of coarse dirt. */
    public static final int META = 1;

    /** Slot in BlockDirt's variant name table that gets the coarse name. */
    private static final int VARIANT_NAME_SLOT = 1;

    private CoarseDirt() {
    }

    /** Gives metadata value 1 the variant name "coarse", if the table has that slot. */
    public static void installVariantName() {
        // The length guard leaves a shorter name table untouched instead of throwing
        // ArrayIndexOutOfBoundsException.
        if (BlockDirt.field_150009_a.length > VARIANT_NAME_SLOT) {
            BlockDirt.field_150009_a[VARIANT_NAME_SLOT] = "coarse";
        }
    }
}
