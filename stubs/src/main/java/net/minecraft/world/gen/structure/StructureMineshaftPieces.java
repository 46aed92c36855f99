// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.structure.StructureMineshaftPieces (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.structure;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public class StructureMineshaftPieces {
    public static class Room extends StructureComponent {
        private List<StructureBoundingBox> field_74949_a = new LinkedList<StructureBoundingBox>();

        public Room() {
        }

        protected void func_143012_a(NBTTagCompound tag) {
        }

        protected void func_143011_b(NBTTagCompound tag) {
        }

        /**
         * Builds nothing, unlike Minecraft, which carves the room; it still reports success.
         */
        public boolean func_74875_a(World world, Random random, StructureBoundingBox box) {
            return true;
        }
    }
}
