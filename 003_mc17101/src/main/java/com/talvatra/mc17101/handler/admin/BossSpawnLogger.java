/*
 * Writes one admin log entry when a Wither, a smart giant or the Ender Dragon joins a server
 * world, giving its block coordinates and dimension name. A boolean flag in the entity's own data
 * marks it as logged, so later joins of the same entity are ignored. Registration uses the shared
 * INSTANCE.
 */
package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.entity.EntitySmartGiant;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.Entity;
import net.minecraft.entity.boss.EntityDragon;
import net.minecraft.entity.boss.EntityWither;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * Logs bosses and their world/coordinates when they spawn:
 * Withers, Ender Dragon, and the Giant Zombie.
 */
public final class BossSpawnLogger {

    public static final BossSpawnLogger INSTANCE = new BossSpawnLogger();

    private static final String LOGGED_FLAG = "btbBossLogged";

    private BossSpawnLogger() {
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinWorldEvent event) {
        // Client worlds fire this event too, and only the server logs, so each spawn is recorded
        // once.
        if (event.world.field_72995_K) {
            return;
        }
        Entity entity = event.entity;
        String type;
        if (entity instanceof EntityWither) {
            type = "A Wither";
        } else if (entity instanceof EntitySmartGiant) {
            type = "A Giant Zombie";
        } else if (entity instanceof EntityDragon) {
            type = "The Ender Dragon";
        } else {
            return;
        }

        // The flag is set before logging, so a second join of the same entity, such as after its
        // chunk reloads, returns at the check above.
        NBTTagCompound data = entity.getEntityData();
        if (data.func_74767_n(LOGGED_FLAG)) {
            return;
        }
        data.func_74757_a(LOGGED_FLAG, true);

        // Coordinates are floored before the int cast so negative positions land on their block: x
        // = -0.5 gives -1, not 0.
        AdminLog.log("BOSS", type + " spawned at "
                + (int) Math.floor(entity.field_70165_t) + ", "
                + (int) Math.floor(entity.field_70163_u) + ", "
                + (int) Math.floor(entity.field_70161_v) + " ("
                + AdminLog.dimName(entity.field_71093_bK) + ")");
    }
}
