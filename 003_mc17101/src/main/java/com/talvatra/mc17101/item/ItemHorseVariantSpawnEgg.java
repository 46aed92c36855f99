/*
 * Abstract base for spawn eggs that place an EntityHorse of a fixed type, with the name, texture
 * and sound given by each subclass. When used on a block on the server, it puts the horse centred
 * in the neighbouring cell and forces the type. It then sets speed to DONKEY_MULE_SPEED and jump
 * strength to 0.5, and consumes one egg on success unless field_75098_d is set.
 * ModItems.configureHorseVariant applies the same type and attribute values to dispensed horses,
 * so the two should change together.
 */
package com.talvatra.mc17101.item;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.passive.EntityHorse;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Facing;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

public abstract class ItemHorseVariantSpawnEgg extends Item {

    private static final double SPAWN_CENTER_OFFSET = 0.5D;
    private static final int SIDE_TOP = 1;
    private static final double FENCE_OFFSET = 0.5D;
    private static final float INITIAL_PITCH = 0.0f;
    private static final float RANDOM_YAW_RANGE = 360.0f;
    /**
     * Same value as DONKEY_MULE_SPEED in ModItems; keep both in step so eggs used by hand and
     * dispensed eggs give equal horses.
     */
    private static final double DONKEY_MULE_SPEED = 0.17499999701976776;
    private static final double DONKEY_MULE_JUMP_STRENGTH = 0.5;
    private static final String HORSE_JUMP_ATTRIBUTE = "horse.jumpStrength";

    private final int horseType;
    private final String spawnSound;

    /**
     * horseType is later passed to func_110214_p, and texture_name gets the mc17101: prefix, so a
     * texture_name of x_egg becomes mc17101:x_egg.
     */
    protected ItemHorseVariantSpawnEgg(int horseType, String unlocalized_name, String texture_name,
        String spawnSound) {
        this.horseType = horseType;
        this.spawnSound = spawnSound;
        func_77655_b(unlocalized_name);
        func_111206_d("mc17101:" + texture_name);
        func_77637_a(CreativeTabs.field_78026_f);
    }

    @Override
    public boolean func_77648_a(ItemStack stack, EntityPlayer player, World world, int x, int y, int z,
        int side, float hit_x, float hit_y, float hit_z) {
        if (world.field_72995_K) {
            return true;
        }

        Block block = world.func_147439_a(x, y, z);
        // deltaY depends only on the clicked side and the clicked block, so it can be worked out
        // before the coordinates are shifted; a top click on a render-type-11 block lifts the
        // horse by 0.5.
        double deltaY = side == SIDE_TOP && block.func_149645_b() == 11 ? FENCE_OFFSET : 0.0;
        x += Facing.field_71586_b[side];
        y += Facing.field_71587_c[side];
        z += Facing.field_71585_d[side];

        EntityHorse horse = new EntityHorse(world);
        horse.func_110214_p(horseType);
        horse.func_70012_b(
            x + SPAWN_CENTER_OFFSET,
            y + deltaY,
            z + SPAWN_CENTER_OFFSET,
            MathHelper.func_76142_g(world.field_73012_v.nextFloat() * RANDOM_YAW_RANGE),
            INITIAL_PITCH);
        horse.field_70759_as = horse.field_70177_z;
        horse.field_70761_aq = horse.field_70177_z;
        horse.func_110161_a(null);
        // Spawn data may reroll the type, so it is set again afterwards
        horse.func_110214_p(horseType);
        horse.func_110148_a(SharedMonsterAttributes.field_111263_d)
            .func_111128_a(DONKEY_MULE_SPEED);
        // The jump attribute is looked up by name and may be absent, so it is set only when found;
        // the speed attribute is used without such a check.
        IAttributeInstance jumpStrength = horse.func_110140_aT()
            .func_111152_a(HORSE_JUMP_ATTRIBUTE);
        if (jumpStrength != null) {
            jumpStrength.func_111128_a(DONKEY_MULE_JUMP_STRENGTH);
        }

        if (stack.func_82837_s()) {
            horse.func_94058_c(stack.func_82833_r());
        }

        // func_72838_d runs only when no collisions are found; on failure no sound plays and the
        // stack is not consumed.
        boolean spawned = world.func_72945_a(horse, horse.field_70121_D)
            .isEmpty() && world.func_72838_d(horse);

        if (spawned) {
            world.func_72956_a(horse, spawnSound, 1.0f, 1.0f);
            if (!player.field_71075_bZ.field_75098_d) {
                --stack.field_77994_a;
            }
        }

        return spawned;
    }
}
