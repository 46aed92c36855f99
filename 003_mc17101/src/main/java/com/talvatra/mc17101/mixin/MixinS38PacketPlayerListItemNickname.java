/*
 * After a player list item packet is built from a name, online flag and ping, swaps the stored
 * name for the nickname NicknameRegistry returns for that name, and leaves the packet unchanged
 * when the lookup gives null.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.NicknameRegistry;

import net.minecraft.network.play.server.S38PacketPlayerListItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the name in a tab list packet with the player's nickname, if one
 * is registered.
 */
@Mixin(S38PacketPlayerListItem.class)
public abstract class MixinS38PacketPlayerListItemNickname
{
  @Shadow
  private String field_149126_a;

  /**
   * Runs at RETURN, after the constructor's own field assignments, so the replacement is not
   * overwritten by them.
   */
  @Inject(method = "<init>(Ljava/lang/String;ZI)V", at = @At("RETURN"))
  private void btb$showNicknameInTabList(final String name, final boolean online, final int ping, final CallbackInfo ci)
  {
    final String nickname = NicknameRegistry.tabNameFor(name);
    if (nickname != null)
    {
      this.field_149126_a = nickname;
    }
  }
}
