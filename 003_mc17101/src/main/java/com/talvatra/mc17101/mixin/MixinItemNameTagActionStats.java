/*
 * Wraps the setCustomNameTag call inside the name tag's entity interaction. Each time that call
 * runs, the interacting player gets one nameTagsUsed action stat and one vanilla use stat for
 * Items.field_151057_cb.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemNameTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemNameTag.class)
public abstract class MixinItemNameTagActionStats {

    @WrapOperation(method = "itemInteractionForEntity",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/entity/EntityLiving;setCustomNameTag(Ljava/lang/String;)V"))
    private void btb$recordNameTagUsed(EntityLiving entity, String name,
                                       Operation<Void> original,
                                       @Local(argsOnly = true) EntityPlayer player) {
        // Apply the name as usual, then count this use once.
        original.call(entity, name);

        // @Local(argsOnly = true) supplies the player parameter of itemInteractionForEntity. Stats
        // are counted only on paths that reach setCustomNameTag, so an interaction that returns
        // before it counts nothing.
        PlayerActionStats.increment(player, PlayerActionStats.nameTagsUsed, 1);
        VanillaUseStatHelper.increment(player, Items.field_151057_cb);
    }
}
