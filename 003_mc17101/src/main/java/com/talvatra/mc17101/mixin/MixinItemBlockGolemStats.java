/*
 * Wraps ItemBlock.onItemUse so that an ItemBlock whose block is Blocks.field_150423_aK or
 * Blocks.field_150428_aP runs its original placement inside a PlayerActionStats golem-construction
 * scope opened for the placing player. Every other block goes straight to the original method, and
 * the original's result is always returned unchanged.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ItemBlock.class)
public abstract class MixinItemBlockGolemStats
{
    @Shadow
    @Final
    public Block field_150939_a;

    @WrapMethod(method = "onItemUse")
    private boolean btb$attributeGolemConstruction(ItemStack stack, EntityPlayer player, World world,
                                                   int x, int y, int z, int side, float hitX, float hitY, float hitZ,
                                                   Operation<Boolean> original)
    {
        // field_150939_a is compared by identity, so only those two exact block instances take the
        // scoped path.
        if (this.field_150939_a != Blocks.field_150423_aK && this.field_150939_a != Blocks.field_150428_aP)
            return original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);

        // Because this is try-with-resources, the scope's close() runs whether the original call
        // returns or throws, so the scope covers this one call only.
        try (PlayerActionStats.SpawnAttributionScope ignored =
                     PlayerActionStats.beginGolemConstruction(player))
        {
            return original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);
        }
    }
}
