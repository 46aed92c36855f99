/*
 * Adds to villagersTalkedTo only when interact's displayGUIMerchant call really opened a merchant
 * screen. The player's field_71070_bA is captured before the wrapped call and compared afterwards.
 * The counter increments only for an EntityPlayerMP whose field_71070_bA now holds a different
 * object that is a ContainerMerchant.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.IMerchant;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerMerchant;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityVillager.class)
public abstract class MixinEntityVillagerConversationStats {

    @WrapOperation(method = "interact", at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/player/EntityPlayer;displayGUIMerchant(Lnet/minecraft/entity/IMerchant;Ljava/lang/String;)V"))
    private void btb$countMerchantGuiOpen(EntityPlayer player, IMerchant merchant, String displayName, Operation<Void> original) {
        // Must be read before the call, since the identity comparison needs the old container.
        // Players that are not EntityPlayerMP get null here and return right after the call.
        Container before = player instanceof EntityPlayerMP ? ((EntityPlayerMP) player).field_71070_bA : null;
        original.call(player, merchant, displayName);
        if (!(player instanceof EntityPlayerMP)) return;
        Container after = ((EntityPlayerMP) player).field_71070_bA;
        if (after != before && after instanceof ContainerMerchant) {
            PlayerActionStats.increment(player, PlayerActionStats.villagersTalkedTo, 1);
        }
    }
}
