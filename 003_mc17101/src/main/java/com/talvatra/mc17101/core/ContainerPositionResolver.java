package com.talvatra.mc17101.core;

import com.talvatra.mc17101.access.LargeChestHalves;
import com.talvatra.mc17101.entity.item.EntityChestBoat;

import java.util.Locale;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecartChest;
import net.minecraft.entity.item.EntityMinecartHopper;
import net.minecraft.inventory.IInventory;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/**
 * Where a container inventory sits in the world and what to call it in the admin log. Block
 * containers are found through their tile entity; a large chest counts as its upper half.
 */
public final class ContainerPositionResolver {

    private ContainerPositionResolver() {
    }

    /** {x, y, z} of a block container, or null for entity and virtual inventories. */
    public static int[] resolve(IInventory inventory) {
        if (inventory instanceof TileEntity) {
            TileEntity tile = (TileEntity) inventory;
            return new int[] { tile.field_145851_c, tile.field_145848_d, tile.field_145849_e };
        }
        if (inventory instanceof LargeChestHalves) {
            return resolve(((LargeChestHalves) inventory).btb$upperHalf());
        }
        return null;
    }

    /**
     * A short label with its article, such as "a chest" or "a large chest"; null when the kind is
     * unknown (callers then say "a container").
     */
    public static String describe(IInventory inventory) {
        if (inventory instanceof LargeChestHalves) return "a large chest";
        if (inventory instanceof EntityMinecartChest) return "a chest minecart";
        if (inventory instanceof EntityMinecartHopper) return "a hopper minecart";
        if (inventory instanceof EntityChestBoat) return "a chest boat";
        if (inventory instanceof TileEntity) {
            Block block = ((TileEntity) inventory).func_145838_q();
            String name = block == null ? null : block.func_149732_F();
            if (name != null && !name.isEmpty()) return "a " + name.toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /** The world the inventory belongs to, or null when it has none. */
    public static World worldOf(IInventory inventory) {
        if (inventory instanceof TileEntity) return ((TileEntity) inventory).func_145831_w();
        if (inventory instanceof Entity) return ((Entity) inventory).field_70170_p;
        if (inventory instanceof LargeChestHalves) return worldOf(((LargeChestHalves) inventory).btb$upperHalf());
        return null;
    }
}
