/*
 * Spawn-egg item that, when used on a block on the server, places an EntitySmartGiant in the
 * neighbouring cell on the clicked side, centred and sometimes raised. It consumes one egg unless
 * field_75098_d of the player's field_71075_bZ is set. Spawning succeeds only when the collision
 * query finds nothing and the world accepts the entity; otherwise no sound plays and nothing is
 * consumed.
 */
package com.talvatra.mc17101.item;

import com.talvatra.mc17101.entity.EntitySmartGiant;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Facing;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

public final class ItemGiantSpawnEgg extends Item {

    private static final int SIDE_TOP = 1;
    private static final double THIN_BLOCK_OFFSET = 0.5D;
    private static final double SPAWN_CENTER_OFFSET = 0.5D;
    private static final float INITIAL_PITCH = 0.0f;
    private static final float RANDOM_YAW_RANGE = 360.0f;

    public ItemGiantSpawnEgg() {
        func_77655_b("giant_egg");
        func_111206_d("mc17101:mega_zombie_egg");
        func_77637_a(CreativeTabs.field_78026_f);
    }

    @Override
    public boolean func_77648_a(ItemStack stack, EntityPlayer player, World world, int x, int y, int z,
        int side, float hit_x, float hit_y, float hit_z) {
        // When world.field_72995_K is set the method returns true at once, so no giant is created
        // on that side.
        if (world.field_72995_K) {
            return true;
        }

        // The block is read before the coordinates are moved, so the render-type test below looks
        // at the clicked block, not the cell the giant goes into.
        Block block = world.func_147439_a(x, y, z);
        x += Facing.field_71586_b[side];
        y += Facing.field_71587_c[side];
        z += Facing.field_71585_d[side];

        EntitySmartGiant giant = new EntitySmartGiant(world);
        // Render type 11 is a fence-like block, so the giant is lifted onto it
        double deltaY = side == SIDE_TOP && block.func_149645_b() == 11 ? THIN_BLOCK_OFFSET : 0.0;
        // Adding 0.5 to x and z centres the giant in its cell, so a cell at x 10 gives 10.5; yaw
        // is nextFloat() times 360 passed through MathHelper.func_76142_g.
        giant.func_70012_b(
            x + SPAWN_CENTER_OFFSET,
            y + deltaY,
            z + SPAWN_CENTER_OFFSET,
            MathHelper.func_76142_g(world.field_73012_v.nextFloat() * RANDOM_YAW_RANGE),
            INITIAL_PITCH);
        giant.field_70759_as = giant.field_70177_z;
        giant.field_70761_aq = giant.field_70177_z;
        giant.func_110161_a(null);

        if (stack.func_82837_s()) {
            giant.func_94058_c(stack.func_82833_r());
        }

        // The && short-circuits, so func_72838_d is tried only when the collision list is empty; a
        // failed spawn returns false and leaves the stack count unchanged.
        boolean spawned = world.func_72945_a(giant, giant.field_70121_D)
            .isEmpty() && world.func_72838_d(giant);

        if (spawned) {
            world.func_72956_a(giant, "mob.zombie.say", 1.0f, 0.5f);
            if (!player.field_71075_bZ.field_75098_d) {
                --stack.field_77994_a;
            }
        }

        return spawned;
    }
}
