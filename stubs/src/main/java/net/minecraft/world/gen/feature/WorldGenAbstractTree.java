// Stand-in for Minecraft 1.7.10: net.minecraft.world.gen.feature.WorldGenAbstractTree (no registry serves it); only what this mod uses.
package net.minecraft.world.gen.feature;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.world.World;

public abstract class WorldGenAbstractTree extends WorldGenerator {
    public WorldGenAbstractTree(boolean notify) {
        super(notify);
    }
}
