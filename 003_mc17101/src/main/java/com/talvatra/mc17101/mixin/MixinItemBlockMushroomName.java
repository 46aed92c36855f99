/*
 * Chooses the unlocalized name for huge mushroom block stacks: the stem key when
 * MushroomBlocks.isStem accepts the stack damage, otherwise a red or brown key by block identity;
 * other blocks and null stacks keep vanilla's name.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.MushroomBlocks;

import net.minecraft.block.Block;
import net.minecraft.block.BlockHugeMushroom;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Separate names for mushroom stems and red and brown mushroom blocks. */
@Mixin(ItemBlock.class)
public abstract class MixinItemBlockMushroomName {
    @Inject(method = "getUnlocalizedName(Lnet/minecraft/item/ItemStack;)Ljava/lang/String;",
            at = @At("HEAD"), cancellable = true)
    private void btb$mushroomBlockNames(ItemStack stack, CallbackInfoReturnable<String> cir) {
        // Cast through Object because the mixin class is unrelated to ItemBlock at compile time.
        Block block = ((ItemBlock) (Object) this).field_150939_a;
        if (!(block instanceof BlockHugeMushroom) || stack == null) return;
        // The stem check comes first, so a stem damage value gets tile.mushroom_stem on either
        // mushroom block; otherwise Blocks.field_150419_aX gets the red key and any other huge
        // mushroom block the brown key.
        if (MushroomBlocks.isStem(stack.func_77960_j())) cir.setReturnValue("tile.mushroom_stem");
        else cir.setReturnValue(block == Blocks.field_150419_aX
                ? "tile.mushroom_block.red" : "tile.mushroom_block.brown");
    }
}
