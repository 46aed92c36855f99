/*
 * Spawn-egg item that, when used on a block on the server, places an EntitySkeleton of type 1 in
 * the neighbouring cell. It gives the skeleton a held Items.field_151052_q, sets its attack-damage
 * attribute to 4.0, and consumes one egg on success unless field_75098_d is set. The setup matches
 * the WITHER_SKELETON_EGG dispenser behaviour in ModItems step for step, so changes belong in both
 * places.
 */
package com.talvatra.mc17101.item;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.IEntityLivingData;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Facing;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

public final class ItemWitherSkeletonEgg extends Item {

    private static final int SIDE_TOP = 1;
    private static final double FENCE_OFFSET = 0.5D;
    private static final double SPAWN_CENTER_OFFSET = 0.5D;
    private static final float INITIAL_PITCH = 0.0f;
    private static final float RANDOM_YAW_RANGE = 360.0f;
    private static final int WITHER_SKELETON_TYPE = 1;
    private static final int WEAPON_SLOT = 0;
    private static final double WITHER_SKELETON_ATTACK_DAMAGE = 4.0;

    public ItemWitherSkeletonEgg() {
        func_77655_b("wither_skeleton_egg");
        func_111206_d("mc17101:wither_skeleton_egg");
        func_77637_a(CreativeTabs.field_78026_f);
    }

    @Override
    public boolean func_77648_a(ItemStack stack, EntityPlayer player, World world, int x, int y, int z,
        int side, float hit_x, float hit_y, float hit_z) {
        if (world.field_72995_K) {
            return true;
        }

        // The block is fetched before the shift so the render-type 11 check looks at the clicked
        // block, not the cell the skeleton goes into.
        Block block = world.func_147439_a(x, y, z);
        x += Facing.field_71586_b[side];
        y += Facing.field_71587_c[side];
        z += Facing.field_71585_d[side];
        double deltaY = 0.0;

        // Only a click on the top face, side 1, of a render-type-11 block raises the spawn by 0.5;
        // every other case keeps deltaY at 0.
        if (side == SIDE_TOP && block.func_149645_b() == 11) {
            deltaY = FENCE_OFFSET;
        }

        EntitySkeleton skeleton = new EntitySkeleton(world);
        skeleton.func_70080_a(
            x + SPAWN_CENTER_OFFSET,
            y + deltaY,
            z + SPAWN_CENTER_OFFSET,
            MathHelper.func_76142_g(world.field_73012_v.nextFloat() * RANDOM_YAW_RANGE),
            INITIAL_PITCH);
        // func_110161_a(null) comes first, so the type, weapon and damage set next override
        // whatever it leaves in them.
        skeleton.func_110161_a((IEntityLivingData) null);
        skeleton.func_82201_a(WITHER_SKELETON_TYPE);
        skeleton.func_70062_b(WEAPON_SLOT, new ItemStack(Items.field_151052_q));
        skeleton.func_110148_a(SharedMonsterAttributes.field_111264_e)
            .func_111128_a(WITHER_SKELETON_ATTACK_DAMAGE);
        skeleton.func_85036_m();

        if (stack.func_82837_s()) {
            skeleton.func_94058_c(stack.func_82833_r());
        }

        // func_72838_d only runs when the collision list is empty; on failure nothing plays and
        // the stack keeps its count.
        boolean spawned = world.func_72945_a(skeleton, skeleton.field_70121_D)
            .isEmpty() && world.func_72838_d(skeleton);

        if (spawned) {
            world.func_72956_a(skeleton, "mob.skeleton.say", 1.0f, 1.0f);
            if (!player.field_71075_bZ.field_75098_d) {
                --stack.field_77994_a;
            }
        }

        return spawned;
    }
}
