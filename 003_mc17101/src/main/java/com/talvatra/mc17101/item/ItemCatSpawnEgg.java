/*
 * Spawns a tamed-skin ocelot on the block next to the clicked face with a random facing. The
 * clicked block is read before the position moves, so a top click on a fence-type block lifts the
 * cat by half a block. A custom stack name becomes the entity's name. The cat meows and one item
 * is used in survival only when the space is free and the spawn succeeds. The client returns true
 * without spawning anything.
 */
package com.talvatra.mc17101.item;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.passive.EntityOcelot;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Facing;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Cat spawn egg: right-clicking a block places an EntityOcelot with a random
 * cat skin next to the clicked face.
 */
public final class ItemCatSpawnEgg extends Item {

    private static final int SIDE_TOP = 1;
    private static final double THIN_BLOCK_OFFSET = 0.5;
    private static final double SPAWN_CENTER_OFFSET = 0.5;
    private static final float INITIAL_PITCH = 0.0F;
    private static final float RANDOM_YAW_RANGE = 360.0F;

    public static final int CAT_SKIN_COUNT = 11;

    public ItemCatSpawnEgg() {
        func_77655_b("cat_egg");
        func_111206_d("mc17101:Cat_Spawn_Egg_JE1");
        func_77637_a(CreativeTabs.field_78026_f);
    }

    @Override
    public boolean func_77648_a(ItemStack stack, EntityPlayer player, World world,
                                int x, int y, int z, int side, float hitX, float hitY, float hitZ) {

        if (world.field_72995_K) return true;

        Block block = world.func_147439_a(x, y, z);
        // Moves to the neighbour across the clicked face: a top click on y=64 gives y=65.
        x += Facing.field_71586_b[side];
        y += Facing.field_71587_c[side];
        z += Facing.field_71585_d[side];

        double yOffset = 0.0D;
        // Blocks of render type 11 (fences) stand taller, so lift the cat half a block.
        if (side == SIDE_TOP && block.func_149645_b() == 11) yOffset = THIN_BLOCK_OFFSET;

        EntityOcelot entity = new EntityOcelot(world);
        entity.func_70080_a(x + SPAWN_CENTER_OFFSET, y + yOffset, z + SPAWN_CENTER_OFFSET,
                MathHelper.func_76142_g(world.field_73012_v.nextFloat() * RANDOM_YAW_RANGE), INITIAL_PITCH);
        // nextInt(11) gives 0 to 10, so the skin is 1 to 11 and never 0.
        entity.func_70912_b(1 + world.field_73012_v.nextInt(CAT_SKIN_COUNT));

        if (stack.func_82837_s()) entity.func_94058_c(stack.func_82833_r());

        // Short-circuits so a spawn is only tried when the entity's box collides with nothing.
        boolean spawned = world.func_72945_a(entity, entity.field_70121_D).isEmpty()
                && world.func_72838_d(entity);

        if (spawned) {
            world.func_72956_a(entity, "mob.cat.meow", 1.0F, 1.0F);
            if (!player.field_71075_bZ.field_75098_d) stack.field_77994_a--;
        }

        // A false result leaves the stack untouched.
        return spawned;
    }
}
