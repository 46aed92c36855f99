/*
 * Replaces the client's func_147248_a handler for S33PacketUpdateSign entirely. It returns early
 * when field_147299_f, its field_71441_e, or the packet is null. It writes the packet's lines into
 * the sign only when func_72899_e accepts the position, the tile is a TileEntitySign, and that
 * sign's func_145914_a() is true; in every other case the packet is ignored.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.play.server.S33PacketUpdateSign;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySign;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(NetHandlerPlayClient.class)
public abstract class MixinNetHandlerSignSpam {

    @Shadow private Minecraft field_147299_f;

    @Overwrite
    public void func_147248_a(S33PacketUpdateSign updatePacket) {
        // These null guards let a packet that arrives without a client or its field_71441_e end
        // quietly instead of throwing.
        if (this.field_147299_f == null || this.field_147299_f.field_71441_e == null || updatePacket == null) {
            return;
        }
        // Because func_72899_e is checked first, func_147438_o is only asked for positions that
        // pass that test.
        if (this.field_147299_f.field_71441_e.func_72899_e(updatePacket.func_149346_c(), updatePacket.func_149345_d(), updatePacket.func_149344_e())) {
            TileEntity tileentity = this.field_147299_f.field_71441_e.func_147438_o(updatePacket.func_149346_c(), updatePacket.func_149345_d(), updatePacket.func_149344_e());
            if (tileentity instanceof TileEntitySign) {
                TileEntitySign tileentitysign = (TileEntitySign) tileentity;
                if (tileentitysign.func_145914_a()) {
                    // Exactly four entries are copied, so both the packet's array and
                    // field_145915_a must hold at least four, or arraycopy throws.
                    System.arraycopy(updatePacket.func_149347_f(), 0, tileentitysign.field_145915_a, 0, 4);
                    tileentitysign.func_70296_d();
                }
            }
        }
    }
}
