/*
 * Gives GuiContainer accessors for its position, size and hovered slot, plus a public slot-click
 * entry point, through GuiContainerAccess. It also routes the screen's drawing and input to
 * RecipeBookController. Drawing runs in three stages per frame: beforeDraw at the start,
 * drawBackground right after the background layer, and drawForeground once the vanilla render
 * ends. Clicks, releases and key presses go to the controller first, and a true result cancels
 * vanilla handling. An unclaimed click is then offered to QuickMoveClicks before vanilla sees it.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.access.GuiContainerAccess;
import com.talvatra.mc17101.client.QuickMoveClicks;
import com.talvatra.mc17101.client.recipebook.RecipeBookController;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiContainer.class)
public abstract class MixinGuiContainerRecipeBook implements GuiContainerAccess {

    @Shadow protected int field_147003_i;
    @Shadow protected int field_147009_r;
    @Shadow protected int field_146999_f;
    @Shadow protected int field_147000_g;

    @Shadow private Slot field_147006_u;

    @Shadow private boolean field_146995_H;
    @Shadow private boolean field_146993_M;
    @Shadow private long field_146997_J;
    @Shadow private Slot field_146998_K;
    @Shadow private int field_146992_L;

    /**
     * Mixin binds this to the target's own method, so the body never runs.
     */
    @Shadow private Slot func_146975_c(int mouseX, int mouseY) {
        throw new AssertionError();
    }

    @Shadow protected abstract void func_146984_a(Slot slot, int slotId, int mouseButton, int modifier);

    /**
     * Lets outside code click a slot through func_146984_a, which is otherwise protected.
     */
    public void btb$clickSlot(Slot slot, int slotId, int mouseButton, int mode) {
        func_146984_a(slot, slotId, mouseButton, mode);
    }

    public int btb$getGuiLeft() {
        return this.field_147003_i;
    }

    /**
     * The left edge is the only writable field. The crafting and brewing background mixins read it
     * back, so those screens draw at the moved position.
     */
    public void btb$setGuiLeft(int guiLeft) {
        this.field_147003_i = guiLeft;
    }

    public int btb$getGuiTop() {
        return this.field_147009_r;
    }

    public int btb$getXSize() {
        return this.field_146999_f;
    }

    public int btb$getYSize() {
        return this.field_147000_g;
    }

    public Slot btb$getHoveredSlot() {
        return this.field_147006_u;
    }

    @Inject(method = "drawScreen", at = @At("HEAD"))
    private void btb$animateRecipeBook(int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        // Runs before anything is drawn, so any state the controller changes is in place before
        // vanilla uses it.
        RecipeBookController.beforeDraw((GuiContainer) (Object) this);
    }

    @Inject(
        method = "drawScreen",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/inventory/GuiContainer;drawGuiContainerBackgroundLayer(FII)V",
            shift = At.Shift.AFTER
        )
    )
    private void btb$drawRecipeBook(int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        // Drawn over the container background but before the rest of the vanilla render.
        RecipeBookController.drawBackground((GuiContainer) (Object) this, mouseX, mouseY);
    }

    // After the vanilla render, so the recipe book's foreground stays on top.
    @Inject(method = "drawScreen", at = @At("TAIL"))
    private void btb$drawRecipeBookTooltip(int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        RecipeBookController.drawForeground((GuiContainer) (Object) this, mouseX, mouseY);
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void btb$recipeBookClick(int mouseX, int mouseY, int mouseButton, CallbackInfo ci) {
        // A click the recipe book consumes reaches neither the quick-move logic below nor vanilla.
        if (RecipeBookController.mouseClicked((GuiContainer) (Object) this, mouseX, mouseY, mouseButton)) {
            ci.cancel();
            return;
        }
        // The slot under the cursor may be null. It is passed to QuickMoveClicks together with the
        // two modifier-key states from GuiScreen.
        Slot slot = func_146975_c(mouseX, mouseY);
        if (!QuickMoveClicks.click((GuiContainer) (Object) this, slot, mouseButton,
            GuiScreen.func_146271_m(), GuiScreen.func_146272_n())) {
            return;
        }
        // Update vanilla's click state as if it had handled the click itself.
        this.field_146995_H = true;
        this.field_146993_M = false;
        this.field_146997_J = 0L;
        this.field_146998_K = slot;
        this.field_146992_L = mouseButton;
        // Cancelled only after the click state is set, so vanilla never handles the same click a
        // second time.
        ci.cancel();
    }

    @Inject(method = "mouseMovedOrUp", at = @At("HEAD"), cancellable = true)
    private void btb$recipeBookRelease(int mouseX, int mouseY, int state, CallbackInfo ci) {
        // Same rule as clicks: a true result from the controller suppresses vanilla's release
        // handling.
        if (RecipeBookController.mouseReleased((GuiContainer) (Object) this, state)) {
            ci.cancel();
        }
    }

    @Inject(method = "keyTyped", at = @At("HEAD"), cancellable = true)
    private void btb$recipeBookKey(char typedChar, int keyCode, CallbackInfo ci) {
        // Keys the controller claims never reach vanilla's keyTyped.
        if (RecipeBookController.keyTyped((GuiContainer) (Object) this, typedChar, keyCode)) {
            ci.cancel();
        }
    }
}
