/*
 * Replaces each block map-color lookup during updateMapData with VisualMapColors.of for that block
 * and metadata. It keeps the original lookup only when that returns null.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.world.VisualMapColors;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.block.Block;
import net.minecraft.block.material.MapColor;
import net.minecraft.item.ItemMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemMap.class)
public abstract class MixinItemMapColors {

    /** Uses the block's visual map color when one is defined, otherwise the vanilla map color. */
    @WrapOperation(method = "updateMapData",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/block/Block;getMapColor(I)Lnet/minecraft/block/material/MapColor;"))
    private MapColor btb$useVisualMapColor(Block block, int meta, Operation<MapColor> original) {
        final MapColor visual = VisualMapColors.of(block, meta);
        // The original getMapColor runs only on the null path, so a defined visual color skips it
        // completely.
        return visual != null ? visual : original.call(block, meta);
    }
}
