package com.talvatra.mc17101.item;

import com.talvatra.mc17101.core.VanillaUseStatHelper;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.EnumAction;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * A bottle of milk, filled from a cow with a glass bottle. Drinking it clears every potion effect,
 * like the milk bucket, and gives the empty glass bottle back.
 */
public final class ItemMilkBottle extends Item {

    private static final int USE_DURATION = 32;

    public ItemMilkBottle() {
        this.func_77655_b("milk_bottle");
        this.func_111206_d("mc17101:milk_bottle");
        this.func_77625_d(1);
        this.func_77637_a(CreativeTabs.field_78038_k);
    }

    @Override
    public ItemStack func_77654_b(ItemStack stack, World world, EntityPlayer player) {
        if (!player.field_71075_bZ.field_75098_d) {
            --stack.field_77994_a;
        }
        if (!world.field_72995_K) {
            player.func_70674_bp();
            VanillaUseStatHelper.increment(player, this);
        }
        if (player.field_71075_bZ.field_75098_d) {
            return stack;
        }
        // A single bottle turns into the glass bottle in the hand; from a larger stack the glass
        // bottle goes into the inventory instead.
        if (stack.field_77994_a <= 0) {
            return new ItemStack(Items.field_151069_bo);
        }
        player.field_71071_by.func_70441_a(new ItemStack(Items.field_151069_bo));
        return stack;
    }

    @Override
    public int func_77626_a(ItemStack stack) {
        return USE_DURATION;
    }

    @Override
    public EnumAction func_77661_b(ItemStack stack) {
        return EnumAction.drink;
    }

    @Override
    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        player.func_71008_a(stack, func_77626_a(stack));
        return stack;
    }
}
