package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.history.HistoryContainers;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ICrafting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records a server player's opening of a container when the player is added
 * as a listener of that container.
 */
@Mixin(Container.class)
public abstract class MixinContainerHistoryOpen {

    /**
     * Injected at HEAD, so the open is recorded as each listener is added.
     */
    @Inject(method = "addCraftingToCrafters", at = @At("HEAD"))
    private void btb$recordOpened(ICrafting crafting, CallbackInfo ci) {
        // Only server players are recorded; other kinds of listener are ignored.
        if (crafting instanceof EntityPlayerMP) {
            HistoryContainers.opened((Container) (Object) this, (EntityPlayerMP) crafting);
        }
    }
}
