/*
 * Defines a giant-zombie subclass with its own stats, spawn rules, targeting, melee, boulder
 * throwing, reinforcement summoning and drops. The constructor tunes navigation, writes a private
 * PathNavigate field by reflection, adds AI tasks and seeds two random cooldowns. On the side
 * where field_72995_K is false, each call to func_70636_d picks the nearest eligible player, moves
 * toward and strikes the target, and counts down the two cooldowns that gate spawnReinforcements
 * and throwBoulder. On the other side it only sets the ClientBossBarHandler status, which
 * func_70106_y sets back to false.
 */
package com.talvatra.mc17101;

import java.lang.reflect.Field;

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.EntityAILookIdle;
import net.minecraft.entity.ai.EntityAISwimming;
import net.minecraft.entity.ai.EntityAIWatchClosest;
import net.minecraft.entity.monster.EntityGiantZombie;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.entity.monster.EntitySpider;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.pathfinding.PathNavigate;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;

public class EntitySmartGiant extends EntityGiantZombie {
    /**
     * Ticks left before the next reinforcement wave. It counts down in func_70636_d only while in
     * combat and is reseeded to 600–1200 after each wave.
     */
    private int spawnCooldown;
    /**
     * Ticks left before the next boulder. It counts down only while the boulder target is in range
     * and is reseeded to 60–300 after a throw; the constructor replaces this initial 0.
     */
    private int boulderCooldown = 0;

    public EntitySmartGiant(World world) {
        super(world);
        func_70105_a(2.5F, 12.0F);

        func_98053_h(false);
        field_98038_p = false;

        func_70661_as().func_75498_b(true);
        func_70661_as().func_75484_a(null, 1.0D);

        // The field is private, so it is written through reflection by its literal name. If the
        // lookup or write throws, the error is logged and the entity is still built with the
        // unchanged value.
        try {
            Field pathSearchRangeField = PathNavigate.class.getDeclaredField("field_75438_f");
            pathSearchRangeField.setAccessible(true);
            pathSearchRangeField.setFloat(func_70661_as(), 128.0F);
        } catch (Exception e) {
            MyMod.LOG.error("Failed to set pathSearchRange", e);
        }

        this.field_70714_bg.func_75776_a(0, new EntityAISwimming(this));

        // Matches the 150 returned by func_70693_a.
        field_70728_aV = 150;

        field_70714_bg.func_75776_a(8, new EntityAIWatchClosest(this, EntityPlayer.class, 80.0F));
        field_70714_bg.func_75776_a(8, new EntityAILookIdle(this));

        func_110148_a(SharedMonsterAttributes.field_111265_b)
            .func_111128_a(80.0D);

        // Initial delays: 100 + nextInt(101) gives 100 to 200 ticks, and 200 + nextInt(101) gives
        // 200 to 300.
        spawnCooldown = 100 + field_70146_Z.nextInt(101);
        boulderCooldown = 200 + field_70146_Z.nextInt(101);
    }

    @Override
    public void func_70106_y() {
        // Passes false for the entity whose status func_70636_d keeps setting to true on the
        // field_72995_K side.
        super.func_70106_y();

        if (this.field_70170_p.field_72995_K) {
            ClientBossBarHandler.setBossStatus(this, false);
        }
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        // Both fields are reassigned after super on every call, so any value stored in them during
        // the tick is overwritten: field_70143_R goes back to 0 and field_70138_W to 3.
        field_70143_R = 0.0F;

        field_70138_W = 3.0F;

    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        if (source == DamageSource.field_76379_h) { // Fall damage
            amount *= 0.1F; // Only take 10% of fall damage
        }
        // The scaled amount goes to super, so everything downstream sees the reduced value; for
        // example, 20 fall damage becomes 2.
        return super.func_70097_a(source, amount);
    }

    @Override
    protected void func_110147_ax() {
        super.func_110147_ax();

        func_110148_a(SharedMonsterAttributes.field_111267_a)
            .func_111128_a(240.0D);

        func_110148_a(SharedMonsterAttributes.field_111263_d)
            .func_111128_a(0.75D);

        // func_70652_k reads this attribute as its base melee damage, so hits start at 19.5 before
        // enchantment bonuses.
        func_110148_a(SharedMonsterAttributes.field_111264_e)
            .func_111128_a(19.5D);

        func_110148_a(SharedMonsterAttributes.field_111266_c)
            .func_111128_a(0.75D);
    }

    public int func_70646_bf() {
        return 20;
    }

    @Override
    public float func_70047_e() {
        return 6.0F;
    }

    @Override
    protected boolean func_70650_aV() {
        return true;
    }

