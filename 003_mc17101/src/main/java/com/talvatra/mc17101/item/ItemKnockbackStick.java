/*
 * Single-stack melee item with 32 uses and enchantability 15. A left-click on a living entity
 * hands the hit to KnockbackStickHandler.whack. It can be repaired with Items.field_151123_aH or
 * any stack in the slimeball ore dictionary group.
 */
package com.talvatra.mc17101.item;

import com.talvatra.mc17101.handler.gameplay.KnockbackStickHandler;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.oredict.OreDictionary;

public final class ItemKnockbackStick extends Item {

    public static final int DURABILITY = 32;
    private static final int ENCHANTABILITY = 15;

    public ItemKnockbackStick() {
        func_77655_b("knockback_stick");
        func_111206_d("mc17101:knockback_stick");
        func_77625_d(1);
        func_77656_e(DURABILITY);
        func_77664_n();
        func_77637_a(CreativeTabs.field_78037_j);
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, EntityPlayer player, Entity entity) {
        // Non-living targets return false, so the stick adds nothing to hits on them.
        if (!(entity instanceof EntityLivingBase)) {
            return false;
        }

        // whack runs only when field_72995_K is false, yet true is returned for living targets on
        // both sides.
        if (!player.field_70170_p.field_72995_K) {
            KnockbackStickHandler.whack(player, stack, (EntityLivingBase) entity);
        }

        return true;
    }

    @Override
    public int func_77619_b() {
        return ENCHANTABILITY;
    }

    @Override
    public boolean func_82789_a(ItemStack toRepair, ItemStack repair) {
        // A null repair stack cannot match, so it is rejected before any item or ore lookup.
        if (repair == null) {
            return false;
        }

        if (repair.func_77973_b() == Items.field_151123_aH) {
            return true;
        }

        // Checks each ore ID of the repair stack; a stack with no IDs skips the loop and falls
        // through to false.
        for (int id : OreDictionary.getOreIDs(repair)) {
            if ("slimeball".equals(OreDictionary.getOreName(id))) {
                return true;
            }
        }
        return false;
    }
}
