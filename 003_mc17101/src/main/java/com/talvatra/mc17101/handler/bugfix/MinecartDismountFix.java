/*
 * Moves a non-player living entity upward when the EntityMinecart it was riding is flagged
 * field_70128_L. Each update on a world whose field_72995_K flag is false weakly records the
 * entity's current field_70154_o value. When the recorded value is a flagged minecart and the
 * entity now rides nothing, it is moved up 0.6, or 0.3 if the first box collides. If both collide,
 * it is left in place.
 */
package com.talvatra.mc17101.handler.bugfix;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraftforge.event.entity.living.LivingEvent;

public final class MinecartDismountFix {

    private static final double NORMAL_DISMOUNT_NUDGE = 0.6;
    private static final double REDUCED_DISMOUNT_NUDGE = 0.3;

    private final WeakHashMap<EntityLivingBase, WeakReference<Entity>> lastRidingEntity =
        new WeakHashMap<>();


    @SubscribeEvent
    public void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        if (event == null || event.entityLiving == null) {
            return;
        }

        // We don't want to fix players here
        EntityLivingBase entity = event.entityLiving;
        if (entity.field_70170_p == null || entity.field_70170_p.field_72995_K || entity instanceof EntityPlayer) {
            return;
        }

        Entity currentRiding = entity.field_70154_o;
        // With no mount now and nothing recorded for any entity, there is nothing to compare or
        // store.
        if (currentRiding == null && lastRidingEntity.isEmpty()) {
            return;
        }

        WeakReference<Entity> prevRef = lastRidingEntity.get(entity);
        // A cleared weak reference counts the same as no recorded mount.
        Entity previousRiding = prevRef == null ? null : prevRef.get();

        if (previousRiding instanceof EntityMinecart) {
            EntityMinecart minecart = (EntityMinecart) previousRiding;
            if (minecart.field_70128_L && currentRiding == null) {
                try {
                    double newY = entity.field_70163_u + NORMAL_DISMOUNT_NUDGE;

                    // The full nudge is tried first; the reduced one only when the first target
                    // box collides.
                    if (isSafeToTeleport(entity, newY)) {
                        entity.func_70634_a(entity.field_70165_t, newY, entity.field_70161_v);
                    }
                    else {
                        newY = entity.field_70163_u + REDUCED_DISMOUNT_NUDGE;
                        if (isSafeToTeleport(entity, newY)) {
                            entity.func_70634_a(entity.field_70165_t, newY, entity.field_70161_v);
                        }
                    }

                } catch (Exception e) {
                    OnePointSevenMod.LOG.error("Failed to teleport entity on dismount", e);
                }
            }
        }

        // The record is always rewritten, so after a dismount the entry is removed and the lift
        // can fire only once.
        if (currentRiding != null) {
            lastRidingEntity.put(entity, new WeakReference<>(currentRiding));
        } else {
            lastRidingEntity.remove(entity);
        }
    }

    /**
     * Builds the current bounding box shifted up by newY minus the current y, 0.6 or 0.3, and
     * passes only when the world's collision query for that box returns an empty collection.
     */
    private boolean isSafeToTeleport(EntityLivingBase entity, double newY) {
        AxisAlignedBB targetBox = entity.field_70121_D.func_72325_c(0, newY - entity.field_70163_u, 0);
        return entity.field_70170_p.func_72945_a(entity, targetBox).isEmpty();
    }
}
