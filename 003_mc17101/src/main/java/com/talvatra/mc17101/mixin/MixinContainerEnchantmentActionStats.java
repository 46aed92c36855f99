/*
 * Counts successful enchantings in PlayerActionStats by wrapping enchantItem. Slot 0 of
 * field_75168_e is copied before the call, so later changes to that stack cannot alter the
 * snapshot, and it is compared with slot 0 afterwards. The counter rises only on a true result
 * with a changed item or changed enchantment data. Tracked XP charging is opened before the call
 * and closed in finally, even if the call throws.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ContainerEnchantment;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ContainerEnchantment.class)
public abstract class MixinContainerEnchantmentActionStats {

    @Shadow public IInventory field_75168_e;

    @WrapMethod(method = "enchantItem")
    private boolean btb$trackEnchantingXp(EntityPlayer player, int option, Operation<Boolean> original) {
        ItemStack before = field_75168_e.func_70301_a(0);
        before = before == null ? null : before.func_77946_l();

        PlayerActionStats.beginTrackedXpCharge();
        try {
            boolean enchanted = original.call(player, option);
            ItemStack after = field_75168_e.func_70301_a(0);
            if (enchanted && btb$itemOrEnchantmentsChanged(before, after)) {
                PlayerActionStats.increment(player, PlayerActionStats.itemsEnchanted, 1);
            }
            return enchanted;
        } finally {
            PlayerActionStats.endTrackedXpCharge();
        }
    }

    private static boolean btb$itemOrEnchantmentsChanged(ItemStack before, ItemStack after) {
        // Two nulls count as unchanged and exactly one null counts as changed.
        if (before == null || after == null) return before != after;
        return before.func_77973_b() != after.func_77973_b() || !ItemStack.func_77970_a(before, after);
    }
}
