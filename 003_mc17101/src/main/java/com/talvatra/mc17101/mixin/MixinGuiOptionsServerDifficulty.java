package com.talvatra.mc17101.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiOptionButton;
import net.minecraft.client.gui.GuiOptions;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.settings.GameSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On a multiplayer server the Options screen's difficulty button is disabled and its label
 * shows the difficulty of the current world.
 */
@Mixin(GuiOptions.class)
public abstract class MixinGuiOptionsServerDifficulty extends GuiScreen {

    /**
     * Runs at TAIL so the vanilla buttons already exist in field_146292_n.
     */
    @Inject(method = {"initGui"}, at = @At("TAIL"))
    private void btb$serverDifficulty(CallbackInfo callbackInfo) {
        Minecraft mc = this.field_146297_k;
        if (mc.field_71441_e == null || mc.func_71387_A()) {
            return; // no world or singleplayer: keep the vanilla button
        }
        if (mc.field_71441_e.func_72912_H().func_76093_s()) {
            return; // hardcore world: keep the vanilla button
        }
        // Every matching button is changed, not only the first. With no match the screen stays as
        // vanilla built it.
        for (Object entry : this.field_146292_n) {
            if (!(entry instanceof GuiOptionButton)) {
                continue;
            }
            GuiOptionButton button = (GuiOptionButton) entry;
            if (button.func_146136_c() != GameSettings.Options.DIFFICULTY) {
                continue;
            }
            button.field_146124_l = false;
            // The label takes its value from the world's field_73013_u rather than the client's
            // game settings. It is set in initGui only, so it is not refreshed while the screen
            // stays open.
            button.field_146126_j =
                    I18n.func_135052_a("options.difficulty", new Object[0])
                            + ": "
                            + I18n.func_135052_a(
                                    mc.field_71441_e.field_73013_u.func_151526_b(),
                                    new Object[0]);
        }
    }
}
