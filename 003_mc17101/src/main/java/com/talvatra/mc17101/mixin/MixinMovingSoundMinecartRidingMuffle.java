/*
 * Mirrors the plain minecart muffle for MovingSoundMinecartRiding. After each update, it zeroes
 * field_147662_b when the value is positive and MinecartMuffle.onWoolRail is true for the
 * field_147671_l cart.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.sound.MinecartMuffle;

import net.minecraft.client.audio.MovingSound;
import net.minecraft.client.audio.MovingSoundMinecartRiding;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.util.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MovingSoundMinecartRiding.class)
public abstract class MixinMovingSoundMinecartRidingMuffle extends MovingSound {

    @Shadow @Final private EntityMinecart field_147671_l;

    protected MixinMovingSoundMinecartRidingMuffle(ResourceLocation location) {
        super(location);
    }

    @Inject(method = "update", at = @At("TAIL"))
    private void btb$muffleOnWool(CallbackInfo ci) {
        // The TAIL position means vanilla's value for this tick is computed and then overridden.
        // The positive check avoids asking MinecartMuffle when there is nothing to silence.
        if (this.field_147662_b > 0.0F && MinecartMuffle.onWoolRail(this.field_147671_l)) {
            this.field_147662_b = 0.0F;
        }
    }
}
