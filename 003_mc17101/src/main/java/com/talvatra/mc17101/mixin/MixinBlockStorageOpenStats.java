/*
 * Counts chest and ender chest openings by comparing the server player's field_71070_bA container
 * before and after the wrapped displayGUIChest call. A different container that is a
 * ContainerChest means a GUI actually opened. The block type then chooses enderChestsOpened or
 * chestsOpened, and one BlockChest variant adds a trappedChestsTriggered count.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.BlockChest;
import net.minecraft.block.BlockEnderChest;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IInventory;
import net.minecraft.stats.StatBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin({ BlockChest.class, BlockEnderChest.class })
public abstract class MixinBlockStorageOpenStats {

    @WrapOperation(
        method = "onBlockActivated",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/entity/player/EntityPlayer;displayGUIChest(Lnet/minecraft/inventory/IInventory;)V"))
    private void btb$countOpenedStorage(EntityPlayer player, IInventory inventory, Operation<Void> original) {
        // Captured first because only a change of identity shows that the call opened something;
        // players that are not EntityPlayerMP get null here and return right after the call.
        Container before = player instanceof EntityPlayerMP ? ((EntityPlayerMP) player).field_71070_bA : null;

        original.call(player, inventory);

        if (!(player instanceof EntityPlayerMP)) {
            return;
        }

        Container after = ((EntityPlayerMP) player).field_71070_bA;
        if (after != before && after instanceof ContainerChest) {
            StatBase statistic = (Object) this instanceof BlockEnderChest ? PlayerActionStats.enderChestsOpened
                : PlayerActionStats.chestsOpened;

            PlayerActionStats.increment(
                player,
                statistic,
                1);

            // Applies only to a BlockChest whose field_149956_a equals 1, and comes on top of
            // chestsOpened, so one such opening raises two statistics by one each.
            if ((Object) this instanceof BlockChest && ((BlockChest) (Object) this).field_149956_a == 1) {
                PlayerActionStats.increment(
                    player,
                    PlayerActionStats.trappedChestsTriggered,
                    1);
            }
        }
    }
}
