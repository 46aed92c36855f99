/*
 * Gives fixed furnace burn times to a boat, wooden door, ladder, sign, wooden button, bowl and
 * coal block, matched by item identity. A null stack or any other item returns 0, so this handler
 * adds nothing for it. The coal block's 14400 is 72 times the 200 of the door or sign.
 */
package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.IFuelHandler;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public final class FuelHandler implements IFuelHandler {

    private static final int BOAT_BURN_TIME = 400;
    private static final int WOODEN_DOOR_BURN_TIME = 200;
    private static final int LADDER_BURN_TIME = 300;
    private static final int SIGN_BURN_TIME = 200;
    private static final int WOODEN_BUTTON_BURN_TIME = 100;
    private static final int BOWL_BURN_TIME = 100;
    private static final int COAL_BLOCK_BURN_TIME = 14400;

    @Override
    public int getBurnTime(ItemStack fuel) {
        if (fuel == null) { return 0; }

        Item item = fuel.func_77973_b();
        if (item == Items.field_151124_az) { return BOAT_BURN_TIME; }
        if (item == Items.field_151135_aq) { return WOODEN_DOOR_BURN_TIME; }
        // Ladder, button and coal block are blocks, so their item form is looked up from the block
        // before the identity comparison.
        if (item == Item.func_150898_a(Blocks.field_150468_ap)) { return LADDER_BURN_TIME; }
        if (item == Items.field_151155_ap) { return SIGN_BURN_TIME; }
        if (item == Item.func_150898_a(Blocks.field_150471_bO)) { return WOODEN_BUTTON_BURN_TIME; }
        if (item == Items.field_151054_z) { return BOWL_BURN_TIME; }
        if (item == Item.func_150898_a(Blocks.field_150402_ci)) { return COAL_BLOCK_BURN_TIME; }

        return 0;
    }

}
