package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.BatBrainHolder;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.entity.bat.BatBrain;
import com.talvatra.mc17101.entity.bat.BatColonies;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Calendar;

import net.minecraft.entity.passive.EntityBat;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.DamageSource;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives vanilla bats colony behavior: a per-bat brain drives flight and
 * roosting, is saved with the entity, and bats may also spawn in high caves.
 */
@Mixin(EntityBat.class)
public abstract class MixinEntityBatColony implements BatBrainHolder {

    @Unique private BatBrain btb$brain;

    @Override
    public BatBrain btb$brain() {
        // Created lazily, so the brain exists even before readFrom runs; a later NBT load fills
        // this same instance rather than replacing it.
        if (btb$brain == null) btb$brain = new BatBrain();
        return btb$brain;
    }

    /** Runs the colony routine after the base AI; cancel = the brain handled this tick. */
    @Inject(
        method = "updateAITasks",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/entity/passive/EntityAmbientCreature;updateAITasks()V",
                 shift = At.Shift.AFTER),
        cancellable = true
    )
    private void btb$colonyFlight(CallbackInfo ci) {
        // The check runs after the parent AI call; cancelling skips the rest of vanilla's
        // updateAITasks for this tick.
        if (btb$brain().tick((EntityBat) (Object)this)) ci.cancel();
    }

    /**
     * Bats only start hanging where the colony allows it, and they stop
     * moving when they settle to roost.
     */
    @WrapOperation(method = "updateAITasks",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/entity/passive/EntityBat;setIsBatHanging(Z)V"))
    private void btb$hangOnlyWhereFree(EntityBat bat, boolean hanging, Operation<Void> original) {
        // Only the switch to hanging is filtered; unhanging, or running with colonies disabled,
        // always reaches the original setter.
        if (hanging && ModConfig.batColoniesEnabled) {
            // Returning here skips the original call, so the bat stays unhung this tick and
            // retries on a later one.
            if (!btb$brain().mayHangHere(bat)) return;
            // These three fields are zeroed before the hang is applied, so the bat settles in
            // place.
            bat.field_70179_y = 0.0D;
            bat.field_70181_x = 0.0D;
            bat.field_70159_w = 0.0D;
        }
        original.call(bat, hanging);
    }

    /** Lets the brain react when the bat is hurt on the server. */
    @Inject(method = "attackEntityFrom",            at = @At("HEAD"))
    private void btb$fleeWhenHurt(DamageSource source, float amount,
                                  CallbackInfoReturnable<Boolean> cir) {
        EntityBat bat = (EntityBat) (Object)this;
        // Client worlds (field_72995_K set) and hits where func_85032_ar() is true never reach the
        // brain. This runs at HEAD, so it fires even if vanilla later rejects the damage.
        if (bat.field_70170_p.field_72995_K || bat.func_85032_ar()) return;
        btb$brain().onHurt(bat, source);
    }

    @Inject(method = "writeEntityToNBT", at = @At("TAIL"))
    private void btb$saveColony(NBTTagCompound tag, CallbackInfo ci) {
        // Written at TAIL so the colony data is added after vanilla has filled the tag.
        btb$brain().writeTo(tag);
    }

    @Inject(method = "readEntityFromNBT", at = @At("TAIL"))
    private void btb$loadColony(NBTTagCompound tag, CallbackInfo ci) {
        // Read at TAIL and into the same lazily created brain that ticks the bat.
        btb$brain().readFrom(tag);
    }

    /**
     * Spawn rules for high cave spots at y 63 and above; anywhere else the
     * vanilla check runs unchanged.
     */
    @Inject(method = "getCanSpawnHere", at = @At("HEAD"), cancellable = true)
    private void btb$spawnInHillCaves(CallbackInfoReturnable<Boolean> cir) {
        if (!ModConfig.batColoniesEnabled) return;  // full vanilla fallback
        EntityBat bat = (EntityBat) (Object)this;
        World world = bat.field_70170_p;

        // The floor of the box's lower field_72338_b, so a box bottom at 62.9 gives 62 and stays
        // with vanilla.
        int y = MathHelper.func_76128_c(bat.field_70121_D.field_72338_b);
        // Returning without setting a value leaves vanilla's own check to decide.
        if (y < 63) return;

        int x = MathHelper.func_76128_c(bat.field_70165_t);
        int z = MathHelper.func_76128_c(bat.field_70161_v);
        // Spots that are not high caves also fall through to vanilla, not to a refusal.
        if (!BatColonies.isHighCaveSpot(world, x, y, z)) return;

        // Between October 20 and November 3 no spawn is dropped by this
        // coin flip; at other times half the attempts are cancelled.
        Calendar date = world.func_83015_S();
        // Calendar.MONTH is zero-based, so October becomes 10.
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DAY_OF_MONTH);
        boolean freakout = (month == 10 && day >= 20) || (month == 11 && day <= 3);
        if (!freakout && bat.func_70681_au().nextBoolean()) {  // ~50% roll cancel
            cir.setReturnValue(false);
            return;
        }
        // Spawn only while the light level does not exceed a random roll;
        // the roll range is wider during the date window.
        int x1 = freakout ? bat.func_70681_au().nextInt(7)
                          : bat.func_70681_au().nextInt(4);
        // A spawn needs light at or below the roll. Outside the window the roll is 0..3, so light
        // 3 passes one time in four. Inside it the roll is 0..6, so light 3 passes four times in
        // seven.
        if (world.func_72957_l(x, y, z) > x1) {
            cir.setReturnValue(false);  // too bright for this roll
            return;
        }
        // Keep vanilla's loaded-world + collision safety net.
        cir.setReturnValue(world.func_72855_b(bat.field_70121_D)
            && world.func_72945_a(bat, bat.field_70121_D).isEmpty()
            && !world.func_72953_d(bat.field_70121_D));
    }
}
