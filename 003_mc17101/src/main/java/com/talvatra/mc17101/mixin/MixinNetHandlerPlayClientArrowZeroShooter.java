/*
 * After the client handles an object spawn packet, this assigns the entity with id 0 as the
 * shooter (field_70250_c) of a newly spawned arrow whose packet func_149009_m() reads 0. Because
 * the id alone cannot show intent, the link is a proximity guess, made only when every check below
 * holds.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.network.play.server.S0EPacketSpawnObject;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NetHandlerPlayClient.class)
public abstract class MixinNetHandlerPlayClientArrowZeroShooter {

    /**
     * Packet object type this hook acts on. Any other type returns at once, as does any packet
     * with a nonzero func_149009_m().
     */
    private static final int ARROW_OBJECT_TYPE = 60;
    /**
     * This is a squared distance, so the limit is 4 blocks. For example, offsets of 3 and 2 give 9
     * + 4 = 13, which is accepted; offsets of 3 and 3 give 18, which is rejected.
     */
    private static final double MAX_ZERO_ID_SHOOTER_DISTANCE_SQ = 16.0D;

    @Shadow private WorldClient field_147300_g;

    @Inject(method = "handleSpawnObject", at = @At("RETURN"))
    private void btb$restoreZeroArrowShooter(S0EPacketSpawnObject packet, CallbackInfo ci) {
        if (packet.func_148993_l() != ARROW_OBJECT_TYPE || packet.func_149009_m() != 0) return;

        // A missing entity from either lookup is null and fails the instanceof tests below, so
        // absent arrows or id-0 entities end the hook.
        Entity spawnedArrow = this.field_147300_g.func_73045_a(packet.func_149001_c());
        Entity zeroIdCandidate = this.field_147300_g.func_73045_a(0);
        if (!(spawnedArrow instanceof EntityArrow) ||
                !(zeroIdCandidate instanceof EntityLivingBase) ||
                zeroIdCandidate.field_70128_L) return;
        // Both entities must reference the same field_70170_p object.
        if (spawnedArrow.field_70170_p != zeroIdCandidate.field_70170_p) return;
        // Only arrows with field_70173_aa of 0 or 1 qualify, so arrows that have already ticked
        // keep their current shooter.
        if (spawnedArrow.field_70173_aa > 1 ||
                spawnedArrow.func_70068_e(zeroIdCandidate) > MAX_ZERO_ID_SHOOTER_DISTANCE_SQ) return;

        ((EntityArrow) spawnedArrow).field_70250_c = zeroIdCandidate;
    }
}
