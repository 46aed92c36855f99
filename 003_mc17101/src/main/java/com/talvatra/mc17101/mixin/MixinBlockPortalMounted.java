package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.bugfix.portal.MountedPortalTravel;

import net.minecraft.block.BlockPortal;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks the riding player as being in a portal when the mount it rides
 * touches a nether portal block.
 */
@Mixin(BlockPortal.class)
public abstract class MixinBlockPortalMounted {

    /**
     * Runs at HEAD for every colliding entity, before the portal's own handling, which still runs
     * afterwards.
     */
    @Inject(method = "onEntityCollidedWithBlock", at = @At("HEAD"))
    private void btb$markMountedRider(World world, int x, int y, int z, Entity entity, CallbackInfo ci) {
        if (world.field_72995_K) {
            return; // bookkeeping is server-side only
        }

        EntityPlayerMP rider = MountedPortalTravel.riderOf(entity);
        // A null result means there is no player to mark, so nothing else changes.
        if (rider != null) {
            rider.func_70063_aa();
        }
    }
}
