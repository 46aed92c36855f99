/*
 * Client-side handler for pick block on a few targets: a mushroom block, a mob spawner, a skeleton
 * of the wither type, a giant, or a horse of type 1 or 2. For these it builds the matching stack,
 * puts it in hand, and cancels the GTNHLib event so vanilla picking does not also run.
 * handlePickBlock chooses the stack from the current hit result, and performPickBlock places or
 * selects it using the two slot searches. Any other target returns false and leaves the event to
 * vanilla.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.util.MushroomBlocks;
import com.gtnewhorizon.gtnhlib.event.PickBlockEvent;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MovingObjectPosition;

/**
 * Pick block support for the brown/red mushroom blocks (keeping their metadata variant) and the mob spawner, and
 * for wither skeletons, giants, donkeys and mules (picking their spawn eggs). Hooked into the GTNHLib
 * {@code PickBlockEvent}.
 */
@SideOnly(Side.CLIENT)
public final class ModPickBlockHandler {

    /**
     * Exclusive upper bound of hotbar indices, so hotbar slots are 0 to 8 and indices from 9 up
     * are the rest of the main inventory.
     */
    private static final int MAX_HOTBAR_SLOT = 9;
    private static final int WITHER_SKELETON_TYPE = 1;
    /**
     * Added to a hotbar index when the creative slot update is sent, so hotbar slot 4 is sent as
     * slot 40.
     */
    private static final int HOTBAR_PACKET_OFFSET = 36;
    /**
     * Mode value passed to the window click that brings a non-hotbar stack into the held slot,
     * with the held slot index as the button argument.
     */
    private static final int HOTBAR_SWAP_MODE = 2;

    @SubscribeEvent
    public void onPickBlock(PickBlockEvent event) {
        // Cancelling only when handled lets vanilla pick block run for every target this class
        // does not cover.
        if (handlePickBlock()) {
            event.setCanceled(true);
        }
    }

