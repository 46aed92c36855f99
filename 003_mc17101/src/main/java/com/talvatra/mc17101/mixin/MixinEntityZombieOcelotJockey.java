/*
 * Gives some jungle EntityZombie spawns an EntityOcelot and steers that ocelot toward the zombie's
 * target. After onSpawnWithEgg returns, a qualifying zombie may spawn an ocelot, strip its
 * EntityAIAvoidEntity tasks and pass it to func_70078_a. Each onLivingUpdate then strips those
 * tasks once for each new non-func_70909_n ocelot id in field_70154_o. It also repaths that ocelot
 * to the target on a fixed interval.
 */
package com.talvatra.mc17101.mixin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.EntityLiving;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.IEntityLivingData;
import net.minecraft.entity.ai.EntityAIAvoidEntity;
import net.minecraft.entity.ai.EntityAIBase;
import net.minecraft.entity.ai.EntityAITasks;
import net.minecraft.entity.monster.EntityPigZombie;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.passive.EntityOcelot;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.BiomeDictionary;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityZombie.class)
public abstract class MixinEntityZombieOcelotJockey {

    private static final float OCELOT_JOCKEY_CHANCE_JUNGLE = 0.20F;

    @Inject(method = "onSpawnWithEgg", at = @At("RETURN"))
    private void btb$maybeSpawnOcelotJockey(IEntityLivingData groupData, CallbackInfoReturnable<IEntityLivingData> cir) {
        EntityZombie self = (EntityZombie) (Object) this;
        if ((Object) self instanceof EntityPigZombie) return;
        if (!self.func_70631_g_()) return;
        if (self.field_70154_o != null) return;

        int i = (int) Math.floor(self.field_70165_t);
        int k = (int) Math.floor(self.field_70161_v);
        BiomeGenBase biome = self.field_70170_p.func_72807_a(i, k);
        if (biome == null || !BiomeDictionary.isBiomeOfType(biome, BiomeDictionary.Type.JUNGLE)) return;

        // nextFloat() lies in [0,1), so only draws below 0.20 continue, about one qualifying spawn
        // in five.
        if (self.field_70170_p.field_73012_v.nextFloat() >= OCELOT_JOCKEY_CHANCE_JUNGLE) return;

        EntityOcelot ocelot = new EntityOcelot(self.field_70170_p);
        ocelot.func_70012_b(self.field_70165_t, self.field_70163_u, self.field_70161_v, self.field_70177_z, 0.0F);
        btb$stopFleeing(ocelot);
        // func_70078_a and recording btb$calmedOcelotId happen only when func_72838_d returns
        // true.
        if (self.field_70170_p.func_72838_d(ocelot)) {
            self.func_70078_a(ocelot);
            btb$calmedOcelotId = ocelot.func_145782_y();
        }
    }

    @Unique
    private static void btb$stopFleeing(EntityOcelot ocelot) {
        // Matches are collected first and removed in a second loop, so field_75782_a is not
        // changed while it is iterated.
        List<EntityAIBase> avoid = new ArrayList<>();
        for (Object o : ocelot.field_70714_bg.field_75782_a) {
            EntityAIBase ai = ((EntityAITasks.EntityAITaskEntry) o).field_75733_a;
            if (ai instanceof EntityAIAvoidEntity) avoid.add(ai);
        }
        for (EntityAIBase ai : avoid) {
            ocelot.field_70714_bg.func_85156_a(ai);
        }
    }

    private static final int PATH_RECALC_INTERVAL_TICKS = 10;

    @org.spongepowered.asm.mixin.Unique
    private int btb$ocelotPathCooldown;

    @org.spongepowered.asm.mixin.Unique
    private int btb$ocelotPathTargetId = -1;

    /**
     * Holds the id of the last ocelot stripped of avoid tasks, with -1 meaning none; it lets the
     * per-tick hook skip ocelots already handled.
     */
    @org.spongepowered.asm.mixin.Unique
    private int btb$calmedOcelotId = -1;

    @Inject(method = "onLivingUpdate", at = @At("HEAD"))
    private void btb$driveOcelotJockey(CallbackInfo ci) {
        EntityZombie self = (EntityZombie) (Object) this;

        if (!(self.field_70154_o instanceof EntityOcelot)) return;
        EntityOcelot ocelot = (EntityOcelot) self.field_70154_o;

        if (!self.field_70170_p.field_72995_K && !ocelot.func_70909_n() && ocelot.func_145782_y() != btb$calmedOcelotId) {
            btb$stopFleeing(ocelot);
            btb$calmedOcelotId = ocelot.func_145782_y();
        }

        EntityLivingBase target = self.func_70638_az();
        // Clearing both fields means the next target gets a path on its first tick.
        if (target == null || target.field_70128_L) {
            btb$ocelotPathCooldown = 0;
            btb$ocelotPathTargetId = -1;
            return;
        }

        int targetId = target.func_145782_y();
        // After a repath sets the cooldown to 10, the next nine ticks return (9..1) and the tenth
        // reaches 0 and repaths. A changed target id skips the decrement and repaths at once.
        if (targetId == btb$ocelotPathTargetId && --btb$ocelotPathCooldown > 0) return;
        btb$ocelotPathTargetId = targetId;
        btb$ocelotPathCooldown = PATH_RECALC_INTERVAL_TICKS;

        ((EntityLiving) self.field_70154_o).func_70661_as().func_75497_a(target, 1.5D);
    }
}
