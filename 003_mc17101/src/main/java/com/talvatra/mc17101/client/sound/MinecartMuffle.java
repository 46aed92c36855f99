/*
 * Reports whether a minecart rides a rail whose supporting block has the material compared below;
 * the furnace engine sound goes quiet when it does.
 */
package com.talvatra.mc17101.client.sound;

import net.minecraft.block.Block;
import net.minecraft.block.BlockRailBase;
import net.minecraft.block.material.Material;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

public final class MinecartMuffle {

    private MinecartMuffle() {}

    public static boolean onWoolRail(EntityMinecart cart) {
        if (cart == null || cart.field_70170_p == null) return false;
        World world = cart.field_70170_p;

        int x = MathHelper.func_76128_c(cart.field_70165_t);
        int y = MathHelper.func_76128_c(cart.field_70163_u);
        int z = MathHelper.func_76128_c(cart.field_70161_v);

        Block rail = world.func_147439_a(x, y, z);
        // The floored cart position may be the rail block itself or the block above it. So the
        // rail is sought at y, then y-1, and y follows the rail so that the block read below is
        // the one beneath it.
        if (!(rail instanceof BlockRailBase)) {
            rail = world.func_147439_a(x, y - 1, z);
            if (!(rail instanceof BlockRailBase)) return false;
            y--;
        }
        return world.func_147439_a(x, y - 1, z).func_149688_o() == Material.field_151580_n;
    }
}
