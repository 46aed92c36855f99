package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemSeedFood;
import net.minecraft.item.ItemSeeds;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Facing;
import net.minecraft.world.World;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.common.util.ForgeDirection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets seeds be planted by clicking any face of a block, not just its top.
 *
 * <p>For a face other than the top, the plant goes into the cell next to the clicked face, provided that
 * cell is empty and the block below it can sustain the plant. Clicks on the top face are left to the
 * vanilla {@code onItemUse}.</p>
 */
@Mixin({ItemSeeds.class, ItemSeedFood.class})
public abstract class MixinItemSeedsSidePlanting {

    // Applied to both ItemSeeds and ItemSeedFood, so both onItemUse methods must have this
    // signature.
    @Inject(method = "onItemUse", at = @At("HEAD"), cancellable = true)
    private void btb$plantAgainstAnyFace(ItemStack stack, EntityPlayer player, World world,
            int x, int y, int z, int side, float hitX, float hitY, float hitZ,
            CallbackInfoReturnable<Boolean> cir) {
        // Leave the top face and invalid sides to vanilla; only the other faces are handled here.
        if (side == 1 || side < 0 || side > 5) {
            return;
        }

        // Here side is 0, 2, 3, 4 or 5, so it is a valid index into the Facing offset arrays.
        final int tx = x + Facing.field_71586_b[side];
        final int ty = y + Facing.field_71587_c[side];
        final int tz = z + Facing.field_71585_d[side];
        // ItemSeeds and ItemSeedFood both implement IPlantable.
        final IPlantable seed = (IPlantable) this;

        // Set before any check, so every later return still cancels the vanilla onItemUse and
        // reports false. A side click never falls back to vanilla placement.
        cir.setReturnValue(false);
        // The soil cell is checked with side 1, as if placing on its top face.
        if (!player.func_82247_a(tx, ty, tz, side, stack)
                || !player.func_82247_a(tx, ty - 1, tz, 1, stack)) {
            return; // player may not edit the target cell or its soil
        }
        if (!world.func_147437_c(tx, ty, tz)) {
            return; // target cell is not empty
        }
        final Block soil = world.func_147439_a(tx, ty - 1, tz);
        if (!soil.canSustainPlant(world, tx, ty - 1, tz, ForgeDirection.UP, seed)) {
            return; // block below cannot sustain the plant
        }
        world.func_147465_d(tx, ty, tz, seed.getPlant(world, tx, ty, tz), seed.getPlantMetadata(world, tx, ty, tz), 3);
        // One seed is used up only after the block has been set.
        --stack.field_77994_a;
        cir.setReturnValue(true);
    }
}
