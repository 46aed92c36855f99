/*
 * Marks three vanilla blocks and the mod's carved melon as axe-harvested at level 0, then
 * subscribes an instance to the Forge event bus. After that, onBreak costs a held hoe one
 * durability point whenever a player breaks a melon or pumpkin block. onBreak never fires until
 * register has run.
 */
package com.talvatra.mc17101.core;

import com.talvatra.mc17101.block.ModBlocks;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.block.BlockMelon;
import net.minecraft.block.BlockPumpkin;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemHoe;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Registers the axe tool class on melon and pumpkin blocks and charges hoe durability for
 * gourds broken with a hoe.
 */
public final class GourdTools {

    private static final String AXE = "axe";
    /**
     * Level 0 is the lowest harvest level, so any tool of the axe class meets it.
     */
    private static final int ANY_AXE = 0;

    private GourdTools() {}

    public static void register() {
        for (Block block : new Block[] {
                Blocks.field_150440_ba, Blocks.field_150423_aK, Blocks.field_150428_aP,
                ModBlocks.CARVED_MELON}) {
            // Null entries are skipped so a block that is not set does not throw.
            if (block != null) block.setHarvestLevel(AXE, ANY_AXE);
        }
        MinecraftForge.EVENT_BUS.register(new GourdTools());
    }

    /** Costs a held hoe one point of durability when it breaks a gourd. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onBreak(BlockEvent.BreakEvent event) {
        EntityPlayer player = event.getPlayer();
        // isGourd tests classes, so subclasses of BlockMelon or BlockPumpkin count as well.
        if (player == null || !isGourd(event.block)) return;
        ItemStack held = player.func_71045_bC();
        if (held == null || !(held.func_77973_b() instanceof ItemHoe)) return;
        held.func_77972_a(1, player);
        // When the damage uses up the stack, its size drops to zero or below and the held item is
        // cleared.
        if (held.field_77994_a <= 0) {
            player.func_71028_bD();
        }
    }

    public static boolean isGourd(Block block) {
        return block instanceof BlockMelon || block instanceof BlockPumpkin;
    }
}
