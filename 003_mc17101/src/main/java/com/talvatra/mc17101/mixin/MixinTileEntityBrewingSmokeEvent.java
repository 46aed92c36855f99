/*
 * Handles receiveClientEvent id 1 on tile entities that carry BrewingStandSmokeAccess, and always
 * reports it as handled. When the world's field_72995_K flag is set, param 0 clears the smoke
 * deadline and any other param sets it to the world time plus 140.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.BrewingStandSmokeAccess;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TileEntity.class)
public abstract class MixinTileEntityBrewingSmokeEvent {

    @Inject(method = "receiveClientEvent", at = @At("HEAD"), cancellable = true)
    private void btb$brewingEvent(int id, int param, CallbackInfoReturnable<Boolean> cir) {
        // Other event ids and other tile entities keep the original behaviour.
        if (id != 1 || !(this instanceof BrewingStandSmokeAccess)) return;

        World world = ((TileEntity) (Object) this).func_145831_w();
        if (world != null && world.field_72995_K) {
            ((BrewingStandSmokeAccess) this).btb$setSmokeUntil(
                param == 0 ? 0L : world.func_82737_E() + 140L);
        }
        cir.setReturnValue(true);
    }
}
