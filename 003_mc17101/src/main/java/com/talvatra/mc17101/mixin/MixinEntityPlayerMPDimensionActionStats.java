/*
 * Counts completed dimension trips by wrapping the server player's call to the configuration
 * manager's transferPlayerToDimension inside travelToDimension. The source dimension and
 * field_71088_bW are read before the real transfer runs. Afterwards the player's dimension is
 * compared with the requested one, and one of two PlayerActionStats counters is increased. An
 * entry from 0 to 1 also writes an admin log line with the player's name and block position.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.ServerConfigurationManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityPlayerMP.class)
public abstract class MixinEntityPlayerMPDimensionActionStats {

    @WrapOperation(method = "travelToDimension", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/server/management/ServerConfigurationManager;transferPlayerToDimension(Lnet/minecraft/entity/player/EntityPlayerMP;I)V"))
    private void btb$countCompletedPortalTravel(ServerConfigurationManager manager, EntityPlayerMP player,
            int destinationDimension, Operation<Void> original) {
        // The dimension has to be captured before the call below, because the transfer overwrites
        // the player's dimension.
        int sourceDimension = player.field_71093_bK;
        boolean enteredVanillaNetherPortal = player.field_71088_bW > 0;

        original.call(manager, player, destinationDimension);

        // Nothing is counted unless the player really moved to the requested dimension, e.g. a
        // transfer that leaves them in the source dimension.
        if (player.field_71093_bK == sourceDimension || player.field_71093_bK != destinationDimension) {
            return;
        }

        // Only a move between 0 and -1, in either direction, counts as a portal traversal, and
        // only if field_71088_bW was positive beforehand.
        if (enteredVanillaNetherPortal
            && ((sourceDimension == 0 && destinationDimension == -1)
                || (sourceDimension == -1 && destinationDimension == 0))) {
            PlayerActionStats.increment(player, PlayerActionStats.netherPortalTraversals, 1);
        } else if (sourceDimension == 0 && destinationDimension == 1) {
            // A move from 0 to 1 is counted whatever field_71088_bW held.
            PlayerActionStats.increment(player, PlayerActionStats.endEntries, 1);
            // Floor-then-cast keeps negative coordinates on the right block: -0.5 logs as -1, not
            // 0.
            AdminLog.log("END", player.func_70005_c_() + " entered The End at "
                + (int) Math.floor(player.field_70165_t) + ", "
                + (int) Math.floor(player.field_70163_u) + ", "
                + (int) Math.floor(player.field_70161_v));
        }
    }
}
