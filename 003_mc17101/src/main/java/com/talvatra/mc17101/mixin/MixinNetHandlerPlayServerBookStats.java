/*
 * Counts signed books around the func_150996_a call in processVanilla250Packet. It notes whether
 * the stack holds Items.field_151099_bA with Items.field_151164_bB as the replacement, makes the
 * call, and raises PlayerActionStats.booksSigned by 1 for field_147369_b only if the stack then
 * holds field_151164_bB.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetHandlerPlayServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(NetHandlerPlayServer.class)
public abstract class MixinNetHandlerPlayServerBookStats {

    @Shadow public EntityPlayerMP field_147369_b;

    @WrapOperation(method = "processVanilla250Packet", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/item/ItemStack;func_150996_a(Lnet/minecraft/item/Item;)V"))
    private void btb$countSignedBook(ItemStack book, Item replacement, Operation<Void> original) {
        // This is evaluated before the call because afterwards the stack's item has already been
        // replaced and the previous item can no longer be read.
        boolean signing = book != null &&
                book.func_77973_b() == Items.field_151099_bA &&
                replacement == Items.field_151164_bB;
        original.call(book, replacement);
        // Rechecking the item counts only swaps that took effect. Since signing is false for a
        // null stack, the short-circuit keeps func_77973_b from being called on null here.
        if (signing && book.func_77973_b() == Items.field_151164_bB) {
            PlayerActionStats.increment(this.field_147369_b, PlayerActionStats.booksSigned, 1);
        }
    }
}
