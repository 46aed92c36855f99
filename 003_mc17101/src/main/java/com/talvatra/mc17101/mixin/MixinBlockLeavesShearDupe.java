package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.BlockBreakMarker;

import net.minecraft.block.BlockLeaves;
import net.minecraft.block.BlockLeavesBase;
import net.minecraft.block.material.Material;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemShears;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Overwrites {@code BlockLeaves.func_149636_a} so that leaves broken with
 * shears (marker set by {@link BlockBreakMarker#SHEARED} or shears held)
 * skip the vanilla harvest drops; otherwise the inherited harvest runs.
 */
@Mixin(BlockLeaves.class)
public abstract class MixinBlockLeavesShearDupe extends BlockLeavesBase {

    /**
     * Needed only so the class compiles against BlockLeavesBase's constructor.
     */
    MixinBlockLeavesShearDupe(Material material, boolean renderFlag) {
        super(material, renderFlag);
    }

    @Override
    @Overwrite
    public void func_149636_a(World world, EntityPlayer player, int x, int y, int z, int metadata) {
        // The marker is consumed first. Held shears count only when no marker was set, and an
        // empty hand is checked before its item is read.
        boolean sheared = BlockBreakMarker.SHEARED.consume(world, x, y, z)
                || (player.func_70694_bm() != null
                && player.func_70694_bm().func_77973_b() instanceof ItemShears);
        if (sheared) {
            return;
        }
        // Non-shear breaks call the superclass harvest, not the BlockLeaves body this overwrite
        // replaces.
        super.func_149636_a(world, player, x, y, z, metadata);
    }
}
