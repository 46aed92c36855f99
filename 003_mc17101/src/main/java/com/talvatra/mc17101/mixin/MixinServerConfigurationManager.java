/*
 * Wraps the first sendChatMsg call in initializeConnectionToPlayer. When ServerMessageData has a
 * join message for the player, that broadcast is dropped. Otherwise the message is rebuilt as a
 * yellow multiplayer.player.joined translation that carries the first format argument of the
 * original translation. If that argument cannot be found, the original component is sent
 * untouched.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ServerMessageData;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.EnumChatFormatting;
import net.minecraft.util.IChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerConfigurationManager.class)
public abstract class MixinServerConfigurationManager
{
  @WrapOperation(
          method = "initializeConnectionToPlayer",
          at = @At(
                  value = "INVOKE",
                  target = "Lnet/minecraft/server/management/ServerConfigurationManager;sendChatMsg(Lnet/minecraft/util/IChatComponent;)V",
                  ordinal = 0
          )
  )
  private void btb$customJoinMessage(final ServerConfigurationManager manager, final IChatComponent originalComponent, final Operation<Void> original, @Local(argsOnly = true) final EntityPlayerMP player)
  {
    // A custom join message replaces the vanilla one entirely
    if (ServerMessageData.joinMessageFor(player) != null)
    {
      // Skipping original.call means nothing at all is broadcast from this call site.
      return;
    }

    Object playerName = null;
    if (originalComponent instanceof ChatComponentTranslation)
    {
      // func_150271_j gives the translation's format arguments, and the first one is taken as the
      // player's name.
      final Object[] args = ((ChatComponentTranslation) originalComponent).func_150271_j();
      if (args != null && args.length > 0)
      {
        playerName = args[0];
      }
    }

    // Components that are not translations, and translations with no arguments, pass through
    // unchanged.
    if (playerName == null)
    {
      original.call(manager, originalComponent);
      return;
    }

    // Only the name argument is carried over, so any other style or sibling components of the
    // original are lost and the colour is set to yellow.
    final IChatComponent finalMsg = new ChatComponentTranslation("multiplayer.player.joined", playerName);
    finalMsg.func_150256_b().func_150238_a(EnumChatFormatting.YELLOW);
    original.call(manager, finalMsg);
  }
}
