package com.talvatra.mc17101;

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
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;

public class EntitySmartGiant extends EntityGiantZombie {

    /**
     * Counts down only while in combat; when it is 0, the next combat tick spawns reinforcements.
     */
    private int spawnCooldown; // ticks until next spawn check

    /**
     * Counts down only while a boulder target is 7-50 blocks away; at 0 a boulder is thrown.
     */
    private int boulderCooldown = 0;
    
    public EntitySmartGiant(World world) {
        super(world);
        
        // Size:
        // Override Width to 2.5f (sufficient for passage, but capable of blocking)
        this.func_70105_a(2.5f, 12f); 
        
        // Can't pick up loot
        this.func_98053_h(false);
        this.field_98038_p = false;
        
        // Can break doors
        this.func_70661_as().func_75498_b(true);
        
        // Clear current path
        this.func_70661_as().func_75484_a(null, 1.0);
        
        // AI
        // 0: Float (Swim)
        this.field_70714_bg.func_75776_a(0, new EntityAISwimming(this));

        // Custom XP reward
        this.field_70728_aV = 150;
        
        // Custom AI to look at players from afar
        this.field_70714_bg.func_75776_a(8, new EntityAIWatchClosest(this, EntityPlayer.class, 80.0F));
        // Both tasks share priority 8 with the swim task at 0.
        this.field_70714_bg.func_75776_a(8, new EntityAILookIdle(this));
        
        // Custom Follow Range (80 blocks)
        this.func_110148_a(SharedMonsterAttributes.field_111265_b).func_111128_a(80.0);
        
        // Reset spawn cooldown (first spawn early, then every 30-60 sec)
        this.spawnCooldown = 100 + this.field_70146_Z.nextInt(101); // first spawn in 5-10 sec
        // 200 + nextInt(101) gives 200-300 ticks.
        this.boulderCooldown = 200 + this.field_70146_Z.nextInt(101); // Initial delay (10-15s)
    }
    
    @Override
    public void func_70106_y() {
        super.func_70106_y();
        if (this.field_70170_p.field_72995_K) {
            // On the client, removal also clears the boss bar that func_70636_d sets every tick.
            ClientBossBarHandler.setBossStatus(this, false);
        }
    }

    @Override
    public void func_70071_h_() {
        super.func_70071_h_();
        
        // No fall damage; always keep 3-block step-up
        this.field_70143_R = 0.0F;
        this.field_70138_W = 3.0F;
    }

    @Override
    public boolean func_70097_a(net.minecraft.util.DamageSource source, float amount) {
        // Only this one damage source is cut to 10%: 20 becomes 2.
        if (source == net.minecraft.util.DamageSource.field_76379_h) {
            amount *= 0.1f;
        }
        return super.func_70097_a(source, amount);
    }

    @Override
    protected void func_110147_ax() {
        super.func_110147_ax();
        this.func_110148_a(SharedMonsterAttributes.field_111267_a).func_111128_a(240.0D);
        this.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111128_a(0.75D);
        this.func_110148_a(SharedMonsterAttributes.field_111264_e).func_111128_a(19.5D);
        this.func_110148_a(SharedMonsterAttributes.field_111266_c).func_111128_a(0.75D); // Increased knockback resistance
        this.func_110148_a(SharedMonsterAttributes.field_111265_b).func_111128_a(80.0D); // Follow range (80 blocks)
    }

    // Vertical face speed
    public int func_70646_bf() {
        return 20;
    }

    @Override
    public float func_70047_e() {
        return 6.0F; // eye height for 12-block tall giant
    }

    // Use the task-based AI and navigator
    @Override
    protected boolean func_70650_aV() {
        return true;
    }

