package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.PistonDoors;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(BlockDoor.class)
public abstract class MixinBlockDoor {

    @Shadow
    public abstract void func_150014_a(World worldIn, int x, int y, int z,
                                       boolean open);

    /**
     * @reason A door fits wherever both of its blocks are air or replaceable
     * and the upper half stays below the world height.
     */
    @Overwrite
    public boolean func_149742_c(World worldIn, int x, int y, int z) {
        // The upper half goes at y + 1 and must stay below the height. For example, with height
        // 256, y 255 is refused and y 254 is allowed.
        if (y >= worldIn.func_72800_K() - 1) {
            return false;
        }

        Block atY = worldIn.func_147439_a(x, y, z);
        Block atY1 = worldIn.func_147439_a(x, y + 1, z);
        // Identity with field_150350_a is tested first, so isReplaceable is only asked of other
        // blocks.
        return (atY == Blocks.field_150350_a || atY.isReplaceable(worldIn, x, y, z))
                && (atY1 == Blocks.field_150350_a
                || atY1.isReplaceable(worldIn, x, y + 1, z));
    }

    /**
     * @reason Neighbour updates are ignored while a half is still being moved
     * by a piston; otherwise a half without its partner is removed and the
     * door follows redstone power.
     */
    @Overwrite
    public void func_149695_a(World worldIn, int x, int y, int z, Block neighbor) {
        // Returning early keeps a half whose partner is still in transit from being removed by the
        // checks below.
        if (PistonDoors.halfStillMoving(worldIn, x, y, z, (Block) (Object) this)) {
            return;
        }
        int meta = worldIn.func_72805_g(x, y, z);

        // Bit 8 clear marks the lower half, whose partner is at y + 1. With the bit set, the
        // partner is at y - 1.
        if ((meta & 8) == 0) {
            boolean flag = false;

            if (worldIn.func_147439_a(x, y + 1, z) != (Block) (Object) this) {
                worldIn.func_147468_f(x, y, z);
                flag = true;
            }

            if (flag) {
                if (!worldIn.field_72995_K) {
                    ((Block) (Object) this).func_149697_b(worldIn, x, y, z, meta, 0);
                }
            } else {
                boolean powered = worldIn.func_72864_z(x, y, z)
                        || worldIn.func_72864_z(x, y + 1, z);

                // Only a change coming from another block may toggle the door.
                if ((powered || neighbor.func_149744_f())
                        && neighbor != (Block) (Object) this) {
                    func_150014_a(worldIn, x, y, z, powered);
                }
            }
        } else {
            if (worldIn.func_147439_a(x, y - 1, z) != (Block) (Object) this) {
                worldIn.func_147468_f(x, y, z);
            }

            if (neighbor != (Block) (Object) this) {
                // The upper half passes the update to the lower half, where the power check runs.
                // An update from the door itself is not passed on, which stops the halves
                // recursing.
                func_149695_a(worldIn, x, y - 1, z, neighbor);
            }
        }
    }

    /**
     * @reason {@code 0} lets pistons push the door like a normal block.
     */
    @Overwrite
    public int func_149656_h() {
        return 0;
    }
}
