package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.DoorToggleSound;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On the server, resend world event 1003 with the data {@link DoorToggleSound} gives for the door
 * at that position, in place of the empty data.
 */
@Mixin(World.class)
public abstract class MixinWorldDoorSoundData {

    @Inject(method = "playAuxSFXAtEntity", at = @At("HEAD"), cancellable = true)
    private void btb$announceDoorState(EntityPlayer exclude, int eventId, int x, int y, int z,
            int data, CallbackInfo ci) {
        World world = (World) (Object) this;
        // This acts only on server worlds and only for event 1003 with data 0. Events that already
        // carry nonzero data pass through untouched.
        if (eventId != 1003 || data != 0 || world.field_72995_K) {
            return;
        }

        int state = DoorToggleSound.dataFor(world, x, y, z);
        if (state == 0) {
            return;
        }

        // The original event is cancelled only when a nonzero state replaces it. Because that
        // state is nonzero, a resend reaching this method returns early.
        ci.cancel();
        world.func_72889_a(exclude, eventId, x, y, z, state);
    }
}
