/*
 * Cuts fall damage for living entities that land on the block compared with Blocks.field_150407_cf
 * or on any BlockBed. onLivingFall scans the blocks under the entity's footprint. It then rewrites
 * the event's distance so only the part above 3 blocks is scaled down, and counts the cushioned
 * fall in PlayerActionStats when the entity is a player.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.core.PlayerActionStats;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.util.MathHelper;
import net.minecraftforge.event.entity.living.LivingFallEvent;

public final class HayBaleFallHandler {

    private static final double BOUNDING_BOX_OFFSET = 1.0D;

    private static final double FEET_CHECK_OFFSET = 0.2D;

    private static final float MIN_FALL_DISTANCE = 3.0F;

    private static final float HAY_DAMAGE_MULTIPLIER = 0.2F;
    private static final float BED_DAMAGE_MULTIPLIER = 0.5F;

    @SubscribeEvent
    public void onLivingFall(LivingFallEvent event) {
        // The x and z ranges run from the floor of the box's lower edge up to, but not including,
        // the floor of its upper edge plus 1, so every column the box touches is scanned. Two
        // layers are checked: the block 0.2 below field_70163_u and the block at it.
        int minX = MathHelper.func_76128_c(event.entityLiving.field_70121_D.field_72340_a);
        int maxX = MathHelper.func_76128_c(event.entityLiving.field_70121_D.field_72336_d + BOUNDING_BOX_OFFSET);
        int minZ = MathHelper.func_76128_c(event.entityLiving.field_70121_D.field_72339_c);
        int maxZ = MathHelper.func_76128_c(event.entityLiving.field_70121_D.field_72334_f + BOUNDING_BOX_OFFSET);
        int y = MathHelper.func_76128_c(event.entityLiving.field_70163_u - FEET_CHECK_OFFSET);
        int yFeet = MathHelper.func_76128_c(event.entityLiving.field_70163_u);

        boolean landedOnHay = false;
        boolean landedOnBed = false;

        // Hay wins over beds: within a column the bed test runs only when no hay is found, and
        // after the scan the hay branch is tried first.
        for (int x = minX; x < maxX; ++x) {
            for (int z = minZ; z < maxZ; ++z) {

                Block blockBelow = event.entityLiving.field_70170_p.func_147439_a(x, y, z);
                Block blockAtFeet = event.entityLiving.field_70170_p.func_147439_a(x, yFeet, z);

                if (blockBelow == Blocks.field_150407_cf || blockAtFeet == Blocks.field_150407_cf) {
                    landedOnHay = true;
                } else if (blockBelow instanceof BlockBed || blockAtFeet instanceof BlockBed) {
                    landedOnBed = true;
                }
            }
        }

        // Apply fall reduction based on padding type
        if (event.distance > MIN_FALL_DISTANCE && landedOnHay) {
            event.distance = (event.distance - MIN_FALL_DISTANCE) * HAY_DAMAGE_MULTIPLIER + MIN_FALL_DISTANCE;
            if (event.entityLiving instanceof EntityPlayer) {
                PlayerActionStats.increment((EntityPlayer) event.entityLiving, PlayerActionStats.cushionedFalls, 1);
            }
        } else if (event.distance > MIN_FALL_DISTANCE && landedOnBed) {
            event.distance = (event.distance - MIN_FALL_DISTANCE) * BED_DAMAGE_MULTIPLIER + MIN_FALL_DISTANCE;
            if (event.entityLiving instanceof EntityPlayer) {
                PlayerActionStats.increment((EntityPlayer) event.entityLiving, PlayerActionStats.cushionedFalls, 1);
            }
        }
    }
}
