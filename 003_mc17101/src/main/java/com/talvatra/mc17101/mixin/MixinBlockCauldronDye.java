/*
 * Adds dye baths and washing to the vanilla cauldron and counts related actions. A HEAD injection
 * on onBlockActivated runs the bath logic for dye, straw hats and washable items in a filled
 * cauldron, cancelling the rest when it took the item. Two call wraps count water bucket fills and
 * bottle fills around the first and second level-setting calls. A whole-method wrap counts leather
 * armor whose color was gone after the method, whichever code removed it.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.block.BlockDyedCauldron;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.talvatra.mc17101.item.ItemStrawHat;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.block.BlockCauldron;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cauldron interactions: dye baths, washing dyed items and straw hats in a filled vanilla cauldron,
 * and action stats for washed leather armor, emptied water buckets and filled bottles.
 */
@Mixin(BlockCauldron.class)
public abstract class MixinBlockCauldronDye {

    /**
     * WrapMethod surrounds the whole method, the HEAD injection below included, so the
     * before-and-after color check sees the effect of either.
     */
    @WrapMethod(method = "onBlockActivated")
    private boolean btb$countLeatherArmorWashed(
            final World world, final int x, final int y, final int z,
            final EntityPlayer player, final int side,
            final float hitX, final float hitY, final float hitZ,
            final Operation<Boolean> original) {
        // Applies only to the vanilla cauldron instance, and only when its metadata level is above
        // 0.
        if (((Object) this) == Blocks.field_150383_bp && world.func_72805_g(x, y, z) > 0) {
            final ItemStack held = player.field_71071_by.func_70448_g();
            if (held != null && held.func_77973_b() instanceof ItemArmor) {
                final ItemArmor armor = (ItemArmor) held.func_77973_b();
                // Non-leather armor passes straight through and is not counted.
                if (armor.func_82812_d() != ItemArmor.ArmorMaterial.CLOTH) {
                    return original.call(world, x, y, z, player, side, hitX, hitY, hitZ);
                }
                final boolean hadColor = armor.func_82816_b_(held);
                // Leather armor without color returns true without calling the method, so neither
                // the bath logic nor the original code runs for it.
                if (!hadColor) return true;
                final boolean handled = original.call(world, x, y, z, player, side, hitX, hitY, hitZ);
                // Counted only when the call reports the click as handled and the item no longer
                // has a color afterwards.
                if (handled && !armor.func_82816_b_(held)) {
                    PlayerActionStats.increment(player, PlayerActionStats.leatherArmorWashed, 1);
                }
                return handled;
            }
        }
        return original.call(world, x, y, z, player, side, hitX, hitY, hitZ);
    }

    @WrapOperation(
            method = "onBlockActivated",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/block/BlockCauldron;func_150024_a(Lnet/minecraft/world/World;IIII)V",
                    ordinal = 0))
    private void btb$countWaterBucketFill(
            final BlockCauldron cauldron, final World world, final int x, final int y, final int z,
            final int level, final Operation<Void> original,
            @Local(argsOnly = true) final EntityPlayer player) {
        // The first level-setting call (ordinal 0) is taken as the bucket fill. Both
        // bucketsEmptied and the vanilla use stat for the water bucket are bumped after it.
        original.call(cauldron, world, x, y, z, level);
        PlayerActionStats.increment(player, PlayerActionStats.bucketsEmptied, 1);
        VanillaUseStatHelper.increment(player, Items.field_151131_as); // water bucket
    }

    @WrapOperation(
            method = "onBlockActivated",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/block/BlockCauldron;func_150024_a(Lnet/minecraft/world/World;IIII)V",
                    ordinal = 1))
    private void btb$countBottleFill(
            final BlockCauldron cauldron, final World world, final int x, final int y, final int z,
            final int level, final Operation<Void> original,
            @Local(argsOnly = true) final EntityPlayer player) {
        original.call(cauldron, world, x, y, z, level);
        // Bottle fills go into PlayerActionStats only outside creative mode, while the glass
        // bottle use stat is bumped in every case.
        if (!player.field_71075_bZ.field_75098_d) {
            PlayerActionStats.increment(player, PlayerActionStats.bottlesFilled, 1);
        }
        VanillaUseStatHelper.increment(player, Items.field_151069_bo); // glass bottle
    }

    @Inject(method = "onBlockActivated", at = @At("HEAD"), cancellable = true)
    private void btb$startDyeBath(
            final World world, final int x, final int y, final int z,
            final EntityPlayer player, final int side,
            final float hitX, final float hitY, final float hitZ,
            final CallbackInfoReturnable<Boolean> cir) {
        // This is an exact instance check, so other BlockCauldron subclasses skip the bath logic
        // entirely.
        if (((Object) this) != Blocks.field_150383_bp) return;
        final ItemStack held = player.field_71071_by.func_70448_g();
        if (held == null) return;
        // Bath logic needs a level above 0. Returning true cancels the rest of onBlockActivated.
        if (world.func_72805_g(x, y, z) > 0 && btb$bathUse(world, x, y, z, player, held)) {
            cir.setReturnValue(true);
            return;
        }
        // On the client, a held block item reports no interaction.
        if (world.field_72995_K && held.func_77973_b() instanceof ItemBlock) {
            // Setting false also cancels the method, so the original code does not run for that
            // click.
            cir.setReturnValue(false);
        }
    }

    private boolean btb$bathUse(final World world, final int x, final int y, final int z,
                                final EntityPlayer player, final ItemStack held) {
        // Tests run in order: dye, then straw hat, then other washable items. An item caught by an
        // earlier test never reaches a later one. World changes happen only on the server, yet
        // true is returned on both sides, so both cancel the original code.
        if (held.func_77973_b() == Items.field_151100_aR) {// dye
            if (!world.field_72995_K) BlockDyedCauldron.dyeVanillaCauldron(world, x, y, z, player, held);
            return true;
        } else if (held.func_77973_b() instanceof ItemStrawHat) {
            final ItemStrawHat hat = (ItemStrawHat) held.func_77973_b();
            // A straw hat without color, or any hat on the client, still returns true, which keeps
            // the original code from acting on it. On the server a colored hat loses its color and
            // the level drops by one, e.g. 3 to 2.
            if (!world.field_72995_K && hat.func_82816_b_(held)) {
                hat.func_82815_c(held);
                ((BlockCauldron) (Object) this).func_150024_a(world, x, y, z, world.func_72805_g(x, y, z) - 1);
            }
            return true;
        } else if (BlockDyedCauldron.isWashable(held)) {
            if (!world.field_72995_K) BlockDyedCauldron.washInVanillaCauldron(world, x, y, z, player, held);
            return true;
        }
        // False leaves the click to the caller, which applies the client ItemBlock rule or lets
        // the original method run.
        return false;
    }
}
