/*
 * Defines an item that, when used on a block, spawns an EntityHorse of type 2 beside the clicked
 * face. It plays a sound and takes one item unless player.field_71075_bZ.field_75098_d is set. Its
 * use logic matches ItemDonkeyEgg apart from the type constant, and when world.field_72995_K is
 * true it returns true and does nothing else.
 */
package com.talvatra.mc17101.item;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFence;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Facing;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

public final class ItemMuleEgg extends Item {

    private static final int SIDE_TOP = 1;
    private static final double FENCE_OFFSET = 0.5D;
    private static final double SPAWN_CENTER_OFFSET = 0.5D;
    private static final float INITIAL_PITCH = 0.0F;
    private static final float RANDOM_YAW_RANGE = 360.0F;
    /**
     * Sent to both GroupData and func_110214_p, so both places hold type 2.
     */
    private static final int MULE_TYPE = 2;

    public ItemMuleEgg() {
        this.func_77655_b("mule_egg");
        this.func_111206_d("mc17101:Mule_Spawn_Egg_JE1_BE1");
        this.func_77637_a(CreativeTabs.field_78026_f);
    }

    public boolean func_77648_a(final ItemStack stack, final EntityPlayer player,
                                final World world, int x, int y, int z,
                                final int side, final float hitX, final float hitY, final float hitZ) {
        if (world.field_72995_K) return true;
        final Block block = world.func_147439_a(x, y, z);

        // The target cell moves by the Facing table entries for side, while the block was read
        // beforehand so the fence check sees the clicked block.
        x += Facing.field_71586_b[side];
        y += Facing.field_71587_c[side];
        z += Facing.field_71585_d[side];

        double yOffset = 0.0D;
        // Only a top-face click on a BlockFence lifts the horse by 0.5; a side click on a fence
        // does not.
        if (side == SIDE_TOP && block instanceof BlockFence) {
            yOffset = FENCE_OFFSET;
        }

        final EntityHorse entity = new EntityHorse(world);
        entity.func_70080_a(x + SPAWN_CENTER_OFFSET, y + yOffset, z + SPAWN_CENTER_OFFSET,
                MathHelper.func_76142_g(world.field_73012_v.nextFloat() * RANDOM_YAW_RANGE), INITIAL_PITCH);
        entity.func_110161_a(new EntityHorse.GroupData(MULE_TYPE, 0));
        entity.func_110214_p(MULE_TYPE);

        // The collision list must be empty before the entity is added. If func_72838_d returns
        // false, no sound plays and the stack is not reduced.
        if (world.func_72945_a(entity, entity.field_70121_D).isEmpty() && world.func_72838_d(entity)) {
            world.func_72956_a(entity, "mob.horse.donkey.idle", 1.0F, 1.0F);
            // When the flag is set, the stack count stays the same.
            if (!player.field_71075_bZ.field_75098_d) stack.field_77994_a--;
        }
        return true;
    }
}
