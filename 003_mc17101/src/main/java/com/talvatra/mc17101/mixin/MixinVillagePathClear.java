package com.talvatra.mc17101.mixin;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraft.world.gen.structure.StructureVillagePieces;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Village paths that also clear what they leave stranded: after laying the path surface, a block
 * directly above it that can no longer stay there is replaced with air.
 */
@Mixin(StructureVillagePieces.Path.class)
public abstract class MixinVillagePathClear extends StructureVillagePieces.Road {

    /**
     * Lays the path surface on the top block of every column inside {@code box}, then removes the
     * block above it if that block cannot stay.
     */
    @Overwrite
    public boolean func_74875_a(World world, Random rand, StructureBoundingBox box) {
        Block surface = this.func_151558_b(Blocks.field_150351_n, 0);

        for (int x = this.field_74887_e.field_78897_a; x <= this.field_74887_e.field_78893_d; ++x) {
            for (int z = this.field_74887_e.field_78896_c; z <= this.field_74887_e.field_78892_f; ++z) {
                // Only x and z decide this test, because y is fixed at 64. A column outside box is
                // skipped entirely.
                if (!box.func_78890_b(x, 64, z))
                    continue;

                // The surface goes one below the value func_72825_h gives for the column.
                int y = world.func_72825_h(x, z) - 1;
                world.func_147465_d(x, y, z, surface, 0, 2);

                // The check runs after the surface is set, so func_149718_j sees the new block
                // below it.
                if (!world.func_147439_a(x, y + 1, z).func_149718_j(world, x, y + 1, z)) {
                    world.func_147465_d(x, y + 1, z, Blocks.field_150350_a, 0, 2);
                }
            }
        }
        return true;
    }
}
