/*
 * Routes cape lookups on client player entities through ClientCapeManager, keyed by the player's
 * func_110124_au value. The two interface methods query the manager directly, and the two HEAD
 * injections call them before the vanilla methods run. A non-null texture or a true cape flag
 * replaces the vanilla result; otherwise the vanilla body runs unchanged.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.ClientCapeManager;
import com.talvatra.mc17101.client.IBtbCapeHolder;

import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.util.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rend les capes custom BTB via {@link ClientCapeManager}.
 * Deux points d'entree : {@code getLocationCape} et {@code func_152122_n}.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class MixinAbstractClientPlayer implements IBtbCapeHolder {

    /** Implemente l'interface custom {@link IBtbCapeHolder}. */
    @Override
    public ResourceLocation btb$getCapeTexture() {
        // The double cast is needed because the mixin class is not a subtype of
        // AbstractClientPlayer at compile time, though at runtime this is the player.
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        return ClientCapeManager.INSTANCE.getCapeTexture(self.func_110124_au());
    }

    @Override
    public boolean btb$hasCape() {
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        return ClientCapeManager.INSTANCE.hasCape(self.func_110124_au());
    }

    @Inject(method = "getLocationCape", at = @At("HEAD"), cancellable = true)
    private void btb$overrideLocationCape(CallbackInfoReturnable<ResourceLocation> cir) {
        ResourceLocation btbCape = btb$getCapeTexture();
        // A null texture means the manager has nothing for this player, so the vanilla
        // getLocationCape result is kept.
        if (btbCape != null) cir.setReturnValue(btbCape);
    }

    @Inject(method = "func_152122_n", at = @At("HEAD"), cancellable = true)
    private void btb$overrideHasCape(CallbackInfoReturnable<Boolean> cir) {
        // Only a true answer is forced; when the manager reports no cape, the vanilla check still
        // runs and can return its own result.
        if (btb$hasCape()) cir.setReturnValue(true);
    }
}