    // Custom Spawning Rules
    public boolean func_70601_bi() {
        // Standard collision, liquid and light checks
        boolean standardCheck = this.field_70170_p.func_72855_b(this.field_70121_D) &&
                                this.field_70170_p.func_72945_a(this, this.field_70121_D).isEmpty() &&
                                !this.field_70170_p.func_72953_d(this.field_70121_D) &&
                                func_70814_o();
                                
        // Short-circuits: the random roll below runs only after the collision, liquid and light
        // checks pass.
        if (!standardCheck) return false;
        
        // Additional logic: active creature spawning chance
        if (this.field_70170_p.field_73011_w.field_76574_g != 0) return false; // Overworld only
        // Dimension 0 only; other dimensions always refuse.
        int moonPhase = this.field_70170_p.field_73011_w.func_76559_b(this.field_70170_p.func_72820_D());
        boolean isFullMoon = (moonPhase == 0);

        // Only phase 0 gets the 1-in-10 chance; all seven other phases use 1 in 20.
        if (isFullMoon) {
            // Full moon: 1/10
            if (this.field_70146_Z.nextInt(10) != 0) return false;
        } else {
            // Normal: 1/20 => 2x rarer than full-moon chance 
            if (this.field_70146_Z.nextInt(20) != 0) return false;
        }
        
        return true;
    }

    @Override
    public void func_70636_d() {
        super.func_70636_d(); // Attack logic runs here
        
        // Re-sent every client tick, so the boss bar stays shown while the giant is alive.
        if (this.field_70170_p.field_72995_K) { // CLIENT SIDE
             ClientBossBarHandler.setBossStatus(this, true); // True = has skull
        }
        
        if (!this.field_70170_p.field_72995_K) {
        
            // Instantly change target to the nearest valid player
            EntityPlayer newTarget = null;
            // Squared distances avoid a square root: 80 blocks gives 6400. A player at exactly 80
            // is not picked.
            double closestDist = 80.0 * 80.0; // 80 blocks squared
            
            for (Object obj : this.field_70170_p.field_73010_i) {
                if (obj instanceof EntityPlayer) {
                    EntityPlayer player = (EntityPlayer) obj;
                    if (player.field_71075_bZ.field_75098_d || player.field_70128_L) continue; // Skip creative and dead
                    if (player.func_110143_aJ() <= 0.0F) continue; // Skip dead/downed
                    
                    double dist = this.func_70068_e(player);
                    if (dist < closestDist) {
                        closestDist = dist;
                        newTarget = player;
                    }
                }
            }
            
            // If no valid player is found, the current target is kept, not cleared.
            if (newTarget != null) {
                this.func_70624_b(newTarget);
            }
            
            // Faster movement when far away
            EntityLivingBase target = this.func_70638_az();
            if (target != null && !target.field_70128_L) {
                double dist = this.func_70068_e(target);
                
                // If far (> 5 blocks) and within 80 blocks, move toward target faster
                if (dist > 25.0D && dist < 6400.0D) {
                     this.func_70661_as().func_75497_a(target, 1.5D);
                }
                // Contact damage once per second within 5.5 blocks
                if (this.field_70173_aa % 20 == 0 && target != null && !target.field_70128_L) {
                    double distToTarget = this.func_70068_e(target);
                    if (distToTarget < 5.5 * 5.5) {
                         this.func_70652_k(target);
                    }
                }
            }
            
            // Spawning Logic
            // Spawn only if we have a target or player is close, AND cooldown is ready.
            EntityPlayer nearbyPlayer = this.field_70170_p.func_72890_a(this, 20.0); // 20 blocks check
            // The target may be the one set earlier this tick, so a player up to 80 blocks away
            // also counts as combat.
            boolean inCombat = (this.func_70638_az() != null) || (nearbyPlayer != null);

            if (inCombat) {
                // Outside combat the cooldown is frozen, not reset.
                if (this.spawnCooldown > 0) {
                    this.spawnCooldown--;
                } else {
                    // nearbyPlayer may be null; the reinforcements then take only the giant's
                    // target.
                    spawnReinforcements(nearbyPlayer);
                    // Reset cooldown: 30-60 sec (600 - 1200 ticks)
                    this.spawnCooldown = 600 + this.field_70146_Z.nextInt(601);
                }
            }

            // Boulder Throw Logic
            EntityLivingBase boulderTarget = this.func_70638_az();
            if (boulderTarget == null) {
                // This lookup does not skip creative or dead players, so the next line filters
                // them.
                EntityPlayer p = this.field_70170_p.func_72890_a(this, 100.0);
                if (p != null && !p.field_71075_bZ.field_75098_d && !p.field_70128_L && p.func_110143_aJ() > 0.0F) {
                    boulderTarget = p;
                }
            } else if (boulderTarget instanceof EntityPlayer) {
                // Double-check target validity for boulders
                EntityPlayer p = (EntityPlayer) boulderTarget;
                if (p.field_71075_bZ.field_75098_d || p.field_70128_L || p.func_110143_aJ() <= 0.0F) {
                    boulderTarget = null;
                    // An invalid player is also dropped as the giant's own target, not only for
                    // boulders.
                    this.func_70624_b(null);
                }
            }
            
            if (boulderTarget != null) {
                double distSq = this.func_70068_e(boulderTarget);
                
                // Throw range: 7-50 blocks
                if (distSq > 7.0 * 7.0 && distSq < 50.0 * 50.0) {
                    if (this.boulderCooldown > 0) {
                        this.boulderCooldown--;
                    } else {
                        // Play Swing Animation
                        this.func_71038_i();
                        
                        throwBoulder(boulderTarget);
                        
                        // Reset Cooldown: 3-15 seconds (60-300 ticks)
                        this.boulderCooldown = 60 + this.field_70146_Z.nextInt(241);
                    }
                }
            }
        }
    }
    
