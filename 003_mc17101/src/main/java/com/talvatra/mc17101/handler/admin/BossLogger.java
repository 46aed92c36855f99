package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.entity.EntitySmartGiant;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.Entity;
import net.minecraft.entity.boss.EntityDragon;
import net.minecraft.entity.boss.EntityWither;
import net.minecraft.entity.projectile.EntityFireball;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.Explosion;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.world.ExplosionEvent;

/**
 * Logs the spawns and deaths of the Wither, the Giant Zombie and the Ender
 * Dragon to the admin log.
 *
 * <p>Blocks destroyed by a boss's explosions (directly or through its
 * fireballs) are added up in the boss's entity data and reported in its
 * death line.
 */
public final class BossLogger {

    public static final BossLogger INSTANCE = new BossLogger();

    /** Boolean entity NBT flag: this boss's spawn was already logged, so it
     *  is not logged again when the entity joins a world once more. */
    private static final String LOGGED_FLAG = "btbBossLogged";

    /** Long entity NBT flag: blocks this boss has destroyed so far. */
    private static final String BLOCKS_KEY = "btbBossBlocksDestroyed";

    private BossLogger() {}

    @SubscribeEvent
    public void onEntityJoin(EntityJoinWorldEvent event) {
        // The client world is skipped, so each spawn is logged only by the server.
        if (event.world.field_72995_K) return;
        Entity entity = event.entity;
        String type = bossName(entity);
        if (type == null) return;

        NBTTagCompound data = entity.getEntityData();
        // The flag is kept in the entity's data, so joining again, for example after its chunk
        // reloads, is not logged as a new spawn.
        if (data.func_74767_n(LOGGED_FLAG)) return; // already logged
        data.func_74757_a(LOGGED_FLAG, true);

        AdminLog.log("BOSS", type + " spawned at " + where(entity));
    }

    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        if (event.world.field_72995_K) return;              // server-side only
        Explosion explosion = event.explosion;
        if (!explosion.field_82755_b) return;
        Entity source = explosion.field_77283_e;
        // A fireball is credited to its shooter. A null shooter fails bossName and returns.
        if (source instanceof EntityFireball) {
            source = ((EntityFireball) source).field_70235_a;
        }
        if (bossName(source) == null) return;          // some other mob's work

        int destroyed = GriefLogger.destroyedBlocks(event);
        // Explosions that destroy nothing are skipped, so the key is only written once there is
        // something to count.
        if (destroyed == 0) return;

        NBTTagCompound data = source.getEntityData();
        // A missing key reads as 0, so the first explosion starts the total.
        data.func_74772_a(BLOCKS_KEY, data.func_74763_f(BLOCKS_KEY) + destroyed);
    }

    @SubscribeEvent
    public void onBossDeath(LivingDeathEvent event) {
        if (event.entityLiving == null
                || event.entityLiving.field_70170_p.field_72995_K) return;
        Entity boss = event.entityLiving;
        String type = bossName(boss);
        if (type == null) return;

        // A null killer, such as an environmental death, gives the shorter "died at" wording.
        Entity killer = event.source.func_76346_g();
        String ending = killer == null
                ? type + " died at " + where(boss)
                : type + " was killed by " + killer.func_70005_c_()
                        + " at " + where(boss);
        // 0 when the boss never destroyed a block, which leaves the suffix off.
        long destroyed = boss.getEntityData().func_74763_f(BLOCKS_KEY);
        if (destroyed > 0) {
            ending += " - it destroyed " + destroyed + (destroyed == 1 ? " block" : " blocks");
        }
        AdminLog.log("BOSS", ending);
    }

    /** Null for everything that is not a boss. */
    private static String bossName(Entity entity) {
        if (entity instanceof EntityWither) return "A Wither";
        if (entity instanceof EntitySmartGiant) return "A Giant Zombie";
        if (entity instanceof EntityDragon) return "The Ender Dragon";
        return null;
    }

    private static String where(Entity entity) {
        // floor keeps negative coordinates on the right block: -0.5 prints as -1.
        return (int) Math.floor(entity.field_70165_t) + ", "
                + (int) Math.floor(entity.field_70163_u) + ", "
                + (int) Math.floor(entity.field_70161_v) + " ("
                + AdminLog.dimName(entity.field_71093_bK) + ")";
    }
}
