package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.GuiContainerAccess;

import net.minecraft.client.gui.inventory.GuiFurnace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Makes the furnace's background blit follow {@code guiLeft}.
 */
@Mixin(GuiFurnace.class)
public abstract class MixinGuiFurnaceBackgroundFollowsGuiLeft {

    /** Replaces the x origin stored in local 4 with the container's {@code guiLeft}. */
    @ModifyVariable(method = "drawGuiContainerBackgroundLayer",
            at = @At(value = "STORE"), index = 4)
    private int btb$backgroundAtGuiLeft(int left) {
        // Every store to local slot 4 is overwritten, whatever vanilla computed there. The cast
        // relies on GuiContainerAccess being applied to a superclass of GuiFurnace.
        return ((GuiContainerAccess) (Object) this).btb$getGuiLeft();
    }
}
