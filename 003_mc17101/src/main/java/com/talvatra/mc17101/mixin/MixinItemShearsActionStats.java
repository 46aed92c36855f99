/*
 * Wraps the shearable's onSheared call during entity shearing to record per-player stats after the
 * shear: sheep and mooshrooms each feed their own PlayerActionStats counter, and every wrapped
 * call also counts one use via VanillaUseStatHelper. Drops from the original call are returned
 * unchanged.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.ArrayList;

import net.minecraft.entity.passive.EntityMooshroom;
import net.minecraft.entity.passive.EntitySheep;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemShears;
import net.minecraft.item.ItemStack;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.common.IShearable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemShears.class)
public abstract class MixinItemShearsActionStats {

    /**
     * remap = false because the target is a Forge interface method, whose name is not remapped.
     */
    @WrapOperation(
            method = "itemInteractionForEntity",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraftforge/common/IShearable;onSheared(Lnet/minecraft/item/ItemStack;Lnet/minecraft/world/IBlockAccess;IIII)Ljava/util/ArrayList;",
                     remap = false))
    private ArrayList<ItemStack> btb$recordSheepSheared(IShearable shearable,
                                                         ItemStack shears,
                                                         IBlockAccess world,
                                                         int x, int y, int z, int fortune,
                                                         Operation<ArrayList<ItemStack>> original,
                                                         @Local(argsOnly = true) EntityPlayer player) {
        // The original runs first, so stats count only calls that did not throw, whatever the
        // drops list holds.
        ArrayList<ItemStack> drops = original.call(shearable, shears, world, x, y, z, fortune);
        if (shearable instanceof EntitySheep) {
            PlayerActionStats.increment(player, PlayerActionStats.sheepSheared, 1);
        } else if (shearable instanceof EntityMooshroom) {
            PlayerActionStats.increment(player, PlayerActionStats.mooshroomsSheared, 1);
        }
        // Counted for every wrapped call, including shearables that are neither sheep nor
        // mooshroom and so bump no PlayerActionStats counter.
        VanillaUseStatHelper.increment(player, Items.field_151097_aZ);
        return drops;
    }
}
