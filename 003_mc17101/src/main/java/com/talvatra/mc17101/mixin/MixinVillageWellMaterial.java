/*
 * Builds the well inside this piece's bounding box once its ground level is known, positioning the
 * box on first build and reusing that height afterwards. One biome check picks the material for
 * both the shaft walls and cap and the ring around it. Every placement goes through calls that
 * take the box, so only the part of the well inside it is written.
 */
package com.talvatra.mc17101.mixin;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.gen.structure.StructureBoundingBox;
import net.minecraft.world.gen.structure.StructureVillagePieces;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Village wells built from biome-dependent material: sandstone in deserts, cobblestone shaft and
 * cap with a gravel surround elsewhere.
 */
@Mixin(StructureVillagePieces.Well.class)
public abstract class MixinVillageWellMaterial extends StructureVillagePieces.Village {

    /**
     * Builds the water-filled shaft, the fence posts, the cap and the surround, picking the
     * material from the biome at the well's origin.
     */
    @Overwrite
    public boolean func_74875_a(World world, Random rand, StructureBoundingBox box) {
        // A negative level means ground height is still unknown, so it is measured once; if it
        // stays negative, no level was found and the piece returns true without placing anything.
        if (this.field_143015_k < 0) {
            this.field_143015_k = this.func_74889_b(world, box);

            if (this.field_143015_k < 0) {
                return true;
            }

            // Moves the box vertically so its top sits 3 above the measured level; for example,
            // level 70 with a top of 60 shifts it by 13, to a top of 73.
            this.field_74887_e.func_78886_a(0, this.field_143015_k - this.field_74887_e.field_78894_e + 3, 0);
        }

        // The biome is read at local (0, 0) converted to world x and z, so one lookup decides the
        // material for the whole well.
        BiomeGenBase biome =
                world.func_72807_a(this.func_74865_a(0, 0), this.func_74873_b(0, 0));
        // Sandstone in desert biomes, cobblestone anywhere else.
        boolean desertBrick = biome == BiomeGenBase.field_76769_d || biome == BiomeGenBase.field_76786_s;
        Block steppingBrick = desertBrick ? Blocks.field_150322_A : Blocks.field_150347_e;
        // The shaft spans local x and z 1 to 4 and y 0 to 12, with walls of the chosen brick and
        // water inside.
        this.func_151549_a(world, box, 1, 0, 1, 4, 12, 4, steppingBrick, Blocks.field_150355_j, false);

        // Clearing the four centre blocks at y 12 leaves the water open at the top of the shaft.
        this.func_151550_a(world, Blocks.field_150350_a, 0, 2, 12, 2, box);
        this.func_151550_a(world, Blocks.field_150350_a, 0, 3, 12, 2, box);
        this.func_151550_a(world, Blocks.field_150350_a, 0, 2, 12, 3, box);
        this.func_151550_a(world, Blocks.field_150350_a, 0, 3, 12, 3, box);
        // The corner fence posts at y 13 and 14 hold up the cap laid at y 15.
        this.func_151550_a(world, Blocks.field_150422_aJ, 0, 1, 13, 1, box);
        this.func_151550_a(world, Blocks.field_150422_aJ, 0, 1, 14, 1, box);
        this.func_151550_a(world, Blocks.field_150422_aJ, 0, 4, 13, 1, box);
        this.func_151550_a(world, Blocks.field_150422_aJ, 0, 4, 14, 1, box);
        this.func_151550_a(world, Blocks.field_150422_aJ, 0, 1, 13, 4, box);
        this.func_151550_a(world, Blocks.field_150422_aJ, 0, 1, 14, 4, box);
        this.func_151550_a(world, Blocks.field_150422_aJ, 0, 4, 13, 4, box);
        this.func_151550_a(world, Blocks.field_150422_aJ, 0, 4, 14, 4, box);
        this.func_151549_a(world, box, 1, 15, 1, 4, 15, 4, steppingBrick, steppingBrick, false);
        // The surround ring: sandstone in deserts, gravel anywhere else.
        steppingBrick = desertBrick ? Blocks.field_150322_A : Blocks.field_150351_n;
        // Only the edge of the 6 by 6 square is set, at y 11, one block below the shaft top.
        for (int z = 0; z <= 5; ++z) {
            for (int x = 0; x <= 5; ++x) {
                if (x == 0 || x == 5 || z == 0 || z == 5) {
                    this.func_151550_a(world, steppingBrick, 0, x, 11, z, box);
                    this.func_74871_b(world, x, 12, z, box);
                }
            }
        }

        return true;
    }
}
