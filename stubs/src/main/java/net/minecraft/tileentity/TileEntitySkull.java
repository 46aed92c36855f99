// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntitySkull (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class TileEntitySkull extends TileEntity {
    private int field_145908_a;
    private int field_145910_i;
    private com.mojang.authlib.GameProfile field_152110_j;

    public int func_145904_a() {
        return field_145908_a;
    }

    public void func_152107_a(int type) {
        this.field_145908_a = type;
        this.field_152110_j = null;
    }

    public void func_152106_a(com.mojang.authlib.GameProfile profile) {
        this.field_145908_a = 3;
        this.field_152110_j = profile;
    }

    public com.mojang.authlib.GameProfile func_152108_a() {
        return field_152110_j;
    }

    public void func_145903_a(int rotation) {
        this.field_145910_i = rotation;
    }
}