    public boolean func_70601_bi() {
        // All four world checks must pass before any random roll; the first false short-circuits
        // the rest.
        boolean canSpawn = field_70170_p.func_72855_b(field_70121_D) &&
                           field_70170_p.func_72945_a(this, field_70121_D).isEmpty() &&
                           !field_70170_p.func_72953_d(field_70121_D) &&
                           func_70814_o();

        if (!canSpawn) {
            return false;
        }

        // Only a field_76574_g of 0 lets spawning proceed.
        if (field_70170_p.field_73011_w.field_76574_g != 0) {
            return false;
        }

        int moonPhase = field_70170_p.field_73011_w.func_76559_b(field_70170_p.func_72820_D());
        boolean isFullMoon = (moonPhase == 0);

        // Passing every check still needs a random roll: 1 in 10 when moonPhase is 0, and 1 in 20
        // otherwise.
        if (isFullMoon) {
            if (field_70146_Z.nextInt(10) != 0) {
                return false;
            }
        } else {
            if (field_70146_Z.nextInt(20) != 0) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void func_70636_d() {
        super.func_70636_d();

        if (this.field_70170_p.field_72995_K) {
            ClientBossBarHandler.setBossStatus(this, true);
        }

        // All targeting, attacks and cooldowns run only where field_72995_K is false.
        if (!this.field_70170_p.field_72995_K) {
            EntityPlayer newTarget = null;
            // 6400 is 80 squared, matching the 80.0F watch range; a player counts only if
            // func_70068_e returns less than it.
            double closestDist = 6400;

            for (Object obj : this.field_70170_p.field_73010_i) {
                if (obj instanceof EntityPlayer) {
                    EntityPlayer player = (EntityPlayer) obj;
                    // Players with field_75098_d set (the flag spawnReinforcements reads as
                    // isCreative) are never chosen, and neither are players with field_70128_L set
                    // or a non-positive func_110143_aJ.
                    if (player.field_71075_bZ.field_75098_d) {
                        continue;
                    }

                    if (player.field_70128_L || player.func_110143_aJ() <= 0.0F) {
                        continue;
                    }
                    double dist = func_70068_e(player);
                    if (dist < closestDist) {
                        closestDist = dist;
                        newTarget = player;
                    }
                }
            }

            // When no player qualifies, the existing target is left unchanged rather than cleared.
            if (newTarget != null) {
                func_70624_b(newTarget);
            }

            EntityLivingBase target = func_70638_az();
            if (target != null && !target.field_70128_L) {
                double dist = func_70068_e(target);

                // 25 and 6400 are 5 and 80 squared. Inside 25 the giant stops requesting a path,
                // which leaves close range to the melee check below.
                if (dist > 25 && dist < 6400) {
                    func_70661_as().func_75497_a(target, 1.5D);
                }
            }

            // Melee runs only on ticks where field_70173_aa is a multiple of 20, so there is one
            // attempt per 20 ticks, and it needs func_70068_e under 30.25 (5.5 squared).
            if (field_70173_aa % 20 == 0) {
                if (target != null && !target.field_70128_L) {
                    double dist = func_70068_e(target);
                    if (dist < 30.25) {
                        func_70652_k(target);
                    }
                }
            }

            EntityPlayer nearbyPlayer = field_70170_p.func_72890_a(this, 20.0D);
            // The 20-unit query lets a nearby player start the wave countdown even when there is
            // no target. nearbyPlayer may still be null here, and spawnReinforcements handles
            // that.
            boolean inCombat = (func_70638_az() != null || nearbyPlayer != null);

            if (inCombat) {
                // The countdown pauses outside combat instead of resetting. After a wave the next
                // delay is 600 + nextInt(601), which is 600 to 1200 ticks.
                if (this.spawnCooldown > 0) {
                    this.spawnCooldown--;
                } else {
                    spawnReinforcements(nearbyPlayer);
                    this.spawnCooldown = 600 + field_70146_Z.nextInt(601);
                }
            }

            // With no target, a player from a 100-unit query is used if it passes the same
            // eligibility tests. A player target that fails those tests is dropped and also
            // cleared as the entity's target, while non-player targets are kept as they are.
            EntityLivingBase boulderTarget = func_70638_az();
            if (boulderTarget == null) {
                EntityPlayer p = field_70170_p.func_72890_a(this, 100.0D);
                if (p != null && !p.field_71075_bZ.field_75098_d && !p.field_70128_L && p.func_110143_aJ() > 0.0F) {
                    boulderTarget = p;
                }
            } else if (boulderTarget instanceof EntityPlayer) {
                EntityPlayer p = (EntityPlayer) boulderTarget;
                if (p.field_71075_bZ.field_75098_d || p.field_70128_L || p.func_110143_aJ() <= 0.0F) {
                    boulderTarget = null;
                    func_70624_b(null);
                }
            }

            if (boulderTarget != null) {
                double distSq = func_70068_e(boulderTarget);
                // Throws happen only between 49 and 2500 (7 and 50 squared), and the cooldown
                // counts down only inside that window. The next delay is 60 + nextInt(241), which
                // is 60 to 300 ticks.
                if (distSq > 49 && distSq < 2500) {
                    if (this.boulderCooldown > 0) {
                        this.boulderCooldown--;
                    } else {
                        func_71038_i();

                        throwBoulder(boulderTarget);
                        this.boulderCooldown = 60 + field_70146_Z.nextInt(241);
                    }
                }
            }
        }
    }

    private void throwBoulder(EntityLivingBase target) {
        if (target == null) return;

        // The boulder spawns 8.5 above field_70163_u and 6 units from field_70165_t/field_70161_v
        // along field_70759_as in degrees. At 0 degrees the X/Z offset is (0, 6); at 90 degrees it
        // is (-6, 0).
        double spawnY = field_70163_u + 8.5D;
        double yawRad = Math.toRadians(field_70759_as);
        double offsetX = -Math.sin(yawRad) * 6.0D;
        double offsetZ = Math.cos(yawRad) * 6.0D;
        double spawnX = field_70165_t + offsetX;
        double spawnZ = field_70161_v + offsetZ;

        EntityExplosiveBoulder boulder = new EntityExplosiveBoulder(
            field_70170_p,
            spawnX,
            spawnY,
            spawnZ,
            Blocks.field_150347_e
        );
        double dX = target.field_70165_t - spawnX;
        double dZ = target.field_70161_v - spawnZ;
        double distHorizontal = MathHelper.func_76133_a(dX * dX + dZ * dZ);
        double dY = target.field_70163_u + target.func_70047_e() - spawnY;
        double speed = 1.0D;

        // Horizontal velocity is the unit vector toward the target times speed, so it stays 1 at
        // any range. Vertical velocity adds 0.4, the slope dY/distHorizontal and a range lift; for
        // a target 30 away and 5 lower that is 0.4 - 0.167 + 0.5 = 0.733.
        boulder.field_70159_w = (dX / distHorizontal) * speed;
        boulder.field_70179_y = (dZ / distHorizontal) * speed;
        boulder.field_70181_x = 0.4D + (dY / distHorizontal) + (distHorizontal / 60.0D);


        // The boulder is added to the world only after its velocity is set.
        field_70170_p.func_72838_d(boulder);

        field_70170_p.func_72956_a(this, "random.bow", 2.0F, 0.5F);
    }

    private void spawnReinforcements(EntityPlayer nearbyPlayer) {
        // Each of the three zombies has its own try block, so a failure is logged and the loop
        // moves on to the next one.
        for (int i = 0; i < 3; i++) {
            try {
                EntityZombie minion = new EntityZombie(field_70170_p);
                // A random angle and a radius of 2 to 4.5 place each zombie on a ring around the
                // giant, 1 above field_70163_u.
                double angle = field_70146_Z.nextDouble() * Math.PI * 2.0D;
                double distance = 2.0D + field_70146_Z.nextDouble() * 2.5D;
                double offsetX = Math.cos(angle) * distance;
                double offsetZ = Math.sin(angle) * distance;

                minion.func_70107_b(
                    field_70165_t + offsetX,
                    field_70163_u + 1.0D,
                    field_70161_v + offsetZ
                );

                minion.func_110161_a(null);

                minion.func_70690_d(new PotionEffect(Potion.field_76426_n.field_76415_H, 600));
                minion.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, 60, 10));

                // The giant's own target comes first and nearbyPlayer is the fallback. If both are
                // null the minion is spawned with no target set, and targets with the isCreative
                // flag are skipped.
                EntityLivingBase minionTarget = func_70638_az();
                if (minionTarget == null) {
                    minionTarget = nearbyPlayer;
                }

                if (minionTarget != null) {
                    boolean isCreative = (minionTarget instanceof EntityPlayer) &&
                        ((EntityPlayer) minionTarget).field_71075_bZ.field_75098_d;
                    if (!isCreative) {
                        minion.func_70624_b(minionTarget);
                    }
                }

                field_70170_p.func_72838_d(minion);
            } catch (Exception e) {
                MyMod.LOG.error("Failed to spawn minion", e);
            }
        }

        // A 5% roll adds a spider and a skeleton at one shared point 3 to 6 away. Only the spider
        // gets the second potion effect.
        if (field_70146_Z.nextDouble() < 0.05) {
            try {
                EntitySpider spider = new EntitySpider(field_70170_p);
                EntitySkeleton skeleton = new EntitySkeleton(field_70170_p);

                double angle = field_70146_Z.nextDouble() * Math.PI * 2.0D;
                double distance = 3.0D + field_70146_Z.nextDouble() * 3.0D;
                double offsetX = Math.cos(angle) * distance;
                double offsetZ = Math.sin(angle) * distance;

                spider.func_70107_b(field_70165_t + offsetX, field_70163_u + 1.0D, field_70161_v + offsetZ);
                skeleton.func_70107_b(field_70165_t + offsetX, field_70163_u + 1.0D, field_70161_v + offsetZ);

                spider.func_110161_a(null);
                skeleton.func_110161_a(null);

                spider.func_70690_d(new PotionEffect(Potion.field_76426_n.field_76415_H, 600));
                skeleton.func_70690_d(new PotionEffect(Potion.field_76426_n.field_76415_H, 600));

                spider.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, 60, 10));

                field_70170_p.func_72838_d(spider);
                field_70170_p.func_72838_d(skeleton);

                // The skeleton is linked to the spider only after both have been added to the
                // world.
                skeleton.func_70078_a(spider);
            } catch (Exception e) {
                MyMod.LOG.error("Failed to spawn spider jockey", e);
            }
        }

        // The sound plays after every wave, even if any of the spawns failed.
        field_70170_p.func_72956_a(this, "mob.zombie.say", 1.0F, 0.5F);
    }

    @Override
    public String func_70005_c_() {
        return StatCollector.func_74838_a("entity.mc17101.smart_giant.name");
    }

    protected int func_70693_a(EntityPlayer player) {
        return 150;
    }

    protected void func_70628_a(boolean recentPlayerHit, int looting) {
        // Each count is nextInt(n) plus nextInt(1 + looting): flesh ranges from 0 to 20 + looting
        // and the other three from 0 to 5 + looting. With looting 3, flesh is 0 to 23; with
        // looting 0, the second term is always 0.
        int fleshCount = field_70146_Z.nextInt(21) + field_70146_Z.nextInt(1 + looting);
        func_145779_a(Items.field_151078_bh, fleshCount);

        int carrotCount = field_70146_Z.nextInt(6) + field_70146_Z.nextInt(1 + looting);
        func_145779_a(Items.field_151172_bF, carrotCount);

        int potatoCount = field_70146_Z.nextInt(6) + field_70146_Z.nextInt(1 + looting);
        func_145779_a(Items.field_151174_bG, potatoCount);

        int ironCount = field_70146_Z.nextInt(6) + field_70146_Z.nextInt(1 + looting);
        func_145779_a(Items.field_151042_j, ironCount);

        // The chances grow linearly with looting; at looting 3 the three rolls below are 0.75,
        // 0.39 and 0.065.
        if (field_70146_Z.nextDouble() < (0.6D + looting * 0.05D)) {
            func_70099_a(new ItemStack(Items.field_151068_bn, 1, 8265), 0.0F);
        }

        if (field_70146_Z.nextDouble() < (0.33D + looting * 0.02D)) {
            func_70099_a(new ItemStack(Items.field_151153_ao, 1, 0), 0.0F);
        }

        if (field_70146_Z.nextDouble() < (0.05D + looting * 0.005D)) {
            func_70099_a(new ItemStack(Items.field_151153_ao, 1, 1), 0.0F);
        }
    }

    public boolean func_70652_k(Entity target) {
        // Damage starts from the attribute set to 19.5 in func_110147_ax. The EnchantmentHelper
        // bonuses apply only to EntityLivingBase targets.
        float damage = (float) func_110148_a(SharedMonsterAttributes.field_111264_e).func_111126_e();
        int knockback = 0;

        if (target instanceof EntityLivingBase) {
            damage += EnchantmentHelper.func_77512_a(this, (EntityLivingBase) target);
            knockback += EnchantmentHelper.func_77507_b(this, (EntityLivingBase) target);
        }

        boolean hit = target.func_70097_a(DamageSource.func_76358_a(this), damage);

        // Knockback, fire and the final helper calls all happen only when func_70097_a on the
        // target returns true, and that same result is returned.
        if (hit) {
            if (knockback > 0) {
                // The push follows field_70177_z, converted from degrees to radians, with each
                // horizontal component scaled by knockback × 0.5. The giant's own horizontal
                // velocity is then multiplied by 0.6.
                target.func_70024_g(
                    -MathHelper.func_76126_a(field_70177_z * 3.1415927F / 180.0F) * knockback * 0.5F,
                    0.1D,
                    MathHelper.func_76134_b(field_70177_z * 3.1415927F / 180.0F) * knockback * 0.5F
                );
                field_70159_w *= 0.6D;
                field_70179_y *= 0.6D;
            }

            int fireAspect = EnchantmentHelper.func_90036_a(this);
            if (fireAspect > 0) {
                // The value passed is four times the fireAspect level, so level 2 gives 8.
                target.func_70015_d(fireAspect * 4);
            }

            if (target instanceof EntityLivingBase) {
                EnchantmentHelper.func_151384_a((EntityLivingBase) target, this);
            }
            EnchantmentHelper.func_151385_b(this, target);
        }

        return hit;
    }
}
