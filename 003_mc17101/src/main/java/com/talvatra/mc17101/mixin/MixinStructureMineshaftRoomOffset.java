/*
 * Lets a mineshaft room be shifted through IBoundingBoxOffset by moving every box in its shadowed
 * list by the given x, y and z.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.IBoundingBoxOffset;

import java.util.List;

import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraft.world.gen.structure.StructureComponent;
import net.minecraft.world.gen.structure.StructureMineshaftPieces;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(StructureMineshaftPieces.Room.class)
public abstract class MixinStructureMineshaftRoomOffset extends StructureComponent implements IBoundingBoxOffset
{
  @Shadow
  private List<StructureBoundingBox> field_74949_a;

  @Override
  public void btb$offset(final int x, final int y, final int z)
  {
    // Only the listed boxes move; the bounding box the room inherits from StructureComponent is
    // not touched here.
    for (final StructureBoundingBox bb : this.field_74949_a)
    {
      bb.func_78886_a(x, y, z);
    }
  }
}
