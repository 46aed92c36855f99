package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.handler.admin.LeftDiscordList;
import com.talvatra.mc17101.handler.admin.SecurityLog;
import com.mojang.authlib.GameProfile;

import java.net.SocketAddress;

import net.minecraft.server.management.ServerConfigurationManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Refuses the login of a player on the LeftDiscordList with a friendlier message.
//
// allowUserToConnect returns null to allow the login, or a disconnect message to
// refuse it. Unless vanilla already refused the player with a ban, the refusal
// text from LeftDiscordList (if any) replaces the result. Every other outcome is
// passed to SecurityLog. Best-effort (require = 0): if the target method is not
// found, the mixin is skipped instead of failing startup.
@Mixin(ServerConfigurationManager.class)
public abstract class MixinServerConfigurationManagerLeftDiscord {

    @Inject(
            method = "allowUserToConnect",
            at = @At("RETURN"),
            cancellable = true,
            require = 0)
    private void btb$leftDiscord(SocketAddress address, GameProfile profile,
            CallbackInfoReturnable<String> cir) {
        // A vanilla ban message stands as it is; only logins that were allowed
        // or refused for another reason get the left-Discord refusal.
        String vanilla = cir.getReturnValue();
        // The ban is recognised only by these two message prefixes. A vanilla refusal worded any
        // other way counts as not banned, and the left-Discord text replaces it.
        boolean vanillaRefused = vanilla != null
                && (vanilla.startsWith("You are banned")
                        || vanilla.startsWith("Your IP address is banned"));

        if (!vanillaRefused) {
            String friendly = LeftDiscordList.refusal(profile);
            if (friendly != null) {
                cir.setReturnValue(friendly);
                // Returning here skips SecurityLog, so a login refused as left-Discord is never
                // passed to joinRefused.
                return;
            }
        }
        // vanilla is null here when the login was allowed, so joinRefused receives null for every
        // allowed login.
        SecurityLog.joinRefused(profile, vanilla);
    }
}
