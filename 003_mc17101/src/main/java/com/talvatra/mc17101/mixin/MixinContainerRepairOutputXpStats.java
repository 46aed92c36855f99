/*
 * Wraps onPickupFromSlot in the second anonymous class of ContainerRepair, so that taking the
 * output counts one anvil operation in PlayerActionStats. Tracked XP charging is opened before the
 * call and closed in finally. If the original call throws, the counter is not incremented.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "net.minecraft.inventory.ContainerRepair$2")
public abstract class MixinContainerRepairOutputXpStats {

    @WrapMethod(method = "onPickupFromSlot")
    private void btb$trackAnvilXp(EntityPlayer player, ItemStack output, Operation<Void> original) {
        PlayerActionStats.beginTrackedXpCharge();
        try {
            original.call(player, output);
            PlayerActionStats.increment(player, PlayerActionStats.anvilOperationsCompleted, 1);
        } finally {
            PlayerActionStats.endTrackedXpCharge();
        }
    }
}
