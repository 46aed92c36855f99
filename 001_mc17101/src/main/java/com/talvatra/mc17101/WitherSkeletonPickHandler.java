package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MovingObjectPosition;

@SideOnly(Side.CLIENT)
public class WitherSkeletonPickHandler {

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both START and END phases; acting only in START keeps this to one
        // run per tick.
        if (event.phase != TickEvent.Phase.START) return;

        Minecraft mc = Minecraft.func_71410_x();
        // Both fields must be set before anything runs, so this returns early whenever either is
        // null.
        if (mc.field_71439_g == null || mc.field_71441_e == null) return;
        if (mc.field_71476_x == null) return;
        if (mc.field_71476_x.field_72313_a != MovingObjectPosition.MovingObjectType.ENTITY) return;
        if (!(mc.field_71476_x.field_72308_g instanceof EntitySkeleton)) return;

        EntitySkeleton sk = (EntitySkeleton) mc.field_71476_x.field_72308_g;
        // Skeleton type 1 is the wither skeleton
        if (sk.func_82202_m() != 1) return;

        // Checked last, so this call is only made once the target is known to be a type-1
        // skeleton.
        if (!mc.field_71474_y.field_74322_I.func_151468_f()) return;

        performPickBlock(mc);
    }

    private void performPickBlock(Minecraft mc) {
        ItemStack eggStack = new ItemStack(ModItems.WITHER_SKELETON_EGG);

        if (mc.field_71439_g.field_71075_bZ.field_75098_d) {

            // Remember which slot was selected before any changes
            int originalSlot = mc.field_71439_g.field_71071_by.field_70461_c;

            int hotbarSlot = getHotbarSlotFor(mc.field_71439_g.field_71071_by, eggStack);
            if (hotbarSlot != -1) {
                // Already in hotbar — just select it, don't move or change anything
                mc.field_71439_g.field_71071_by.field_70461_c = hotbarSlot;
                return;
            }

            // Not in hotbar — place in the slot that was active before the pick
            if (originalSlot < 9) {
                // Only indexes 0-8 are written; a larger selected index leaves the inventory
                // untouched. The sync slot is 36 plus the index, e.g. index 3 is sent as 39.
                mc.field_71439_g.field_71071_by.func_70299_a(originalSlot, eggStack);
                // Sync slot refresh to server
                mc.field_71442_b.func_78761_a(eggStack, 36 + originalSlot);
            }

        } else {

            // The search starts at index 0, so a hotbar copy is always found before one further
            // in.
            int slotIndex = getInventorySlotFor(mc.field_71439_g.field_71071_by, eggStack);

            if (slotIndex != -1) {
                if (slotIndex < 9) {
                    mc.field_71439_g.field_71071_by.field_70461_c = slotIndex;
                } else {
                    // Swap the found stack into the selected hotbar slot
                    mc.field_71442_b.func_78753_a(
                            0,
                            slotIndex,
                            mc.field_71439_g.field_71071_by.field_70461_c,
                            2,
                            mc.field_71439_g
                    );
                }
            }
        }
    }

    // Returns the hotbar slot (0-8) that contains the item, or -1 if not there
    private int getHotbarSlotFor(InventoryPlayer inv, ItemStack stack) {
        for (int i = 0; i < 9; i++) {
            ItemStack s = inv.field_70462_a[i];
            // Null slots are skipped, and stack size is not part of the match.
            if (s != null && s.func_77973_b() == stack.func_77973_b() && s.func_77960_j() == stack.func_77960_j()) {
                return i;
            }
        }
        return -1;
    }

    // Returns any main inventory slot that contains the item, or -1
    private int getInventorySlotFor(InventoryPlayer inv, ItemStack stack) {
        for (int i = 0; i < inv.field_70462_a.length; i++) {
            ItemStack s = inv.field_70462_a[i];
            if (s != null && s.func_77973_b() == stack.func_77973_b() && s.func_77960_j() == stack.func_77960_j()) {
                return i;
            }
        }
        return -1;
    }
}
