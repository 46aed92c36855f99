package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.BlockBreakMarker;

import net.minecraft.block.BlockBush;
import net.minecraft.block.BlockTallGrass;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemShears;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/** Skips the regular harvest drop of tall grass when it was sheared, either marked as a shear break or broken with
 * shears in hand, so shearing yields no second drop. */
@Mixin(BlockTallGrass.class)
public abstract class MixinBlockTallGrassShearDupe extends BlockBush {

    @Override
    @Overwrite
    public void func_149636_a(World world, EntityPlayer player, int x, int y, int z, int meta) {
        // Either a shear mark at this spot or shears in hand suppresses the regular harvest; a
        // marked break counts even without shears.
        boolean sheared = BlockBreakMarker.SHEARED.consume(world, x, y, z)
            || (player.func_70694_bm() != null && player.func_70694_bm().func_77973_b() instanceof ItemShears);
        // Otherwise the BlockBush behaviour runs unchanged.
        if (!sheared) {
            super.func_149636_a(world, player, x, y, z, meta);
        }
    }
}
