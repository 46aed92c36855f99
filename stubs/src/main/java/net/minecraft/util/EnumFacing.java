// Stand-in for Minecraft 1.7.10: net.minecraft.util.EnumFacing (no registry serves it); only what this mod uses.
package net.minecraft.util;

public enum EnumFacing {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), EAST(-1, 0, 0), WEST(1, 0, 0);

    private final int field_82586_h;
    private final int field_82587_i;
    private final int field_82584_j;

    EnumFacing(int x, int y, int z) {
        this.field_82586_h = x;
        this.field_82587_i = y;
        this.field_82584_j = z;
    }

    public int func_82601_c() {
        return field_82586_h;
    }

    public int func_96559_d() {
        return field_82587_i;
    }

    public int func_82599_e() {
        return field_82584_j;
    }

    public static EnumFacing func_82600_a(int side) {
        return values()[Math.abs(side % values().length)];
    }
}
