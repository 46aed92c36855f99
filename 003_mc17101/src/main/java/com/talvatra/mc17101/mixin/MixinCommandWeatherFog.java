/*
 * Replaces /weather's tab completion for the first argument with the options clear, rain, thunder
 * and fog, cancelling the vanilla completion. Later arguments fall through to vanilla.
 */
package com.talvatra.mc17101.mixin;

import java.util.List;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandWeather;
import net.minecraft.command.ICommandSender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CommandWeather.class)
public abstract class MixinCommandWeatherFog {

    @Inject(method = "addTabCompletionOptions", at = @At("HEAD"), cancellable = true)
    private void btb$offerFog(ICommandSender sender, String[] args, CallbackInfoReturnable<List> cir) {
        // Only the first argument is overridden; func_71530_a narrows the options to those
        // matching what has been typed.
        if (args.length == 1) {
            cir.setReturnValue(CommandBase.func_71530_a(args, new String[] { "clear", "rain", "thunder", "fog" }));
        }
    }
}
