/*
 * Turns a melon block into the mod's carved melon when a player uses shears on it, either in the
 * world or in a crafting grid. onPlayerInteract handles the world case: on the server it places
 * the carved block facing the way faceMeta gives, drops seeds through dropSeeds, wears the shears
 * and plays a sound, while the client only swings the arm, and both sides deny further use.
 * onItemCrafted puts a worn copy of the shears back into the grid, works out breakage differently
 * on client and server, resyncs that slot to the client and gives seeds.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.block.ModBlocks;

import cpw.mods.fml.common.eventhandler.Event;
import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;

import net.minecraft.block.Block;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemShears;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.S2FPacketSetSlot;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * Carving a melon block with shears, either by right-clicking the placed
 * block or by crafting a melon together with shears.
 */
public final class MelonCarvingHandler {

    /**
     * Seed count used both for the seeds dropped in the world and for the crafting reward.
     */
    private static final int SEEDS = 4;

    /**
     * Registered at lowest priority and set to receive canceled events, but it returns on
     * cancellation itself, so it acts only after other handlers and only on live events.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.isCanceled() || event.useBlock == Event.Result.DENY) {
            return;
        }
        if (event.action != PlayerInteractEvent.Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        EntityPlayer player = event.entityPlayer;
        ItemStack held = player.func_71045_bC();
        if (held == null || !(held.func_77973_b() instanceof ItemShears)) {
            return;
        }

        World world = player.field_70170_p;
        Block clicked = world.func_147439_a(event.x, event.y, event.z);
        // Nothing happens if the carved block is not registered.
        if (clicked != Blocks.field_150440_ba || ModBlocks.CARVED_MELON == null) {
            return;
        }

        if (!world.field_72995_K) {
            // The metadata comes from faceMeta, so clicking side 2 stores 2, while a top or bottom
            // click uses the player's yaw.
            world.func_147465_d(event.x, event.y, event.z, ModBlocks.CARVED_MELON, faceMeta(event.face, player), 3);
            dropSeeds(world, event.x, event.y, event.z, event.face);
            held.func_77972_a(1, player); // fixed 1 damage
            // A stack size of 0 or less after the damage means the shears broke, so the held item
            // is cleared.
            if (held.field_77994_a <= 0) {
                player.func_71028_bD();
            }
            world.func_72908_a(event.x + 0.5D, event.y + 0.5D, event.z + 0.5D, "mob.sheep.shear", 1.0F, 1.0F);
        } else {
            // client side swing animation for the visual feedback
            player.func_71038_i();
        }

        // Denying both results keeps the block's and the item's own right-click handling from also
        // running, on either side.
        event.useBlock = Event.Result.DENY;
        event.useItem = Event.Result.DENY;
    }

    // --------------------------------------------------------------------
    // crafting
    // --------------------------------------------------------------------

    @SubscribeEvent
    public void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (event.crafting == null || event.craftMatrix == null || ModBlocks.CARVED_MELON == null) return;
        // Only crafts whose output is the carved melon's item are handled.
        if (event.crafting.func_77973_b() != Item.func_150898_a(ModBlocks.CARVED_MELON)) return;

        // Identify which ingredient is the shear tool (so it can get damaged)
        int shearsSlot = -1;
        // The loop scans the whole grid; if several slots hold shears, the last one found is the
        // one used.
        boolean melon = false;
        for (int i = 0; i < event.craftMatrix.func_70302_i_(); i++) {
            ItemStack stack = event.craftMatrix.func_70301_a(i);
            if (stack != null) {
                if (stack.func_77973_b() instanceof ItemShears) shearsSlot = i;
                if (stack.func_77973_b() == Item.func_150898_a(Blocks.field_150440_ba)) melon = true;
            }
        }

        if (!melon || shearsSlot < 0) return;

        EntityPlayer player = event.player;
        ItemStack shears = event.craftMatrix.func_70301_a(shearsSlot);

        // Replace the shears in the grid with their used copy
        ItemStack kept = shears.func_77946_l();
        kept.field_77994_a = shears.field_77994_a + 1; // the grid consumes one of each ingredient afterwards

        // Whether the shears carry Unbreaking changes how the client predicts wear below.
        boolean unbreaking = EnchantmentHelper.func_77506_a(Enchantment.field_77347_r.field_77352_x, shears) > 0;
        boolean broke;
        // Creative players never wear the shears, so the copy goes back with unchanged damage.
        if (player.field_71075_bZ.field_75098_d) {
            broke = false;
        } else if (player.field_70170_p.field_72995_K) {
            // client can't roll unbreaking like the server, so it only predicts plain wear
            if (!unbreaking) {
                kept.func_77964_b(shears.func_77960_j() + 1);
            }
            // Counts as broken once damage passes the maximum; for example, with a maximum of 10,
            // damage 10 becomes 11 and the shears break.
            broke = !unbreaking && kept.func_77960_j() > kept.func_77958_k();
        } else {
            // The server applies one point through the stack's own damage method, which gets the
            // player's random and reports whether the stack broke.
            broke = kept.func_96631_a(1, player.func_70681_au());
        }

        // A broken tool is not put back, so the grid consumes the shears along with the melon.
        if (!broke) {
            event.craftMatrix.func_70299_a(shearsSlot, kept);
        } else if (!player.field_70170_p.field_72995_K) {
            player.field_70170_p.func_72956_a(player, "random.break", 0.8F, 0.8F + player.field_70170_p.field_73012_v.nextFloat() * 0.4F);
        }

        if (!player.field_70170_p.field_72995_K) {
            // Sync the shears slot to the client
            if (player instanceof EntityPlayerMP && ((EntityPlayerMP) player).field_71135_a != null) {
                // Finds the container slot behind this grid index, since the packet needs the slot
                // number within the open window.
                Slot slot = player.field_71070_bA.func_75147_a(event.craftMatrix, shearsSlot);
                if (slot != null) {
                    ItemStack after = null;
                    if (!broke) {
                        after = kept.func_77946_l();
                        // The client copy gets the original stack size, which is what the slot
                        // holds once the grid removes the extra one added above.
                        after.field_77994_a = shears.field_77994_a;
                    }
                    ((EntityPlayerMP) player).field_71135_a.func_147359_a(
                            new S2FPacketSetSlot(player.field_71070_bA.field_75152_c, slot.field_75222_d, after));
                }
            }

            // Seed reward
            ItemStack seeds = new ItemStack(Items.field_151081_bc, SEEDS);
            // If the inventory cannot take the whole stack, whatever remains in it is dropped at
            // the player.
            if (!player.field_71071_by.func_70441_a(seeds)) {
                player.func_71019_a(seeds, false);
            }
        }
    }

    // --------------------------------------------------------------------
    // helpers
    // --------------------------------------------------------------------

    /**
     * Maps the clicked side to the carved melon's facing metadata. Top and
     * bottom clicks fall back to the player's yaw quadrant.
     */
    private static int faceMeta(int face, EntityPlayer player) {
        // Sides 2, 3, 4 and 5 map to 2, 0, 1 and 3. Any other side floors yaw×4/360+2.5 and masks
        // the result to 0–3; for example, yaw 90 gives 3.5, so 3, and yaw −90 gives 1.5, so 1.
        switch (face) {
            case 2: return 2;
            case 3: return 0;
            case 4: return 1;
            case 5: return 3;
            default: return MathHelper.func_76128_c((double) (player.field_70177_z * 4.0F / 360.0F) + 2.5D) & 3;
        }
    }

    /**
     * Spawns the seed items just past the carved face, moving outward from it.
     */
    private static void dropSeeds(World world, int x, int y, int z, int face) {
        // Each offset moves the spawn point 0.65 past the centre towards the clicked side; face 0
        // has no offset, so the seeds appear at the block's centre.
        double dx = face == 4 ? -0.65D : face == 5 ? 0.65D : 0.0D;
        double dz = face == 2 ? -0.65D : face == 3 ? 0.65D : 0.0D;
        double dy = face == 1 ? 0.65D : 0.0D;

        EntityItem seeds = new EntityItem(world, x + 0.5D + dx, y + 0.5D + dy, z + 0.5D + dz,
                new ItemStack(Items.field_151081_bc, SEEDS));
        // Horizontal speed follows the same offset scaled by 0.15, which is 0.0975 for a side
        // face, plus small Gaussian jitter.
        seeds.field_70159_w = dx * 0.15D + world.field_73012_v.nextGaussian() * 0.02D;
        seeds.field_70181_x = 0.05D;
        seeds.field_70179_y = dz * 0.15D + world.field_73012_v.nextGaussian() * 0.02D;
        seeds.field_145804_b = 10;
        world.func_72838_d(seeds);
    }
}
