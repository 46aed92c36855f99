/*
 * Intercepts GuiIngame's sidebar method func_96136_a at its start: when
 * ModConfig.scoreboardFixEnabled is set, ScoreboardFix.renderScoreboard gets the same objective,
 * height, width and font, and the original body is cancelled; otherwise the vanilla method runs.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.handler.bugfix.ScoreboardFix;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.scoreboard.ScoreObjective;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla scoreboard sidebar rendering with {@link ScoreboardFix} when enabled.
 */
@Mixin(GuiIngame.class)
public abstract class MixinGuiIngameScoreboard {

    @Inject(method = {"func_96136_a"},
            at = @At("HEAD"), cancellable = true)
    private void btb$renderBoundedScoreboard(ScoreObjective objective, int height, int width,
                                          FontRenderer fontRenderer, CallbackInfo callbackInfo) {
        // The flag is read on every call, so a config change applies on the next call.
        if (!ModConfig.scoreboardFixEnabled) {
            return; // fix disabled: leave the vanilla sidebar untouched.
        }
        ScoreboardFix.renderScoreboard(objective, height, width, fontRenderer);
        // Cancelling after the replacement draw keeps the vanilla body from running as well.
        callbackInfo.cancel();
    }
}
