/*
 * Appends bark-variant log stacks to the creative list once vanilla has filled it.
 */
package com.talvatra.mc17101.mixin;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.List;

import net.minecraft.block.BlockOldLog;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds {@link BlockOldLog}'s bark variants (meta 12–15) to the creative tab.
 */
@Mixin(BlockOldLog.class)
public abstract class MixinBlockLogBarkCreative {

    /**
     * Marked client-only to match vanilla's getSubBlocks, which exists only on the client.
     */
    @SideOnly(Side.CLIENT)
    @Inject(
            method = "getSubBlocks",
            at = @At("RETURN"))
    private void btb$addBarkVariants(Item item, CreativeTabs tab,
                                      List list, CallbackInfo ci) {
        // There are four wood types, 0 to 3. OR-ing each with 12 sets both high bits, adding metas
        // 12, 13, 14 and 15 in that order.
        for (int wood = 0; wood < 4; ++wood) {
            list.add(new ItemStack(item, 1, wood | 12));
        }
    }
}
