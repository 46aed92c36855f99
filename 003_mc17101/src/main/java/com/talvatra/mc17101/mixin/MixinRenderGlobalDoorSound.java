package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.DoorToggleSound;

import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.player.EntityPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderGlobal.class)
public abstract class MixinRenderGlobalDoorSound {
    @Shadow
    private WorldClient field_72769_h;

    @Inject(method = "playAuxSFX(Lnet/minecraft/entity/player/EntityPlayer;IIIII)V", at = @At("HEAD"), cancellable = true)
    private void btb$playTruthfulDoorSound(EntityPlayer player, int eventId, int x, int y, int z, int direction, CallbackInfo ci) {
        // Only event 1003 is handled here. Other events, or a missing world, fall through to
        // vanilla.
        if (eventId != 1003 || field_72769_h == null) {
            return;
        }

        Boolean truthfulOpen = DoorToggleSound.openState(field_72769_h, x, y, z);
        if (truthfulOpen == null) {
            // No known door state here; leave the vanilla sound.
            return;
        }

        // Data 2 plays the open sound, data 1 the close sound. Otherwise the known state is used
        // when a player is given, and its inverse when none is.
        boolean played = direction == 2 ? true : direction == 1 ? false : player != null ? truthfulOpen : !truthfulOpen;

        // Played at the block centre with a pitch between 0.9 and 1.0.
        field_72769_h.func_72980_b(x + 0.5D, y + 0.5D, z + 0.5D, played ? "random.door_open" : "random.door_close", 1.0F, field_72769_h.field_73012_v.nextFloat() * 0.1F + 0.9F, false);
        // Cancelling stops vanilla from also playing its own door sound.
        ci.cancel();
    }
}
