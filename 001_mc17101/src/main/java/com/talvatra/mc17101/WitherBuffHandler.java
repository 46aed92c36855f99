package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.boss.EntityWither;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class WitherBuffHandler {

    @SubscribeEvent
    public void onEntityJoin(EntityJoinWorldEvent event) {
        if (event.world.field_72995_K) return; // Server side only

        if (event.entity instanceof EntityWither) {
            EntityWither wither = (EntityWither) event.entity;
            double baseHealth = wither.func_110148_a(SharedMonsterAttributes.field_111267_a).func_111126_e();
            
            // Check if we already buffed it to 450 to avoid double buffing if reloaded
            if (baseHealth < 400.0) {
                wither.func_110148_a(SharedMonsterAttributes.field_111267_a).func_111128_a(450.0);
                
                // Heal it if it was spawned (attributes don't apply retroactively to current health)
                if (wither.func_110143_aJ() <= 300.0F) {
                    wither.func_70606_j(450.0F);
                }
            }
        }
    }

    @SubscribeEvent
    public void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        if (event.entity.field_70170_p.field_72995_K) return; // Server side only

        if (event.entity instanceof EntityWither) {
            EntityWither wither = (EntityWither) event.entity;
            int invulTime = wither.func_82212_n(); // getInvulTimer

            // Trigger spawn exactly when timer hits 1 (just before hitting 0 and becoming active)
            if (invulTime == 1) {
                spawnMinions(wither);
            }
        }
    }

    private void spawnMinions(EntityWither wither) {
        for (int i = 0; i < 3; i++) {
            EntitySkeleton minion = new EntitySkeleton(wither.field_70170_p);
            minion.func_82201_a(1); // setSkeletonType(1) - Wither Skeleton
            
            // Position
            double offsetX = (wither.field_70170_p.field_73012_v.nextDouble() - 0.5D) * 4.0D;
            double offsetZ = (wither.field_70170_p.field_73012_v.nextDouble() - 0.5D) * 4.0D;
            minion.func_70107_b(wither.field_70165_t + offsetX, wither.field_70163_u, wither.field_70161_v + offsetZ);

            // Initialize
            minion.func_110161_a(null); // onSpawnWithEgg(null)

            // Give them a sword
            minion.func_70062_b(0, new ItemStack(Items.field_151052_q)); // STONE_SWORD

            wither.field_70170_p.func_72838_d(minion);
        }
    }

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        if (event.entityLiving instanceof EntitySkeleton) {
            EntitySkeleton skel = (EntitySkeleton) event.entityLiving;
            // Check for wither skeleton type (1)
            if (skel.func_82202_m() == 1) {
                DamageSource source = event.source;
                if (source.func_76346_g() instanceof EntityWither) {
                    event.setCanceled(true); // Cancel damage from Wither
                }
            }
        }
    }
}
