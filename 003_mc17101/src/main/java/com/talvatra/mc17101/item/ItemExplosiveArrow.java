package com.talvatra.mc17101.item;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;

/**
 * Explosive arrow ammunition item.
 */
public final class ItemExplosiveArrow extends Item {

    public ItemExplosiveArrow() {
        this.func_77655_b("explosive_arrow");
        this.func_111206_d("mc17101:explosive_arrow");
        this.func_77637_a(CreativeTabs.field_78037_j);
    }

    /**
     * Randomised pitch of the bow shot sound for the given draw strength.
     */
    public static float getBowSoundPitch(float charge) {
        // Charge 0 gives a pitch of 1/1.6 to 1/1.2, about 0.625 to 0.833. A charge of 1.0 adds 0.5
        // to that.
        return 1.0F / (field_77697_d.nextFloat() * 0.4F + 1.2F) + charge * 0.5F;
    }
}