    private void throwBoulder(EntityLivingBase target) {
        if (target == null) return;
        
        // Boulder spawns in the TOP HALF of giant's height
        double spawnY = this.field_70163_u + 8.5; 
        
        // Calculate forward offset (Large: 6.0 blocks in front)
        double yawRad = Math.toRadians(this.field_70759_as);
        // Yaw 0 puts the spawn 6 blocks along +Z; yaw 90 puts it 6 blocks along -X.
        double offsetX = -Math.sin(yawRad) * 6.0;
        double offsetZ = Math.cos(yawRad) * 6.0;
        
        double spawnX = this.field_70165_t + offsetX;
        double spawnZ = this.field_70161_v + offsetZ;
        
        EntityExplosiveBoulder boulder = new EntityExplosiveBoulder(this.field_70170_p, spawnX, spawnY, spawnZ, Blocks.field_150347_e);
        
        // Calculate velocity
        double dX = target.field_70165_t - spawnX;
        double dZ = target.field_70161_v - spawnZ;
        // Measured from the spawn point, not from the giant.
        double distHorizontal = net.minecraft.util.MathHelper.func_76133_a(dX * dX + dZ * dZ);
        
        // Params: 1.0/tick for FASTER boulders
        double dY = (target.field_70163_u + target.func_70047_e()) - spawnY;
        double speed = 1.0;
        
        // Add some arc bonus based on distance
        double arcBonus = distHorizontal / 60.0;
        
        // The horizontal direction is normalised, so horizontal speed is always 1.0 per tick,
        // whatever the distance.
        boulder.field_70159_w = (dX / distHorizontal) * speed;
        boulder.field_70179_y = (dZ / distHorizontal) * speed;
        // Example: 20 blocks away and 5 below gives 0.4 - 0.25 + 0.333 ≈ 0.48 upward.
        boulder.field_70181_x = 0.4 + (dY / distHorizontal) + arcBonus;
        
        this.field_70170_p.func_72838_d(boulder);
        this.field_70170_p.func_72956_a(this, "random.bow", 2.0F, 0.5F); // Throw sound
    }

