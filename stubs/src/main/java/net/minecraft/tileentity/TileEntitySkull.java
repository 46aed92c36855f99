// Stand-in for Minecraft 1.7.10: net.minecraft.tileentity.TileEntitySkull (no registry serves it); only what this mod uses.
package net.minecraft.tileentity;

public class TileEntitySkull extends TileEntity {
    private int field_145908_a;

    public int func_145904_a() {
        return field_145908_a;
    }

    public void func_152107_a(int type) {
        this.field_145908_a = type;
    }

    public void func_152106_a(com.mojang.authlib.GameProfile profile) {
        this.field_145908_a = 3;
    }

    public void func_145903_a(int rotation) {
    }
}
