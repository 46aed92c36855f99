package com.talvatra.mc17101.core;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;

/*
 * A minecart worn in the helmet slot, and whether a projectile strikes the wearer's head.
 */
public final class MinecartHelmet {

    /**
     * Index 3 of the armour array holds the helmet.
     */
    private static final int HELMET_SLOT = 3;

    /** Height below the top of the player's bounding box that counts as the head. */
    private static final double HEAD_HEIGHT = 0.5D;

    /** How far the player's bounding box is grown for the projectile hit test. */
    private static final double ARROW_MARGIN = 0.3D;

    private MinecartHelmet() {
    }

    /** Whether the entity is a player wearing a minecart in the helmet slot. */
    public static boolean isWorn(Entity entity) {
        if (!(entity instanceof EntityPlayer)) {
            return false;
        }
        ItemStack helmet = ((EntityPlayer) entity).field_71071_by.field_70460_b[HELMET_SLOT];
        return helmet != null && helmet.func_77973_b() == Items.field_151143_au;
    }

    /*
     * Whether the projectile's path this tick meets the player's grown bounding box within
     * the top HEAD_HEIGHT of it; without an intersection the projectile's own height is used.
     */
    public static boolean hitsHead(EntityPlayer player, Entity projectile) {
        Vec3 from = Vec3.func_72443_a(projectile.field_70165_t, projectile.field_70163_u, projectile.field_70161_v);
        // The segment runs to where one tick of the current motion would take the projectile.
        Vec3 to = Vec3.func_72443_a(projectile.field_70165_t + projectile.field_70159_w,
                projectile.field_70163_u + projectile.field_70181_x,
                projectile.field_70161_v + projectile.field_70179_y);
        // Grown by 0.3 on every side, so a path passing within 0.3 of the player still counts.
        MovingObjectPosition hit = player.field_70121_D.func_72314_b(ARROW_MARGIN, ARROW_MARGIN, ARROW_MARGIN)
                .func_72327_a(from, to);
        double hitY = hit != null ? hit.field_72307_f.field_72448_b : projectile.field_70163_u;
        // For example, with the box top at y 65.8, any hit at y 65.3 or higher counts as the head.
        return hitY >= player.field_70121_D.field_72337_e - HEAD_HEIGHT;
    }
}