    /**
     * Replicates vanilla's pickblock handler with support for our custom blocks and entities.
     *
     * @return true if the event was handled
     */
    private boolean handlePickBlock() {
        final Minecraft mc = Minecraft.func_71410_x();
        // Without a player, a world or a current hit result there is nothing to pick, so the event
        // is left to vanilla.
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71476_x == null) return false;
        if (mc.field_71476_x.field_72313_a == MovingObjectPosition.MovingObjectType.BLOCK) {
            int bx = mc.field_71476_x.field_72311_b;
            int by = mc.field_71476_x.field_72312_c;
            int bz = mc.field_71476_x.field_72309_d;
            Block block = mc.field_71441_e.func_147439_a(bx, by, bz);
            ItemStack blockStack = null;
            // The two mushroom blocks keep their variant because the block's metadata at the hit
            // position is passed to MushroomBlocks.stackFor.
            if (block == Blocks.field_150420_aW || block == Blocks.field_150419_aX) {
                blockStack = MushroomBlocks
                        .stackFor(block, mc.field_71441_e.func_72805_g(bx, by, bz));
            } else if (block == Blocks.field_150474_ac) {
                blockStack = new ItemStack(Blocks.field_150474_ac);
            }
            if (blockStack != null) {
                performPickBlock(mc, blockStack);
                return true;
            }
            // Any other block falls through to vanilla.
            return false;
        } else if (mc.field_71476_x.field_72313_a == MovingObjectPosition.MovingObjectType.ENTITY) {
            ItemStack eggStack = null;
            if (mc.field_71476_x.field_72308_g instanceof EntitySkeleton) {
                EntitySkeleton skeleton = (EntitySkeleton) mc.field_71476_x.field_72308_g;
                // Only the skeleton type equal to WITHER_SKELETON_TYPE gets an egg; any other
                // skeleton leaves eggStack null and falls through to vanilla.
                if (skeleton.func_82202_m() == WITHER_SKELETON_TYPE) {
                    eggStack = new ItemStack(ModItems.WITHER_SKELETON_EGG);
                }
            } else if (mc.field_71476_x.field_72308_g instanceof EntitySmartGiant) {
                eggStack = new ItemStack(ModItems.GIANT_EGG);
            } else if (mc.field_71476_x.field_72308_g instanceof EntityHorse) {
                EntityHorse horse = (EntityHorse) mc.field_71476_x.field_72308_g;
                // Type 1 maps to the donkey egg and type 2 to the mule egg; other horse types
                // leave eggStack null and go to vanilla.
                int type = horse.func_110265_bP();
                if (type == 1) {
                    eggStack = new ItemStack(ModItems.DONKEY_EGG);
                } else if (type == 2) {
                    eggStack = new ItemStack(ModItems.MULE_EGG);
                }
            }
            if (eggStack != null) {
                performPickBlock(mc, eggStack);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Does the actual inventory manipulation and sends the relevant packet depending on creative vs non-creative.
     */
    private void performPickBlock(Minecraft mc, ItemStack eggStack) {
        // The creative branch can create the stack from nothing, while the survival branch can
        // only select or move a stack the player already has.
        if (mc.field_71439_g.field_71075_bZ.field_75098_d) {
            InventoryPlayer inventory = mc.field_71439_g.field_71071_by;
            // A matching hotbar stack is only selected, so repeated picks do not fill the hotbar
            // with copies.
            int existingSlot = getHotbarSlotFor(inventory, eggStack);
            if (existingSlot != -1) {
                inventory.field_70461_c = existingSlot;
            } else {
                // An empty slot past the hotbar is ignored, which leaves the selection unchanged,
                // so the currently held slot is overwritten below.
                int empty = inventory.func_70447_i();
                if (empty >= 0 && empty < MAX_HOTBAR_SLOT) {
                    inventory.field_70461_c = empty;
                }
                int slot = inventory.field_70461_c;
                if (slot < MAX_HOTBAR_SLOT) {
                    inventory.func_70299_a(slot, eggStack);
                    // Besides the local inventory change, the controller is given the stack under
                    // the slot number offset by HOTBAR_PACKET_OFFSET.
                    mc.field_71442_b.func_78761_a(eggStack, HOTBAR_PACKET_OFFSET + slot);
                }
            }
        } else {
            // The whole main inventory is searched. If nothing matches, nothing changes, but the
            // caller still returns true, so vanilla pick block does not run either.
            int slot = getInventorySlotFor(mc.field_71439_g.field_71071_by, eggStack);
            if (slot != -1) {
                if (slot < MAX_HOTBAR_SLOT) {
                    mc.field_71439_g.field_71071_by.field_70461_c = slot;
                } else {
                    // A match outside the hotbar is swapped into the held slot through a window
                    // click on container 0, with the inventory index used as the clicked slot.
                    mc.field_71442_b
                            .func_78753_a(0, slot, mc.field_71439_g.field_71071_by.field_70461_c, HOTBAR_SWAP_MODE, mc.field_71439_g);
                }
            }
        }
    }

    /**
     * Returns the first hotbar index whose stack has the same item and damage value as the given
     * stack, or -1; no other stack data is compared.
     */
    private int getHotbarSlotFor(InventoryPlayer inv, ItemStack stack) {
        for (int i = 0; i < MAX_HOTBAR_SLOT; i++) {
            ItemStack s = inv.field_70462_a[i];
            if (s != null && s.func_77973_b() == stack.func_77973_b() && s.func_77960_j() == stack.func_77960_j())
                return i;
        }
        return -1;
    }

    /**
     * Same match as getHotbarSlotFor but over the full main inventory array, so a match in the
     * hotbar is still found first.
     */
    private int getInventorySlotFor(InventoryPlayer inv, ItemStack stack) {
        for (int i = 0; i < inv.field_70462_a.length; i++) {
            ItemStack s = inv.field_70462_a[i];
            if (s != null && s.func_77973_b() == stack.func_77973_b() && s.func_77960_j() == stack.func_77960_j())
                return i;
        }
        return -1;
    }
}
