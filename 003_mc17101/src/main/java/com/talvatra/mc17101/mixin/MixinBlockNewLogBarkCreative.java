/*
 * Appends bark-variant log stacks to the creative list once vanilla has filled it.
 */
package com.talvatra.mc17101.mixin;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.block.BlockNewLog;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds {@link BlockNewLog}'s bark variants (meta 12–13) to the creative tab.
 */
@Mixin(BlockNewLog.class)
public abstract class MixinBlockNewLogBarkCreative {

    /**
     * Marked client-only to match vanilla's getSubBlocks, which exists only on the client.
     */
    @SideOnly(Side.CLIENT)
    @Inject(
            method = "getSubBlocks",
            at = @At("RETURN"))
    private void btb$addBarkVariants(Item item, CreativeTabs tab,
                                      List list, CallbackInfo ci) {
        // There are two wood types, 0 and 1. OR-ing each with 12 gives metas 12 and 13.
        for (int wood = 0; wood < 2; ++wood) {
            list.add(new ItemStack(item, 1, wood | 12));
        }
    }
}
