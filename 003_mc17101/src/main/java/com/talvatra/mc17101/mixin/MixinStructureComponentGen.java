/*
 * Both overwritten methods turn structure-local coordinates into world coordinates through the
 * three shadowed methods, and do nothing if that point lies outside the bounding box. One walks
 * down from the point, placing the given block until the stop rule applies. The other walks up,
 * writing air until the stop rule applies or y reaches 255. Both write with flag 2.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLog;
import net.minecraft.block.material.Material;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraft.world.gen.structure.StructureComponent;
import net.minecraftforge.common.IPlantable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Changes how structure pieces fill foundations downwards and clear space
 * upwards.
 */
@Mixin(StructureComponent.class)
public abstract class MixinStructureComponentGen
{
  @Shadow
  protected abstract int func_74865_a(int x, int z);

  @Shadow
  protected abstract int func_74862_a(int y);

  @Shadow
  protected abstract int func_74873_b(int x, int z);

  /**
   * Fills downwards through air, liquids, replaceable blocks and plants,
   * stopping at the first other block or at y 1.
   */
  @Overwrite
  protected void func_151554_b(final World world, final Block block, final int metadata, final int structX, final int structY, final int structZ, final StructureBoundingBox sbb)
  {
    int x = this.func_74865_a(structX, structZ);
    int y = this.func_74862_a(structY);
    int z = this.func_74873_b(structX, structZ);

    // Only the starting point is checked against the box; the later steps of the column are not.
    if (!sbb.func_78890_b(x, y, z))
    {
      return;
    }

    while (true)
    {
      final Block otherBlock = world.func_147439_a(x, y, z);
      final Material material = otherBlock.func_149688_o();

      // For example, starting at y 64 above water that reaches down to sand at 60, blocks are
      // placed at 64 through 61 and the loop stops at 60. Because the y check comes first, y 1 is
      // never filled.
      if (y <= 1 || (!material.func_76222_j() && !material.func_76224_d() && !(otherBlock instanceof IPlantable) && !world.func_147437_c(x, y, z)))
      {
        break;
      }

      // Flag 2 sends the change to clients without notifying neighbouring blocks.
      world.func_147465_d(x, y, z, block, metadata, 2);
      --y;
    }
  }

  /**
   * Clears upwards until reaching air, leaves, a log or a block of the
   * material checked below.
   */
  @Overwrite
  protected void func_74871_b(final World world, final int structX, final int structY, final int structZ, final StructureBoundingBox sbb)
  {
    int x = this.func_74865_a(structX, structZ);
    int y = this.func_74862_a(structY);
    int z = this.func_74873_b(structX, structZ);

    if (!sbb.func_78890_b(x, y, z))
    {
      return;
    }

    // y 255 itself is never cleared.
    while (y < 255)
    {
      final Block block = world.func_147439_a(x, y, z);

      // For example, starting at y 70 with stone at 70 and 71 and air at 72, the blocks at 70 and
      // 71 become air and the loop stops at 72.
      if (block.isAir(world, x, y, z) || block.isLeaves(world, x, y, z) || block instanceof BlockLog || block.func_149688_o() == Material.field_151582_l)
      {
        break;
      }

      world.func_147465_d(x, y, z, Blocks.field_150350_a, 0, 2);
      ++y;
    }
  }
}
