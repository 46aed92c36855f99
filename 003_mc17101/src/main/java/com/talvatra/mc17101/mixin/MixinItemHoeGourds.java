package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.GourdTools;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemHoe;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Hoes dig gourds at their tool material's efficiency.
 */
@Mixin(ItemHoe.class)
public abstract class MixinItemHoeGourds {

    @Shadow
    protected Item.ToolMaterial field_77843_a;

    /** Gourds use the material's efficiency; other blocks keep the stock dig speed. */
    public float getDigSpeed(ItemStack stack, Block target, int blockMeta) {
        // This adds an override of Forge's Item.getDigSpeed to ItemHoe. For other blocks it falls
        // back to func_150893_a, which ignores blockMeta.
        if (GourdTools.isGourd(target)) {
            return field_77843_a.func_77998_b();
        }
        return ((Item) (Object) this).func_150893_a(stack, target);
    }
}
