package com.talvatra.mc17101.item;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityEnderCrystal;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.World;

/**
 * A placeable End Crystal. It goes on obsidian or bedrock, needs an air block
 * above the base and no entities in the two blocks above it.
 */
public final class ItemEndCrystal extends Item {

    private static boolean isValidBase(Block block) {
        return block == Blocks.field_150343_Z || block == Blocks.field_150357_h;
    }

    public ItemEndCrystal() {

        func_77655_b("end_crystal");
        func_111206_d("mc17101:end_crystal");
        func_77637_a(CreativeTabs.field_78031_c);
    }

    /** Places the crystal above the clicked block when the base and the space above qualify. */
    @Override
    public boolean func_77648_a(ItemStack stack, EntityPlayer player, World world,
                                int x, int y, int z, int side, float hitX, float hitY, float hitZ) {

        if (!isValidBase(world.func_147439_a(x, y, z))) return false;

        if (!world.func_147437_c(x, y + 1, z)) return false;

        // The player must be allowed to edit the block above from the clicked side.
        if (!player.func_82247_a(x, y + 1, z, side, stack)) return false;

        // The space checked covers the two blocks above the base, from y + 1 to y + 3.
        AxisAlignedBB space = AxisAlignedBB.func_72330_a(x, y + 1, z, x + 1, y + 3, z + 1);

        // With no excluded entity, any entity in the space blocks placement, the player included.
        List<?> occupants = world.func_72839_b((Entity) null, space);
        if (occupants != null && !occupants.isEmpty()) return false;

        // Both sides run the checks and spend the item, but only the server spawns the crystal.
        if (!world.field_72995_K) {

            EntityEnderCrystal crystal = new EntityEnderCrystal(world);
            // The crystal is centred on the block and stands on top of the base.
            crystal.func_70012_b(x + 0.5, y + 1, z + 0.5, 0, 0);
            world.func_72838_d(crystal);
        }

        // Outside creative one crystal is spent. At zero the player's selected slot is emptied.
        if (!player.field_71075_bZ.field_75098_d && --stack.field_77994_a <= 0) {
            player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
        }

        return true;
    }
}
