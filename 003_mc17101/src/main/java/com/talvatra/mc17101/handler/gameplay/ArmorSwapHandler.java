/*
 * On a right-click into air on the server, swaps a single held armor piece with the piece already
 * worn in the matching slot. Nothing happens unless func_70093_af() is true, the held item is an
 * ItemArmor with a type from 0 to 3, and that slot is occupied.
 */
package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public final class ArmorSwapHandler {

    private static final int MAX_ARMOR_SLOT_INDEX = 3;
    private static final int ARMOR_STACK_SIZE = 1;
    private static final int ARMOR_SLOT_OFFSET = 1;

    @SubscribeEvent
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.action != PlayerInteractEvent.Action.RIGHT_CLICK_AIR) return;
        if (event.world.field_72995_K) return;

        EntityPlayer player = event.entityPlayer;
        if (!player.func_70093_af()) return;

        ItemStack heldStack = player.func_70694_bm();
        if (heldStack == null) return;
        if (!(heldStack.func_77973_b() instanceof ItemArmor)) return;

        ItemArmor heldArmor = (ItemArmor) heldStack.func_77973_b();
        int armorType = heldArmor.field_77881_a;

        if (armorType < 0 || armorType > MAX_ARMOR_SLOT_INDEX) return;

        // Maps the armor type to a reversed slot index. For example, type 0 gives slot 3 and
        // equipment index 4 after ARMOR_SLOT_OFFSET, while type 3 gives slot 0 and index 1.
        int invSlot = MAX_ARMOR_SLOT_INDEX - armorType;
        ItemStack equippedStack = player.field_71071_by.func_70440_f(invSlot);

        if (equippedStack == null) return;

        ItemStack newHandStack = equippedStack.func_77946_l();
        ItemStack newArmorStack = heldStack.func_77946_l();
        newArmorStack.field_77994_a = ARMOR_STACK_SIZE;

        // The copies are made first, but nothing is written until this check passes, so a held
        // stack of two or more is left untouched.
        if (heldStack.field_77994_a > ARMOR_STACK_SIZE) {
            // Only single held armor pieces are swapped
            return;
        }

        player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, newHandStack);
        player.func_70062_b(invSlot + ARMOR_SLOT_OFFSET, newArmorStack);

        if (event.isCancelable()) {
            event.setCanceled(true);
        }

        player.field_71069_bz.func_75142_b();
    }
}
