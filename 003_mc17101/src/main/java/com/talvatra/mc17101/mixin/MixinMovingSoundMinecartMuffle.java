/*
 * After each MovingSoundMinecart update, sets field_147662_b to 0 if it is positive and
 * MinecartMuffle.onWoolRail reports true for the sound's field_147670_k cart.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.sound.MinecartMuffle;

import net.minecraft.client.audio.MovingSound;
import net.minecraft.client.audio.MovingSoundMinecart;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.util.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MovingSoundMinecart.class)
public abstract class MixinMovingSoundMinecartMuffle extends MovingSound {

    @Shadow @Final private EntityMinecart field_147670_k;

    protected MixinMovingSoundMinecartMuffle(ResourceLocation location) {
        super(location);
    }

    @Inject(method = "update", at = @At("TAIL"))
    private void btb$muffleOnWool(CallbackInfo ci) {
        // Injecting at TAIL lets vanilla update set its own value first, so this zero replaces it
        // for the tick. The > 0 check skips the rail lookup when the value is already zero.
        if (this.field_147662_b > 0.0F && MinecartMuffle.onWoolRail(this.field_147670_k)) {
            this.field_147662_b = 0.0F;
        }
    }
}
