/*
 * Records sign edits into HistoryRecorder on the server, using a HEAD and a RETURN hook on
 * processUpdateSign that share btb$submitted. The HEAD hook clears the field, then copies the
 * submitted lines only when func_72899_e accepts the position, the tile is a TileEntitySign,
 * func_145914_a() is true, and func_145911_b() is this handler's player. The RETURN hook takes and
 * clears that copy, and calls HistoryRecorder.signWritten only if the sign's field_145915_a then
 * equals it line for line. This means only submissions the sign ends up showing exactly are
 * recorded.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.history.HistoryRecorder;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.play.client.C12PacketUpdateSign;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySign;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NetHandlerPlayServer.class)
public abstract class MixinNetHandlerPlayServerSignHistory {

    @Shadow public EntityPlayerMP field_147369_b;

    /**
     * Holds the lines between the two hooks of one processUpdateSign call; null means nothing was
     * captured.
     */
    @Unique private String[] btb$submitted;

    @Inject(method = "processUpdateSign", at = @At("HEAD"))
    private void btb$captureSign(C12PacketUpdateSign packet, CallbackInfo ci) {
        // Clearing first ensures that a copy left by an earlier call whose RETURN checks failed is
        // never paired with this call.
        this.btb$submitted = null;
        EntityPlayerMP player = this.field_147369_b;
        // These checks run before vanilla processes the packet, so they see the sign as it was
        // before this edit.
        if (player == null || player.field_70170_p == null) return;
        int x = packet.func_149588_c(), y = packet.func_149586_d(), z = packet.func_149585_e();
        if (!player.field_70170_p.func_72899_e(x, y, z)) return;
        TileEntity tile = player.field_70170_p.func_147438_o(x, y, z);
        if (!(tile instanceof TileEntitySign)) return;
        TileEntitySign sign = (TileEntitySign) tile;
        // Any other owner or editable state leaves btb$submitted null, and the RETURN hook then
        // records nothing.
        if (!sign.func_145914_a() || sign.func_145911_b() != player) return;
        String[] submitted = packet.func_149589_f();
        // The copy is a clone, so later writes to the packet's array cannot change the captured
        // lines.
        if (submitted != null) this.btb$submitted = submitted.clone();
    }

    @Inject(method = "processUpdateSign", at = @At("RETURN"))
    private void btb$recordSign(C12PacketUpdateSign packet, CallbackInfo ci) {
        EntityPlayerMP player = this.field_147369_b;
        if (player == null || player.field_70170_p == null) return;
        int x = packet.func_149588_c(), y = packet.func_149586_d(), z = packet.func_149585_e();
        if (!player.field_70170_p.func_72899_e(x, y, z)) return;
        TileEntity tile = player.field_70170_p.func_147438_o(x, y, z);
        if (!(tile instanceof TileEntitySign)) return;
        String[] lines = this.btb$submitted;
        // The field is cleared as soon as it is read. Earlier returns above leave it set, but the
        // next HEAD clears it before any reuse.
        this.btb$submitted = null;
        String[] shown = ((TileEntitySign) tile).field_145915_a;
        // A null on either side or a length difference means the lines cannot be paired, so
        // nothing is recorded.
        if (lines == null || shown == null || lines.length != shown.length) return;
        for (int i = 0; i < lines.length; i++) {
            // Objects.equals treats two null lines as equal. A submitted "a" against a shown "a"
            // passes, while any single difference aborts the record.
            if (!java.util.Objects.equals(shown[i], lines[i])) return;
        }
        // The sign's own array is passed rather than the copy; at this point the two hold equal
        // lines.
        HistoryRecorder.signWritten(player, player.field_70170_p, x, y, z, shown);
    }
}
