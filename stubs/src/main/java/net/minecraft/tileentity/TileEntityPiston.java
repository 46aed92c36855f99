// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntityPiston (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class TileEntityPiston extends TileEntity {
    private Block field_145869_a;
    private int field_145874_j;
    private int field_145876_i;
    private boolean field_145875_k;
    private boolean field_145872_l;
    private float field_145873_m;
    private float field_145870_n;

    public TileEntityPiston() {
    }

    public TileEntityPiston(Block block, int meta, int side, boolean extending, boolean renderHead) {
        this.field_145869_a = block;
        this.field_145874_j = meta;
        this.field_145876_i = side;
        this.field_145875_k = extending;
        this.field_145872_l = renderHead;
    }

    public Block func_145861_a() {
        return field_145869_a;
    }

    public int func_145832_p() {
        return field_145874_j;
    }

    public boolean func_145868_b() {
        return field_145875_k;
    }

    public int func_145864_c() {
        return field_145876_i;
    }

    /**
     * Unlike Minecraft, the tick fraction is not capped at 1, and both progress fields stay 0
     * because nothing in this stub advances them.
     */
    public float func_145860_a(float partialTicks) {
        return field_145870_n + (field_145873_m - field_145870_n) * partialTicks;
    }

    public void func_145866_f() {
    }
}
