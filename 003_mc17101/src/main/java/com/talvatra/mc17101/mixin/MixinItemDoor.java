/*
 * Replaces ItemDoor.func_77648_a outright so that a door can be placed against any face of the
 * clicked block. The face picks the lower door cell, the material field picks the door block, and
 * the shadowed static func_150924_a does the placement before one item is taken from the stack.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemDoor;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ItemDoor.class)
public abstract class MixinItemDoor
{
    @Shadow
    private Material field_77870_a;

    @Overwrite
    public boolean func_77648_a(
            ItemStack stack, EntityPlayer player, World world,
            int x, int y, int z, int side,
            float hitX, float hitY, float hitZ)
    {
        int px = x;
        int py = y;
        int pz = z;
        // Each side value moves to the neighbor on that face. For side 0 the lower cell goes two
        // below, so the door's upper cell sits right under the clicked block, e.g. y=64 gives
        // cells 62 and 63. Any value outside 0..5 places nothing.
        switch (side)
        {
            case 0: py -= 2; break;
            case 1: py++; break;
            case 2: pz--; break;
            case 3: pz++; break;
            case 4: px--; break;
            case 5: px++; break;
            default: return false;
        }

        // Material field_151575_d selects Blocks.field_150466_ao; any other material selects
        // Blocks.field_150454_av.
        Block doorBlock = this.field_77870_a == Material.field_151575_d
                ? Blocks.field_150466_ao : Blocks.field_150454_av;
        // Both door cells must pass func_82247_a for this player, and the door block must accept
        // the lower cell; otherwise nothing is placed and the stack is untouched.
        if (!player.func_82247_a(px, py, pz, side, stack)
                || !player.func_82247_a(px, py + 1, pz, side, stack)
                || !doorBlock.func_149742_c(world, px, py, pz))
            return false;

        // The value is shifted by 180, scaled to quarters and offset by 0.5 before rounding, and &
        // 3 keeps the result in 0..3.
        int facing = MathHelper.func_76128_c(
                (double) ((player.field_70177_z + 180.0F) * 4.0F / 360.0F - 0.5D)) & 3;
        func_150924_a(world, px, py, pz, facing, doorBlock);
        // Exactly one item is consumed per successful placement.
        stack.field_77994_a--;
        return true;
    }

    /**
     * Shadow stub: Mixin binds calls to ItemDoor's own static method, so this empty body is never
     * run.
     */
    @Shadow
    public static void func_150924_a(
            World world, int x, int y, int z, int facing, Block door)
    {
    }
}
