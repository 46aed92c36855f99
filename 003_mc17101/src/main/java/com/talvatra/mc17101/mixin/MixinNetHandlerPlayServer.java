/*
 * Wraps the first sendChatMsg call in the server's onDisconnect. If ServerMessageData has a leave
 * message for the player, nothing is sent here. Otherwise the player name is taken as the first
 * argument of the original translation, and a new yellow multiplayer.player.left message is sent
 * in its place. The original component is sent only when no name can be extracted.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ServerMessageData;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(NetHandlerPlayServer.class)
public abstract class MixinNetHandlerPlayServer {

    @WrapOperation(
            method = "onDisconnect",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/management/ServerConfigurationManager;sendChatMsg(Lnet/minecraft/util/IChatComponent;)V",
                    ordinal = 0))
    private void btb$customLeaveMessage(ServerConfigurationManager manager, IChatComponent originalComponent,
            Operation<Void> original) {
        // The cast goes through Object because the mixin class is not a NetHandlerPlayServer at
        // compile time, while at runtime this is the handler.
        NetHandlerPlayServer self = (NetHandlerPlayServer) (Object) this;
        // Returning without calling original suppresses this broadcast entirely for players with a
        // configured leave message.
        if (ServerMessageData.leaveMessageFor(self.field_147369_b) != null) return;

        Object playerName = null;
        if (originalComponent instanceof ChatComponentTranslation) {
            Object[] args = ((ChatComponentTranslation) originalComponent).func_150271_j();
            // Only a ChatComponentTranslation with at least one format argument yields a name.
            // Other components, or a null or empty argument array, leave playerName null.
            if (args != null && args.length > 0) playerName = args[0];
        }
        if (playerName == null) {
            original.call(manager, originalComponent);
            return;
        }

        // A fresh component is built, so only the name carries over from the original, and the
        // original's other arguments and styling are dropped.
        IChatComponent finalMsg = new ChatComponentTranslation("multiplayer.player.left",
                new Object[] { playerName });
        // Yellow formatting is set on the new component's style before it is sent.
        finalMsg.func_150256_b().func_150238_a(EnumChatFormatting.YELLOW);
        original.call(manager, finalMsg);
    }
}
