/*
 * Replaces the local in slot 4 of the crafting table's background draw with guiLeft, so the
 * background follows any value set through btb$setGuiLeft.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.GuiContainerAccess;

import net.minecraft.client.gui.inventory.GuiCrafting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(GuiCrafting.class)
public abstract class MixinGuiCraftingBackgroundFollowsGuiLeft {

    @ModifyVariable(
        method = "drawGuiContainerBackgroundLayer",
        at = @At("STORE"),
        index = 4
    )
    private int btb$backgroundAtGuiLeft(int left) {
        // The vanilla-computed value is discarded; the cast relies on GuiContainer implementing
        // GuiContainerAccess via MixinGuiContainerRecipeBook.
        return ((GuiContainerAccess) this).btb$getGuiLeft();
    }
}
