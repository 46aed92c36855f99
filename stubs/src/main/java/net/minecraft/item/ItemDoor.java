// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemDoor (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public class ItemDoor extends Item {
    private Material field_77870_a;

    public ItemDoor(Material material) {
        this.field_77870_a = material;
        this.field_77777_bU = 1;
    }

    /** Places a door; the stand-in world changes no blocks, so nothing is placed. */
    @Override
    public boolean func_77648_a(ItemStack stack, EntityPlayer player, World world, int x, int y, int z, int side,
            float hitX, float hitY, float hitZ) {
        return false;
    }

    public static void func_150924_a(World world, int x, int y, int z, int facing, Block door) {
    }
}
