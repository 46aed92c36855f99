package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.block.BlockFlowerPot;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityFlowerPot;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a player take the plant back out of a filled flower pot.
 *
 * <p>Hooks {@code BlockFlowerPot.onBlockActivated}: at the head we check
 * whether the tile holds a planted item, and if so hand it back to the player
 * (or drop it when the inventory is full) and clear the pot, then return
 * {@code true} so vanilla does not run its normal handling.
 */
@Mixin(BlockFlowerPot.class)
public abstract class MixinBlockFlowerPotEmpty {

    /**
     * Runs before vanilla, so a filled pot is emptied instead of getting the held item. A tile
     * that is not a pot, or a pot with no item, falls through to vanilla unchanged.
     */
    @Inject(method = "onBlockActivated", at = @At("HEAD"), cancellable = true)
    private void btb$takeThePlantBack(World world, int x, int y, int z,
                                       EntityPlayer player, int face,
                                       float hitX, float hitY, float hitZ,
                                       CallbackInfoReturnable<Boolean> cir) {
        TileEntity tile = world.func_147438_o(x, y, z);
        if (!(tile instanceof TileEntityFlowerPot)) {
            return;
        }

        TileEntityFlowerPot pot = (TileEntityFlowerPot) tile;
        Item planted = pot.func_145965_a();
        if (planted == null) {
            return;
        }

        if (!world.field_72995_K) {
            // Built before the pot is reset to null and 0 below, so the stack keeps the planted
            // item and its data value.
            ItemStack returned = new ItemStack(planted, 1, pot.func_145966_b());
            pot.func_145964_a(null, 0);
            pot.func_70296_d();
            // Reset the pot's metadata; if it did not change, still mark the
            // block for an update so clients see the emptied pot.
            if (!world.func_72921_c(x, y, z, 0, 2)) {
                world.func_147471_g(x, y, z);
            }
            world.func_147453_f(x, y, z, (Block) (Object) this);

            // If the inventory cannot take the stack, it is dropped at the player instead of being
            // lost.
            if (!player.field_71071_by.func_70441_a(returned)) {
                player.func_71019_a(returned, false);
            }
        }

        // This is set on both sides, not only where the pot is changed, so vanilla's handling is
        // skipped either way.
        cir.setReturnValue(Boolean.TRUE);
    }
}
