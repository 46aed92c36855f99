package com.talvatra.mc17101.mixin;

import net.minecraft.tileentity.TileEntitySign;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * {@code readFromNBT} cuts every sign line back to 15 characters when it is loaded. Raise that
 * limit so longer lines survive a save and reload.
 */
@Mixin(TileEntitySign.class)
public abstract class MixinTileEntitySignNbtLength {

    /** Replaces the 15-character line limit in {@code readFromNBT}. */
    @ModifyConstant(method = "readFromNBT", constant = @Constant(intValue = 15))
    private int btb$keepLongerSignLines(int vanillaLimit) {
        // Lines up to 90 characters now survive loading. Longer ones are still cut back.
        return 90;
    }
}
