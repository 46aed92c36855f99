/*
 * After ItemBlock.placeBlockAt returns, rewrites the metadata of a trapdoor placed against the top
 * or bottom face of a block, taking its hinge bits from player.field_70177_z rather than the
 * clicked side. btb$orientTrapDoorFromPlacer does the checks and the write, and btb$hingeForFacing
 * turns the quarter-turn index into the hinge value.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.BlockTrapDoor;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemBlock.class)
public abstract class MixinItemBlockTrapDoorFacing
{
    @Inject(method = "placeBlockAt", at = @At("RETURN"), remap = false)
    private void btb$orientTrapDoorFromPlacer(
            ItemStack stack, EntityPlayer player, World world, int x, int y, int z,
            int side, float hitX, float hitY, float hitZ, int metadata,
            CallbackInfoReturnable<Boolean> cir)
    {
        // Nothing changes if placement failed, if the click was on a side face (2 to 5), or if
        // there is no player to read from.
        if (!cir.getReturnValueZ() || (side != 0 && side != 1) || player == null)
            return;
        if (!(world.func_147439_a(x, y, z) instanceof BlockTrapDoor))
            return;

        // The value is scaled to quarters and offset by 0.5 before rounding, then masked with & 3,
        // which keeps the index in 0..3 for any input, e.g. 5 & 3 = 1 and -1 & 3 = 3.
        int facing = btb$hingeForFacing(MathHelper.func_76128_c(player.field_70177_z * 4.0F / 360.0F + 0.5D) & 3);
        // Bit 4 of the metadata already in the world is kept and the hinge bits fill the rest,
        // e.g. hinge 3 with old meta 4 gives 7.
        int meta = facing | (world.func_72805_g(x, y, z) & 4);
        // A bottom-face click (side 0) also sets bit 8, so the example above becomes 15.
        if (side == 0)
            meta |= 8;
        world.func_72921_c(x, y, z, meta, 2);
    }

    @Unique
    private static int btb$hingeForFacing(int facing)
    {
        switch (facing)
        {
            // Mapping is 0 to 0, 1 to 3, 2 to 1, and 3 to 2 through the default, since callers
            // pass only masked values.
            case 0: return 0;
            case 1: return 3;
            case 2: return 1;
            default: return 2;
        }
    }
}
