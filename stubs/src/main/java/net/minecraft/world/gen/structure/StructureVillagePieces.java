// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.structure.StructureVillagePieces (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.structure;

import java.util.Random;

import net.minecraft.world.World;

public class StructureVillagePieces {
    public abstract static class Village extends StructureComponent {
        protected int field_143015_k = -1;

        public Village() {
        }

        /**
         * The block comes back unchanged; Minecraft swaps some blocks by biome.
         */
        protected net.minecraft.block.Block func_151558_b(net.minecraft.block.Block block, int meta) {
            return block;
        }

        /**
         * Always -1; Minecraft averages the ground height.
         */
        protected int func_74889_b(World world, StructureBoundingBox box) {
            return -1;
        }
    }

    public abstract static class Road extends Village {
        public Road() {
        }
    }

    public static class Path extends Road {
        public Path() {
        }

        public boolean func_74875_a(World world, Random random, StructureBoundingBox box) {
            return true;
        }
    }

    public static class Well extends Village {
        public Well() {
        }

        public boolean func_74875_a(World world, Random random, StructureBoundingBox box) {
            return true;
        }
    }
}
