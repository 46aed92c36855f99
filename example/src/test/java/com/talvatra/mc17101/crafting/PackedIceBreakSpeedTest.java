/*
 * Posts Forge break-speed events for a player who holds a pickaxe, then reads back the speed that
 * the subscribed handlers leave in the event. One player is reused throughout, with the tool in
 * slot 0 swapped between checks.
 */
package com.talvatra.mc17101.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talvatra.mc17101.example.ModFixture;

import net.minecraft.block.Block;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** Efficiency speeds up breaking packed ice, as the mod registered PackedIceRecipeFix.BreakSpeedHandler. */
class PackedIceBreakSpeedTest {

    /**
     * Builds the event around the given speed, posts it on the shared Forge bus so every
     * registered handler sees it, and returns newSpeed. If no handler changes it, that is the
     * speed passed in.
     */
    private static float breakSpeed(EntityPlayerMP player, Block block, float original) {
        PlayerEvent.BreakSpeed event = new PlayerEvent.BreakSpeed(player, block, 0, original, 0, 64, 0);
        MinecraftForge.EVENT_BUS.post(event);
        return event.newSpeed;
    }

    @Test
    void anEfficiencyPickaxeBreaksPackedIceFasterUpToTheCap() {
        EntityPlayerMP miner = ModFixture.console().player("IceMiner");
        ItemStack pick = new ItemStack(Items.field_151046_w);
        pick.func_77966_a(Enchantment.field_77349_p, 5);
        // The pick goes into slot 0, and field_70461_c is set to that same slot.
        miner.field_71071_by.func_70299_a(0, pick);
        miner.field_71071_by.field_70461_c = 0;
        // The checked pairs, given speed to new speed, are 8 to 20 and 30 to 50 on the same block.
        // A different block keeps 8.
        assertEquals(20.0F, breakSpeed(miner, Blocks.field_150403_cj, 8.0F), 1e-4);
        assertEquals(50.0F, breakSpeed(miner, Blocks.field_150403_cj, 30.0F), 1e-4);
        assertEquals(8.0F, breakSpeed(miner, Blocks.field_150348_b, 8.0F), 1e-4);
        // Putting a plain pick of the same item in slot 0 shows that the change comes from the
        // enchantment, not from the tool.
        miner.field_71071_by.func_70299_a(0, new ItemStack(Items.field_151046_w));
        assertEquals(8.0F, breakSpeed(miner, Blocks.field_150403_cj, 8.0F), 1e-4);
    }
}
