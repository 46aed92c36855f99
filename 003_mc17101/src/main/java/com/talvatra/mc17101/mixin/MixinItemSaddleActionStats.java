package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.talvatra.mc17101.entity.IColoredSaddle;
import com.talvatra.mc17101.entity.SaddleColorData;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.passive.EntityPig;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemSaddle;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Saddle colour persistence and saddling stats for {@link ItemSaddle}.
 *
 * <p>Wraps the {@code setSaddled} call in {@code itemInteractionForEntity}: on the server the saddle's colour
 * is stored on pigs that implement {@link IColoredSaddle}, and every saddling counts towards
 * {@link PlayerActionStats#animalsSaddled} and the vanilla use stat of the saddle item. {@code hitEntity}
 * is wrapped as well, so a pig that becomes saddled by a player's hit is counted too.</p>
 */
@Mixin(ItemSaddle.class)
public abstract class MixinItemSaddleActionStats {

    /**
     * Runs in place of the setSaddled call, so the pig is only saddled because original is called
     * here.
     */
    @WrapOperation(
            method = "itemInteractionForEntity",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/entity/passive/EntityPig;setSaddled(Z)V"))
    private void btb$countPigSaddled(EntityPig pig, boolean saddled, Operation<Void> original,
            @Local(argsOnly = true) EntityPlayer player, @Local(argsOnly = true) ItemStack saddle) {
        // Saddle first, then store the colour, so the colour is only written to a pig that is
        // already saddled.
        original.call(pig, saddled);
        // Server only: copy the saddle's colour onto the pig.
        if (saddled && !pig.field_70170_p.field_72995_K && pig instanceof IColoredSaddle) {
            ((IColoredSaddle) pig).btb$setSaddleColor(SaddleColorData.get(saddle));
        }
        // A call with false changes neither colour nor stats.
        if (saddled) {
            PlayerActionStats.increment(player, PlayerActionStats.animalsSaddled, 1);
            VanillaUseStatHelper.increment(player, Items.field_151141_av);
        }
    }

    /**
     * Counts a pig that was unsaddled before and saddled after {@code hitEntity}, when a player hit it.
     */
    @WrapMethod(method = "hitEntity")
    private boolean btb$countPigSaddledByHit(ItemStack saddle, EntityLivingBase target,
            EntityLivingBase attacker, Operation<Boolean> original) {
        // Read before the original call so that only a change from unsaddled to saddled is
        // counted. A pig that was already saddled, or any other target, counts nothing.
        final boolean wasSaddled = target instanceof EntityPig && ((EntityPig) target).func_70901_n();
        final boolean result = original.call(saddle, target, attacker);
        // Attackers that are not players are not counted.
        if (!wasSaddled && target instanceof EntityPig && ((EntityPig) target).func_70901_n()
                && attacker instanceof EntityPlayer) {
            PlayerActionStats.increment((EntityPlayer) attacker, PlayerActionStats.animalsSaddled, 1);
        }
        return result;
    }
}
