package com.talvatra.mc17101.gameplay.physics;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import net.minecraft.block.material.Material;
import net.minecraft.entity.item.EntityItem;

/**
 * Handles Buoyancy of dropped items in water.
 */
public final class ItemPhysicsHandler {

    // Buoyancy strength
    private static final double BUOYANCY_FORCE = 0.0395;

    // Water drag multiplier (Lower = slower movement in water)
    private static final double WATER_DRAG = 0.85D;

    /**
     * Scans every loaded entity of each world once per world tick.
     */
    @SubscribeEvent
    public void onWorldTick(TickEvent.WorldTickEvent event) {
        // Only run on server end phase
        if (event.phase != TickEvent.Phase.END) return;
        // Client worlds are skipped. Motion changed on the server reaches clients through the
        // velocity-changed flag.
        if (event.world.field_72995_K) return;

        // Iterate all entities in world
        for (Object obj : event.world.field_72996_f) {

            if (obj instanceof EntityItem) {
                EntityItem item = (EntityItem) obj;

                // Check if item is in Water
                if (item.func_70055_a(Material.field_151586_h)) {
                    // Apply Upward Force (Buoyancy)

                    item.field_70181_x += BUOYANCY_FORCE;

                    // Apply extra Drag (so they don't shoot out of the water like rockets)
                    item.field_70159_w *= WATER_DRAG;
                    // Lift is added before drag, so an item at rest gains (0 + 0.0395) * 0.85 =
                    // 0.033575 upward motion per tick.
                    item.field_70181_x *= WATER_DRAG;
                    item.field_70179_y *= WATER_DRAG;

                    // Mark velocity as changed so the new motion is sent to clients
                    item.field_70133_I = true;
                }
            }
        }
    }
}
