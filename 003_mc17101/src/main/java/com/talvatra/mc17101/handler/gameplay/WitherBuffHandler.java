package com.talvatra.mc17101.handler.gameplay;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.boss.EntityWither;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Buffs the vanilla Wither boss encounter.
 *
 * <ol>
 *   <li><b>Raised HP</b> — the Wither's base MaxHealth is raised from 300 to
 *       450 (one and a half ×). Current health is rescaled proportionally so
 *       that a Wither spawned at partial health stays at the same fill ratio.</li>
 *   <li><b>Regeneration during invulnerability</b> — the Wither passively heals
 *       5 HP every 10 ticks while its invulnerability window is active
 *       (i.e. {@code invulTime > 0}). Vanilla regen outside of that window is
 *       left untouched.</li>
 *   <li><b>Minion spawning</b> — shortly before the Wither exits invulnerability
 *       (when {@code invulTime} drops to ≤ {@value #INVUL_TIME_THRESHOLD}), it
 *       spawns up to {@value #MINION_COUNT} Wither Skeletons. They are flagged via
 *       {@code WITHER_SKELETON_TYPE} so {@link #onLivingHurt} can cancel damage
 *       dealt to them by a Wither.</li>
 * </ol>
 */
public final class WitherBuffHandler {

    private static final double WITHER_MAX_HEALTH = 450.0; // 50 % more than vanilla
    private static final double VANILLA_HEALTH = 300.0;
    private static final int MINION_COUNT = 3;
    private static final int WITHER_SKELETON_TYPE = 1;
    private static final double WITHER_SKELETON_ATTACK_DAMAGE = 4.0;
    private static final int INVUL_TIME_THRESHOLD = 5;   // spawn minions this many ticks before end of phase
    private static final int MAX_SPAWN_TRIES = 10;
    private static final double SPAWN_OFFSET_RANGE = 4.0;
    private static final double SPAWN_OFFSET_CENTER = 0.5;
    private static final int CHARGE_HEAL_INTERVAL = 10;   // ticks between passive heals
    private static final float EXTRA_CHARGE_HEAL = 5.0F;   // HP per heal tick while invulnerable

    @SubscribeEvent
    public void onEntityJoin(EntityJoinWorldEvent event) {
        if (event.world.field_72995_K) return;
        if (!(event.entity instanceof EntityWither)) return;

        EntityWither wither = (EntityWither) event.entity;
        IAttributeInstance healthAttribute = wither.func_110148_a(SharedMonsterAttributes.field_111267_a);

        double baseMaxHealth = healthAttribute.func_111125_b();
        // Only boost a Wither that still has its vanilla base max-health
        if (Math.abs(baseMaxHealth - VANILLA_HEALTH) < 1.0E-6) {
            // This is the effective max including modifiers, not the base. The fill ratio is taken
            // against what the health bar actually shows.
            double oldMaxHealth = healthAttribute.func_111126_e();
            // The ratio is clamped to [0, 1], and a max of zero counts as full. For example, 150
            // of 300 gives 0.5, which becomes 225 of 450.
            double healthFraction = oldMaxHealth <= 0.0
                    ? 1.0
                    : Math.max(0.0, Math.min(1.0, wither.func_110143_aJ() / oldMaxHealth));
            healthAttribute.func_111128_a(WITHER_MAX_HEALTH);
            // Rescale current health so the bar fills the same proportion of the new max
            wither.func_70606_j((float) (healthFraction * healthAttribute.func_111126_e()));
        }
    }

    @SubscribeEvent
    public void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        if (event.entity.field_70170_p.field_72995_K) return;
        if (!(event.entity instanceof EntityWither)) return;

        EntityWither wither = (EntityWither) event.entity;
        int invulTime = wither.func_82212_n();

        // Heal every CHARGE_HEAL_INTERVAL ticks while the Wither is invulnerable,
        // only for buffed bosses.
        if (invulTime > 0
                && (wither.field_70173_aa % CHARGE_HEAL_INTERVAL) == 0
                && ownsMaxHealth(wither)) {
            wither.func_70691_i(EXTRA_CHARGE_HEAL);
        }

        // Spawn minions once, when the invulnerability window is about to expire.
        // Use NBT flag so this fires exactly once regardless of how many ticks pass
        // while the Wither is inside that window (which can be several).
        if (invulTime > 0 && invulTime <= INVUL_TIME_THRESHOLD) {
            // Nothing in this class clears the flag, so each Wither spawns at most one batch.
            if (!wither.getEntityData().func_74767_n("WitherMinionsSpawned")) {
                spawnMinions(wither);
                // The flag is set even if fewer than MINION_COUNT skeletons appeared, so there is
                // no second attempt.
                wither.getEntityData().func_74757_a("WitherMinionsSpawned", true);
            }
        }
    }

    /** Spawns up to {@link #MINION_COUNT} Wither Skeletons in vacant positions. */
    private void spawnMinions(EntityWither wither) {
        int count = 0;
        int maxTries = MAX_SPAWN_TRIES;

        // There are 10 attempts in total, and rejected spots use them up, so fewer than 3 minions
        // can result.
        while (count < MINION_COUNT && maxTries > 0) {
            maxTries--;

            EntitySkeleton minion = new EntitySkeleton(wither.field_70170_p);

            // (r − 0.5) × 4 gives an offset in [−2, 2) blocks on each horizontal axis. Y stays at
            // the Wither's height.
            double offsetX = (wither.field_70170_p.field_73012_v.nextDouble() - SPAWN_OFFSET_CENTER) * SPAWN_OFFSET_RANGE;
            double offsetZ = (wither.field_70170_p.field_73012_v.nextDouble() - SPAWN_OFFSET_CENTER) * SPAWN_OFFSET_RANGE;
            double spawnX = wither.field_70165_t + offsetX;
            double spawnY = wither.field_70163_u;
            double spawnZ = wither.field_70161_v + offsetZ;

            // canSpawnMinion checks the minion's own bounding box, so the position must be set
            // before that check.
            minion.func_70107_b(spawnX, spawnY, spawnZ);
            minion.func_110161_a(null);

            // onLivingHurt uses type 1 to grant immunity to Wither damage. Changing this value
            // removes that protection.
            minion.func_82201_a(WITHER_SKELETON_TYPE);
            minion.func_70062_b(0, new ItemStack(Items.field_151052_q));
            minion.func_110148_a(SharedMonsterAttributes.field_111264_e)
                    .func_111128_a(WITHER_SKELETON_ATTACK_DAMAGE);

            minion.func_85036_m();

            if (!canSpawnMinion(wither, minion)) {
                continue;
            }
            // If the world refuses the entity, the loop stops outright instead of trying another
            // spot.
            if (!wither.field_70170_p.func_72838_d(minion)) {
                break;
            }
            count++;
        }
    }

    /** Returns {@code true} if {@code wither} carries the buffed (450 HP) max-health attribute. */
    private static boolean ownsMaxHealth(EntityWither wither) {
        return Math.abs(wither.func_110148_a(SharedMonsterAttributes.field_111267_a).func_111125_b()
                - WITHER_MAX_HEALTH) < 1.0E-6;
    }

    /**
     * Returns {@code true} if {@code minion} has a valid, open spawn spot next
     * to {@code wither}: within world height, in loaded chunks, clear of
     * collisions and free of liquid.
     */
    private static boolean canSpawnMinion(EntityWither wither, EntitySkeleton minion) {
        // A minion with no bounding box is treated as unplaceable.
        if (minion.field_70121_D == null) return false;

        AxisAlignedBB box = minion.field_70121_D;
        // Rejects any box that reaches below Y 0 or above the world height.
        if (box.field_72338_b < 0.0 || box.field_72337_e > wither.field_70170_p.func_72800_K()) return false;
        if (!wither.field_70170_p.func_72904_c(MathHelper.func_76128_c(box.field_72340_a),
                MathHelper.func_76128_c(box.field_72338_b), MathHelper.func_76128_c(box.field_72339_c),
                MathHelper.func_76128_c(box.field_72336_d), MathHelper.func_76128_c(box.field_72337_e),
                MathHelper.func_76128_c(box.field_72334_f))) return false;

        // All three checks must pass: the first is area-related, the second requires no colliding
        // boxes, and the third requires no liquid.
        return wither.field_70170_p.func_72855_b(box)
                && wither.field_70170_p.func_72945_a(minion, box).isEmpty()
                && !wither.field_70170_p.func_72953_d(box);
    }

    /**
     * Cancels all damage dealt to a {@link EntitySkeleton} with
     * {@code WITHER_SKELETON_TYPE} by a Wither.
     */
    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        if (event.entityLiving instanceof EntitySkeleton) {
            EntitySkeleton skel = (EntitySkeleton) event.entityLiving;
            // This matches every type-1 skeleton in the world, not only minions spawned by
            // spawnMinions.
            if (skel.func_82202_m() == WITHER_SKELETON_TYPE) {
                DamageSource source = event.source;
                // Only damage attributed to a Wither is cancelled. Other damage still reaches the
                // skeleton.
                if (source.func_76346_g() instanceof EntityWither) {
                    event.setCanceled(true);
                }
            }
        }
    }

}
