package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.util.BloodMoon;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Random;
import java.util.UUID;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttribute;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.monster.EntityCreeper;
import net.minecraft.entity.monster.EntityMob;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.monster.EntitySpider;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.world.EnumDifficulty;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * The Blood Moon's effects (Overworld only, server side, only while
 * {@link BloodMoon#eclipseFactor} is above 0):
 *
 * <ul>
 *   <li><b>Buffs</b> — every hostile gets modifier-based speed / attack-damage /
 *       max-health boosts that scale with the eclipse factor and are removed once
 *       it drops to 0. Fixed modifier UUIDs mean a refresh replaces the modifier
 *       instead of stacking it. A changed health cap keeps the mob's health
 *       fraction.</li>
 *   <li><b>Extra spawns</b> — a few surface hostiles are spawned 24 to 44 blocks
 *       from each player, skipped for players that already have many mobs nearby.</li>
 * </ul>
 *
 * The attribute modifiers are not saved to the mob's NBT.
 */
public final class BloodMoonHandler {

    // Peak boosts at full eclipse, as fractions of the base value (operation 1).
    private static final double BUFF_SPEED = 0.10;
    private static final double BUFF_DAMAGE = 0.35;
    private static final double BUFF_HEALTH = 0.30;

    /**
     * updateBuff finds the modifier to replace or strip by this id. Each id must stay fixed for
     * the whole run, or older modifiers would be left behind on loaded mobs.
     */
    private static final UUID SPEED_ID = UUID.fromString("b10d0001-0000-0000-0000-0000000000de");
    private static final UUID DAMAGE_ID = UUID.fromString("b10d0002-0000-0000-0000-0000000000de");
    private static final UUID HEALTH_ID = UUID.fromString("b10d0003-0000-0000-0000-0000000000de");

    private static final int SPAWN_INTERVAL = 100; // ticks (~5 s) between extra-spawn bursts
    private static final int BUFF_REFRESH_INTERVAL = 20; // ticks (~1 s): re-quantise loaded mobs to the fade
    private static final int EXTRA_PER_PLAYER = 3; // × eclipse factor → 1..3 attempts per player per burst
    private static final int SPAWN_MIN_DIST = 24;
    private static final int SPAWN_MAX_DIST = 44;
    private static final int SPAWN_LIGHT_MAX = 8; // maximum block light at the spawn spot
    private static final int NEARBY_MOB_CAP = 28; // skip a player already surrounded by 28+ mobs

    private final Random rand = new Random();
    private float eclipse = 0f;
    private int spawnTimer = 0;
    private int buffRefreshTimer = 0;
    // Whether buffs were applied during the current eclipse.
    private boolean buffActive = false;

    @SubscribeEvent
    public void onWorldTick(TickEvent.WorldTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        World world = event.world;
        if (world.field_72995_K || world.field_73011_w.field_76574_g != 0) return;

        eclipse = BloodMoon.eclipseFactor(world.func_72820_D(), world.func_130001_d());
        if (eclipse <= 0f) {
            spawnTimer = 0;
            buffRefreshTimer = 0;
            if (buffActive) {
                // The eclipse just ended: clear any buffed mobs now.
                buffActive = false;
                clearBuffs(world);
            }
            return;
        }
        // Refresh loaded mobs right when the eclipse starts, then about once a second,
        // with the factor quantised to sixteenths.
        if (!buffActive || ++buffRefreshTimer >= BUFF_REFRESH_INTERVAL) {
            buffRefreshTimer = 0;
            refreshLoadedBuffs(world, Math.round(eclipse * 16.0F) / 16.0F);
        }
        buffActive = true;

        // Extra spawns respect peaceful difficulty and the doMobSpawning gamerule.
        if (world.field_73013_u == EnumDifficulty.PEACEFUL
                || !world.func_82736_K().func_82766_b("doMobSpawning")) {
            // Resetting the timer means the first burst comes a full interval after spawning is
            // allowed again.
            spawnTimer = 0;
            return;
        }
        if (++spawnTimer < SPAWN_INTERVAL) return;
        spawnTimer = 0;
        // Client worlds returned at the top of the method, so this is a server world.
        extraSpawns((WorldServer) world, eclipse);
    }

    /**
     * Buff mobs as they join the world, or strip leftover buffs when no eclipse is on.
     */
    @SubscribeEvent
    public void onEntityJoin(EntityJoinWorldEvent event) {
        if (event.world.field_72995_K || event.world.field_73011_w.field_76574_g != 0) return;
        if (!(event.entity instanceof EntityMob)) return;
        EntityMob mob = (EntityMob) event.entity;
        float factor = BloodMoon.eclipseFactor(event.world.func_72820_D(), event.world.func_130001_d());
        // Mobs joining with no eclipse on lose all three modifiers. Joining mobs get the exact
        // factor, not the sixteenths; the next refresh re-quantises them.
        if (factor <= 0f) {
            clearBuffs(mob);
            return;
        }
        updateBuffs(mob, factor);
    }

    /**
     * Set one modifier to {@code amount} — replacing only when the value
     * actually changes. A non-positive amount strips the modifier.
     * Returns whether the modifier changed.
     * The modifier is never written to the mob's NBT.
     */
    private boolean updateBuff(EntityLivingBase e, IAttribute attr, UUID id, double amount) {
        IAttributeInstance inst = e.func_110148_a(attr);
        if (inst == null) return false;
        AttributeModifier existing = inst.func_111127_a(id);
        if (amount <= 0) {
            if (existing != null) inst.func_111124_b(existing);
            return existing != null;
        }
        // A same-valued modifier returns false here, which keeps updateBuffs from rescaling
        // health.
        if (existing != null && Math.abs(existing.func_111164_d() - amount) < 1e-6) return false;
        if (existing != null) inst.func_111124_b(existing);
        inst.func_111121_a(new AttributeModifier(id, "btb.bloodmoon", amount, /*percent of base*/ 1).func_111168_a(false));
        return true;
    }

    private void updateBuffs(EntityMob mob, float factor) {
        // Both values are read before any change, since the health modifier moves the cap.
        float oldMaxHealth = mob.func_110138_aP();
        float oldHealth = mob.func_110143_aJ();
        updateBuff(mob, SharedMonsterAttributes.field_111263_d, SPEED_ID, BUFF_SPEED * factor);
        updateBuff(mob, SharedMonsterAttributes.field_111264_e, DAMAGE_ID, BUFF_DAMAGE * factor);
        if (updateBuff(mob, SharedMonsterAttributes.field_111267_a, HEALTH_ID, BUFF_HEALTH * factor)
                && oldMaxHealth > 0f) {
            // Keep the same health fraction under the changed cap.
            float healthFraction = Math.max(0f, Math.min(1f, oldHealth / oldMaxHealth));
            // Example: 15/20 health, cap raised by 0.30 to 26, gives 19.5. Removing the buff gives
            // 19.5/26 × 20 = 15 again. The oldMaxHealth > 0 check avoids dividing by zero.
            mob.func_70606_j(Math.min(mob.func_110138_aP(), mob.func_110138_aP() * healthFraction));
        }
    }

    private void refreshLoadedBuffs(World world, float factor) {
        for (Object e : world.field_72996_f) {
            if (e instanceof EntityMob) updateBuffs((EntityMob) e, factor);
        }
    }

    private void clearBuffs(World world) {
        // A factor of 0 makes every amount non-positive, so all three modifiers are stripped and
        // health is rescaled.
        refreshLoadedBuffs(world, 0f);
    }

    private void clearBuffs(EntityMob mob) {
        updateBuffs(mob, 0f);
    }

    private void extraSpawns(WorldServer world, float factor) {
        // This gives 1 attempt at low factors, 2 from factor 0.25, and 3 at factor 1.0. For
        // example, 1 + round(2 × 0.5) = 2.
        int count = 1 + Math.round((EXTRA_PER_PLAYER - 1) * factor);
        for (Object o : world.field_73010_i) {
            EntityPlayer player = (EntityPlayer) o;
            if (nearbyMobCount(world, player) >= NEARBY_MOB_CAP) continue;
            for (int i = 0; i < count; i++) trySpawn(world, player);
        }
    }

    private int nearbyMobCount(World world, EntityPlayer player) {
        // The box reaches 32 blocks each way, so mobs spawned between 32 and 44 blocks away are
        // not counted.
        AxisAlignedBB box = player.field_70121_D.func_72314_b(32.0, 32.0, 32.0);
        return world.func_72872_a(EntityMob.class, box).size();
    }

    private void trySpawn(WorldServer world, EntityPlayer player) {
        double ang = rand.nextDouble() * Math.PI * 2.0D;
        // nextInt(21) gives 0..20, so the distance is 24..44 inclusive.
        int dist = SPAWN_MIN_DIST + rand.nextInt(SPAWN_MAX_DIST - SPAWN_MIN_DIST + 1);
        // Math.floor, not a cast, is used so negative coordinates round down: −3.5 becomes −4, not
        // −3.
        int x = (int) Math.floor(player.field_70165_t + Math.cos(ang) * dist);
        int z = (int) Math.floor(player.field_70161_v + Math.sin(ang) * dist);

        if (!world.func_72863_F().func_73149_a(x >> 4, z >> 4)) return; // never force-generate
        int y = world.func_72825_h(x, z);
        // y stays between 2 and 250, so y − 1 and y + 1 stay inside the world's height.
        if (y <= 1 || y > 250) return;
        if (!world.func_147439_a(x, y - 1, z).func_149721_r()) return;
        if (!world.func_147437_c(x, y, z) || !world.func_147437_c(x, y + 1, z)) return;
        // Only block light is limited. Sky light is not checked, so open ground at night
        // qualifies.
        if (world.func_72972_b(EnumSkyBlock.Block, x, y, z) > SPAWN_LIGHT_MAX) return;

        EntityMob mob = randomHostile(world);
        mob.func_70012_b(x + 0.5, y, z + 0.5, rand.nextFloat() * 360f, 0f);
        // The spot must be free of entities and blocks, and not in liquid.
        if (!world.func_72855_b(mob.field_70121_D)
                || !world.func_72945_a(mob, mob.field_70121_D).isEmpty()
                || world.func_72953_d(mob.field_70121_D)) return;

        mob.func_110161_a(null); // standard natural-spawn init (class-appropriate)
        // Joining the world runs onEntityJoin, which gives the new mob the current buffs.
        world.func_72838_d(mob);
    }

    private EntityMob randomHostile(World world) {
        // Each of the four types has an equal 1/4 chance.
        switch (rand.nextInt(4)) {
            case 0: return new EntitySkeleton(world);
            case 1: return new EntitySpider(world);
            case 2: return new EntityCreeper(world);
            default: return new EntityZombie(world);
        }
    }
}
