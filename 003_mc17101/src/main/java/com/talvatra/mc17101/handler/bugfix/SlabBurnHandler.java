/*
 * Sets adult zombies and skeletons on fire in bright daylight while they stand in or on a slab or
 * stair block; a wearer of a damageable helmet has the helmet worn down instead. The handler runs
 * on living updates but does its work only once every 20 ticks per entity. Cheap checks return
 * early before any block lookups.
 */
package com.talvatra.mc17101.handler.bugfix;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.BlockStairs;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.living.LivingEvent;

/**
 * Makes adult zombies and skeletons standing on slabs or stairs burn in
 * daylight, or wears down their helmet instead when they have one.
 */
public final class SlabBurnHandler {

    private static final int HELMET_SLOT = 4;
    private static final float BRIGHTNESS_PARAM = 1.0F;
    private static final float MIN_SUNLIGHT_BRIGHTNESS = 0.5F;
    private static final int FIRE_DURATION_SECONDS = 8;
    private static final int SKY_CHECK_Y_OFFSET = 1;

    @SubscribeEvent
    public void onLivingUpdate (final LivingEvent.LivingUpdateEvent event) {
        final EntityLivingBase entity = event.entityLiving;
        final World world = entity.field_70170_p;

        if (world.field_72995_K) return;

        if (!(entity instanceof EntityZombie) && !(entity instanceof EntitySkeleton)) {
            return;
        }
        // Zombies for which func_70631_g_ is true are excluded; skeletons get no such check.
        if (entity instanceof EntityZombie && ((EntityZombie) entity).func_70631_g_()) {
            return;
        }

        // The rest runs only when the sum is a multiple of 20: 7 + 13 passes and 7 + 14 does not.
        // Differing first values spread entities across different ticks.
        if ((entity.func_145782_y() + entity.field_70173_aa) % 20 != 0) return;
        if (entity.func_70027_ad() || !world.func_72935_r()) return;

        final float brightness = entity.func_70013_c(BRIGHTNESS_PARAM);
        // Brightness below 0.5 counts as shade, and nothing happens.
        if (brightness < MIN_SUNLIGHT_BRIGHTNESS) return;

        final int x = MathHelper.func_76128_c(entity.field_70165_t);
        final int y = MathHelper.func_76128_c(entity.field_70163_u);
        final int z = MathHelper.func_76128_c(entity.field_70161_v);

        final Block blockAtFeet = world.func_147439_a(x, y, z);
        // Both blocks are tested because y is floored. On a bottom slab the mob's floored y is the
        // slab's own block; on a top slab or a full stair it is the block above.
        final Block blockBelow = world.func_147439_a(x, y - 1, z);

        final boolean standingOnPartialBlock = blockAtFeet instanceof BlockSlab || blockAtFeet instanceof BlockStairs
                || blockBelow instanceof BlockSlab || blockBelow instanceof BlockStairs;

        if (!standingOnPartialBlock) return;
        // Both sky checks use the block one above the feet.
        if (!world.func_72937_j(x, y + SKY_CHECK_Y_OFFSET, z)) return;
        if (world.func_72951_B(x, y + SKY_CHECK_Y_OFFSET, z)) return;

        final ItemStack helmet = entity.func_71124_b(HELMET_SLOT);
        if (helmet != null) {
            if (helmet.func_77984_f()) {
                // Each pass adds 0 or 1 damage at random. Once damage reaches the maximum, the
                // helmet is passed to func_70669_a and the slot is cleared.
                helmet.func_77964_b(helmet.func_77960_j() + entity.func_70681_au().nextInt(2));
                if (helmet.func_77960_j() >= helmet.func_77958_k()) {
                    entity.func_70669_a(helmet);
                    entity.func_70062_b(HELMET_SLOT, null);
                }
            }
        } else {
            // Only a mob with an empty slot burns; a helmet that is not damageable blocks burning
            // without wearing down.
            entity.func_70015_d(FIRE_DURATION_SECONDS);
        }
    }
}
