package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.TrapDoorToggleSounds;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.BlockTrapDoor;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Turns off trapdoor support validation and defers the toggle sound to a server-side queue. */
@Mixin(BlockTrapDoor.class)
public abstract class MixinBlockTrapDoor {

    /**
     * disableValidation is static, so setting it when any trapdoor is constructed turns validation
     * off for all of them.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void btb$disableValidation(CallbackInfo ci) {
        BlockTrapDoor.disableValidation = true;
    }

    /** Replaces the immediate toggle sound effect with a queued sound at the trapdoor's position. */
    @WrapOperation(
        method = "func_150120_a",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/World;playAuxSFXAtEntity(Lnet/minecraft/entity/player/EntityPlayer;IIIII)V"))
    private void btb$deferToggleSound(World world, EntityPlayer except, int effect, int x, int y, int z, int data,
            Operation<Void> original) {
        if (world.field_72995_K) return; // the client plays nothing here
        // The original effect call is never made, so the queued sound is the only one, and the
        // excluded player argument is dropped.
        TrapDoorToggleSounds.queue(world, x, y, z);
    }
}
