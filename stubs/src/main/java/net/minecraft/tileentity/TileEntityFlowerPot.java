// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityFlowerPot (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.item.Item;

public class TileEntityFlowerPot extends TileEntity {
    private Item field_145967_a;
    private int field_145968_i;

    public void func_145964_a(Item item, int meta) {
        this.field_145967_a = item;
        this.field_145968_i = meta;
    }

    public Item func_145965_a() {
        return field_145967_a;
    }

    public int func_145966_b() {
        return field_145968_i;
    }
}