    private void spawnReinforcements(EntityPlayer nearbyPlayer) {
        // Reinforcements: Only zombies spawn, cap at 3
        for (int i = 0; i < 3; i++) {
            try {
                EntityZombie minion = new EntityZombie(this.field_70170_p);
                // Spawn nearby (2-4.5 blocks away)
                double angle = this.field_70146_Z.nextDouble() * Math.PI * 2;
                // 2.0 to 4.5 blocks out at a random angle, one block above the giant's feet.
                double distance = 2.0 + this.field_70146_Z.nextDouble() * 2.5;
                double offsetX = Math.cos(angle) * distance;
                double offsetZ = Math.sin(angle) * distance;
                
                minion.func_70107_b(this.field_70165_t + offsetX, this.field_70163_u + 1, this.field_70161_v + offsetZ);
                
                // Initial spawn setup
                minion.func_110161_a(null);
                
                // Fire resistance for 30 sec
                minion.func_70690_d(new PotionEffect(Potion.field_76426_n.field_76415_H, 600));
                // Heavy slowness for 3 seconds
                minion.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, 60, 10));
                
                // Set Target: Current target or new player
                EntityLivingBase minionTarget = this.func_70638_az();
                // Falls back to the player from the 20-block check, which may also be null.
                if (minionTarget == null) {
                    minionTarget = nearbyPlayer;
                }
                
                // Don't target creative players
                if (minionTarget != null) {
                    boolean isCreative = minionTarget instanceof net.minecraft.entity.player.EntityPlayer 
                                       && ((net.minecraft.entity.player.EntityPlayer) minionTarget).field_71075_bZ.field_75098_d;
                    // A creative target leaves the minion with no target at all.
                    if (!isCreative) {
                        minion.func_70624_b(minionTarget);
                    }
                }
                
                this.field_70170_p.func_72838_d(minion);
            } catch (Exception e) {
                MyMod.LOG.error("Failed to spawn minion", e);
            }
        }

        // 5% chance for a Spider+Skeleton jockey
        if (this.field_70146_Z.nextDouble() < 0.05) {
            try {
                EntitySpider spider = new EntitySpider(this.field_70170_p);
                EntitySkeleton skeleton = new EntitySkeleton(this.field_70170_p);
                
                double angle = this.field_70146_Z.nextDouble() * Math.PI * 2;
                double distance = 3.0 + this.field_70146_Z.nextDouble() * 3.0;
                double offsetX = Math.cos(angle) * distance;
                double offsetZ = Math.sin(angle) * distance;
                
                spider.func_70107_b(this.field_70165_t + offsetX, this.field_70163_u + 1, this.field_70161_v + offsetZ);
                skeleton.func_70107_b(this.field_70165_t + offsetX, this.field_70163_u + 1, this.field_70161_v + offsetZ);
                
                // Initial spawn setup
                spider.func_110161_a(null); 
                skeleton.func_110161_a(null);
                
                // Fire resistance for 30 sec on both, heavy slowness on the spider
                spider.func_70690_d(new PotionEffect(Potion.field_76426_n.field_76415_H, 600));
                skeleton.func_70690_d(new PotionEffect(Potion.field_76426_n.field_76415_H, 600));
                spider.func_70690_d(new PotionEffect(Potion.field_76421_d.field_76415_H, 60, 10));
                
                this.field_70170_p.func_72838_d(spider);
                this.field_70170_p.func_72838_d(skeleton);
                
                // Ride
                skeleton.func_70078_a(spider);
            } catch (Exception e) {
                MyMod.LOG.error("Failed to spawn spider jockey", e);
            }
        }
        
        // Played even when every spawn attempt failed.
        this.field_70170_p.func_72956_a(this, "mob.zombie.say", 1.0F, 0.5F); // Call sound
    }

    @Override
    public String func_70005_c_() {
        return net.minecraft.util.StatCollector.func_74838_a("entity.mc17101.smart_giant.name");
    }

    protected int func_70693_a(EntityPlayer player) {
        // Same 150 as the value set in the constructor.
        return 150; // Fixed XP reward
    }

    // Custom Loot
    // - Rotten Flesh: 0-20
    // - Carrots: 0-5, Potatoes: 0-5, Iron Ingots: 0-5.
    // Looting adds a random 0..level bonus to each count.
    protected void func_70628_a(boolean recentPlayerHit, int looting) {
        // Each count is a base roll plus nextInt(1 + looting): at looting 3, flesh ranges 0-23 and
        // the other items 0-8.
        int fleshCount = this.field_70146_Z.nextInt(21) + this.field_70146_Z.nextInt(1 + looting);
        this.func_145779_a(Items.field_151078_bh, fleshCount);

        // Bonus drops 0-5 each + looting bonus
        int carrotCount = this.field_70146_Z.nextInt(6) + this.field_70146_Z.nextInt(1 + looting); 
        this.func_145779_a(Items.field_151172_bF, carrotCount);
        
        int potatoCount = this.field_70146_Z.nextInt(6) + this.field_70146_Z.nextInt(1 + looting);
        this.func_145779_a(Items.field_151174_bG, potatoCount);
        
        int ironCount = this.field_70146_Z.nextInt(6) + this.field_70146_Z.nextInt(1 + looting);
        this.func_145779_a(Items.field_151042_j, ironCount);
        
        // Custom drops
        // Potion (damage value 8265) - 60% chance base, +5% per looting level
        if (this.field_70146_Z.nextDouble() < 0.60d + (double)looting * 0.05d) {
            this.func_70099_a(new ItemStack(Items.field_151068_bn, 1, 8265), 0.0f);
        }
        
        // Golden apple - 33% base, +2% per looting level
        if (this.field_70146_Z.nextDouble() < 0.33d + (double)looting * 0.02d) {
             this.func_70099_a(new ItemStack(Items.field_151153_ao, 1, 0), 0.0f);
        }

        // Enchanted golden apple - 5% base, +0.5% per looting level
        if (this.field_70146_Z.nextDouble() < 0.05d + (double)looting * 0.005d) {
             // At looting 3 the chance is 0.05 + 0.015 = 6.5%.
             this.func_70099_a(new ItemStack(Items.field_151153_ao, 1, 1), 0.0f);
        }
    }
    
    // Melee attack
    public boolean func_70652_k(Entity target) {
        // Damage comes from the attribute set in func_110147_ax plus any enchantment bonus against
        // this target.
        float attackDamage = (float)this.func_110148_a(SharedMonsterAttributes.field_111264_e).func_111126_e();
        int knockback = 0;
        if (target instanceof EntityLivingBase) {
            attackDamage += EnchantmentHelper.func_77512_a(this, (EntityLivingBase)target);
            knockback += EnchantmentHelper.func_77507_b(this, (EntityLivingBase)target);
        }
        boolean hurt = target.func_70097_a(DamageSource.func_76358_a(this), attackDamage);
        if (hurt) {
            if (knockback > 0) {
                // Pushes along the giant's yaw only when enchantment knockback is above 0; the
                // giant then keeps 60% of its horizontal motion.
                target.func_70024_g((double)(-MathHelper.func_76126_a(this.field_70177_z * 3.1415927f / 180.0f) * (float)knockback * 0.5f), 0.1d, (double)(MathHelper.func_76134_b(this.field_70177_z * 3.1415927f / 180.0f) * (float)knockback * 0.5f));
                this.field_70159_w *= 0.6;
                this.field_70179_y *= 0.6;
            }
            int fireAspect = EnchantmentHelper.func_90036_a(this);
            if (fireAspect > 0) {
                // Fire duration is 4 times the enchantment level: level 2 gives 8.
                target.func_70015_d(fireAspect * 4);
            }
            if (target instanceof EntityLivingBase) {
                EnchantmentHelper.func_151384_a((EntityLivingBase)target, this);
            }
            EnchantmentHelper.func_151385_b(this, target);
        }
        return hurt;
    }
}
