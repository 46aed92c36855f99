/*
 * Replaces the power argument that onCraftMatrixChanged passes to calcItemStackEnchantability with
 * a value that EnchantShelves computes from the table's world and position. The Random, the seed
 * argument and the item stack pass through as received, so vanilla's own level roll runs on the
 * new power.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.EnchantShelves;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Random;

import net.minecraft.inventory.ContainerEnchantment;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The enchanting power handed to calcItemStackEnchantability comes from EnchantShelves instead of
 * the vanilla bookshelf count. Only this call is changed; EnchantmentHelper itself is untouched.
 */
@Mixin(ContainerEnchantment.class)
public abstract class MixinContainerEnchantmentShelves {

    /**
     * These shadowed fields are the World and three ints that are handed, in this order, to
     * EnchantShelves.power.
     */
    @Shadow private World field_75172_h;
    @Shadow private int field_75173_i;
    @Shadow private int field_75170_j;
    @Shadow private int field_75171_k;

    @WrapOperation(
            method = "onCraftMatrixChanged",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/enchantment/EnchantmentHelper;calcItemStackEnchantability"
                            + "(Ljava/util/Random;IILnet/minecraft/item/ItemStack;)I"))
    private int btb$levelsFromShelvesThatCount(Random random, int renderSeed, int power, ItemStack stack,
                                               Operation<Integer> original) {
        // The incoming power is ignored, and EnchantShelves.power is called once for each wrapped
        // call. If it returns a fractional value, the int cast truncates toward zero, so 14.7
        // becomes 14.
        int levels = (int) EnchantShelves.power(this.field_75172_h,
                                                this.field_75173_i, this.field_75170_j, this.field_75171_k);
        return original.call(random, renderSeed, levels, stack);
    }
}
