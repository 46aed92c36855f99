/*
 * Adjusts ItemDye results and records dye use. For a damage-3 dye used on a side face of a
 * qualifying log, the onItemUse wrapper returns true only when a Blocks.field_150375_by block
 * newly appears in the air cell next to that face; every other dye use passes through unchanged.
 * Separately, each setFleeceColor call reached from itemInteractionForEntity counts a dyed sheep
 * and a use of Items.field_151100_aR.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLog;
import net.minecraft.entity.passive.EntitySheep;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemDye;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemDye.class)
public abstract class MixinItemDyeActionStats
{
    @Unique
    private static final int btb$COCOA_DYE_DAMAGE = 3;

    @WrapMethod(method = "onItemUse")
    private boolean btb$returnActualCocoaPlacementResult(
            ItemStack stack, EntityPlayer player, World world, int x, int y, int z, int side, float hitX, float hitY, float hitZ,
            Operation<Boolean> original)
    {
        // Stacks with any other damage value get the original result untouched.
        if (stack.func_77960_j() != btb$COCOA_DYE_DAMAGE)
            return original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);

        Block clicked = world.func_147439_a(x, y, z);
        int clickedMeta = world.func_72805_g(x, y, z);
        // The clicked block must be Blocks.field_150364_r whose BlockLog.func_150165_c of the
        // metadata is 3, and the face must be a side face; top and bottom clicks fall through to
        // the original.
        if (clicked != Blocks.field_150364_r || BlockLog.func_150165_c(clickedMeta) != 3 || side == 0 || side == 1)
            return original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);

        int targetX = x;
        int targetZ = z;
        // Steps one cell off the clicked face, e.g. side 4 at x=10 gives targetX=9, while y stays
        // the same.
        switch (side)
        {
            case 2: targetZ--; break;
            case 3: targetZ++; break;
            case 4: targetX--; break;
            case 5: targetX++; break;
            default: break;
        }

        // Air is checked before the original runs, because afterwards the cell would already hold
        // whatever was placed.
        boolean targetWasAir = world.func_147437_c(targetX, y, targetZ);
        boolean result = original.call(stack, player, world, x, y, z, side, hitX, hitY, hitZ);
        // A true from the original counts only if the cell was air and now holds
        // Blocks.field_150375_by, so a call that reports success without adding that block there
        // yields false.
        return result && targetWasAir && world.func_147439_a(targetX, y, targetZ) == Blocks.field_150375_by;
    }

    @WrapOperation(method = "itemInteractionForEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/entity/passive/EntitySheep;setFleeceColor(I)V"))
    private void btb$recordSheepDyed(EntitySheep sheep, int color, Operation<Void> original,
                                     @Local(argsOnly = true) EntityPlayer player)
    {
        // Counted on every fleece-color call reached, whatever the color; the player comes from
        // the method's arguments.
        original.call(sheep, color);
        PlayerActionStats.increment(player, PlayerActionStats.sheepDyed, 1);
        VanillaUseStatHelper.increment(player, Items.field_151100_aR);
    }
}
