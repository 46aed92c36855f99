// Stand-in for Minecraft Forge: net.minecraftforge.common.ForgeHooks (no registry serves it); only what this mod uses.
package net.minecraftforge.common;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;

/** Forge's helper hooks. */
public class ForgeHooks {
    /** Asks the block whether the player can harvest it. */
    public static boolean canHarvestBlock(Block block, EntityPlayer player, int metadata) {
        return block.canHarvestBlock(player, metadata);
    }

    /** Enchanting power of the block at a position: 1 for a bookshelf, else 0. */
    public static float getEnchantPower(World world, int x, int y, int z) {
        return world.func_147439_a(x, y, z) == Blocks.field_150342_X ? 1.0F : 0.0F;
    }

    /** The player's armour points. */
    public static int getTotalArmorValue(EntityPlayer player) {
        return player.func_70658_aO();
    }
}
