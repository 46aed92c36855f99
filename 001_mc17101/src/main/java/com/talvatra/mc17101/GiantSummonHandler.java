package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.world.World;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Turns a placed block on top of a two-block column into a spawned EntitySmartGiant. MyMod.init
 * registers it on the Forge event bus.
 */
public class GiantSummonHandler {
    @SubscribeEvent
    public void onBlockPlace(BlockEvent.PlaceEvent event) {
        // Check the placed block type
        if (event.placedBlock == Blocks.field_150465_bP) {
            ItemStack stack = event.itemInHand;
            // Only the item variant with damage value 2 triggers the summon
            if (stack != null && stack.func_77960_j() == 2) {
                checkAndSummon(event.world, event.x, event.y, event.z, event.player);
            }
        }
    }

    /**
     * The pattern is the placed block with two field_150341_Y blocks directly below it in the same
     * column.
     */
    private void checkAndSummon(World world, int x, int y, int z, EntityPlayer player) {
        // Check blocks below: y-1 (block under the placed one), y-2 (block under that)
        Block blockBelow = world.func_147439_a(x, y - 1, z);
        Block blockUnder = world.func_147439_a(x, y - 2, z);

        if (blockBelow == Blocks.field_150341_Y && blockUnder == Blocks.field_150341_Y) {
            if (!world.field_72995_K) {
                // Clear blocks
                world.func_147468_f(x, y, z);     // Placed block
                world.func_147468_f(x, y - 1, z); // Top block
                world.func_147468_f(x, y - 2, z); // Bottom block

                // Spawn Giant
                EntitySmartGiant giant = new EntitySmartGiant(world);
                // Spawn at the level of the bottom block (y-2)
                giant.func_70107_b(x + 0.5, y - 2.0, z + 0.5);
                
                // Face the player
                float yaw = player.field_70177_z + 180.0f;
                // Adding 180 to the player's yaw turns the giant to face the player. The head yaw
                // gets the same value, and pitch 0 keeps it level.
                giant.func_70012_b(giant.field_70165_t, giant.field_70163_u, giant.field_70161_v, yaw, 0.0f);
                giant.field_70759_as = yaw;

                // Apply short spawn effects
                giant.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, 60, 10));
                
                // Each effect lasts 60 ticks (three seconds). Amplifier 10 means level 11.
                giant.func_70690_d(new PotionEffect(Potion.field_76437_t.field_76415_H, 60, 10));
                
                // Amplifier 0 gives this effect level 1.
                giant.func_70690_d(new PotionEffect(Potion.field_76440_q.field_76415_H, 60, 0));

                // The effects are added before the entity joins the world.
                world.func_72838_d(giant);
                
                // Play effects
                world.func_72908_a(x, y, z, "mob.zombie.say", 1.0f, 0.5f);
                world.func_72926_e(2004, x, y - 1, z, 0); // Particles
                
                // The achievement goes to the placing player, and only when a giant was spawned.
                player.func_71029_a(ModAchievements.GIANT_SUMMON);
            }
        }
    }
}
