// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.structure.MapGenStronghold (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.structure;

import net.minecraft.world.gen.MapGenBase;

public class MapGenStronghold extends MapGenBase {
    private boolean field_75056_f;
}
