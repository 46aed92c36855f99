// Stand-in for Minecraft 1.7.10: net.minecraft.block.material.MapColor (no registry serves it); only what this mod uses.
package net.minecraft.block.material;

public class MapColor {
    /**
     * Slots 4 to 7, 9, 12, 32 and 33 get no constant in this stub and stay null, while the real
     * class fills indices 0 to 35.
     */
    public static final MapColor[] field_76281_a = new MapColor[64];
    public static final MapColor field_151660_b = new MapColor(0, 0);
    public static final MapColor field_151661_c = new MapColor(1, 0);
    public static final MapColor field_151658_d = new MapColor(2, 0);
    public static final MapColor field_151659_e = new MapColor(3, 0);
    public static final MapColor field_151666_j = new MapColor(8, 0);
    public static final MapColor field_151664_l = new MapColor(10, 0);
    public static final MapColor field_151665_m = new MapColor(11, 0);
    public static final MapColor field_151663_o = new MapColor(13, 0);
    public static final MapColor field_151677_p = new MapColor(14, 0);
    public static final MapColor field_151676_q = new MapColor(15, 0);
    public static final MapColor field_151675_r = new MapColor(16, 0);
    public static final MapColor field_151674_s = new MapColor(17, 0);
    public static final MapColor field_151673_t = new MapColor(18, 0);
    public static final MapColor field_151672_u = new MapColor(19, 0);
    public static final MapColor field_151671_v = new MapColor(20, 0);
    public static final MapColor field_151670_w = new MapColor(21, 0);
    public static final MapColor field_151680_x = new MapColor(22, 0);
    public static final MapColor field_151679_y = new MapColor(23, 0);
    public static final MapColor field_151678_z = new MapColor(24, 0);
    public static final MapColor field_151649_A = new MapColor(25, 0);
    public static final MapColor field_151650_B = new MapColor(26, 0);
    public static final MapColor field_151651_C = new MapColor(27, 0);
    public static final MapColor field_151645_D = new MapColor(28, 0);
    public static final MapColor field_151646_E = new MapColor(29, 0);
    public static final MapColor field_151647_F = new MapColor(30, 0);
    public static final MapColor field_151648_G = new MapColor(31, 0);
    public static final MapColor field_151654_J = new MapColor(34, 0);
    public static final MapColor field_151655_K = new MapColor(35, 0);

    public final int field_76290_q;

    /**
     * The colour argument is dropped and every constant passes 0, whereas the real class keeps
     * each constant's RGB value.
     */
    private MapColor(int index, int colour) {
        this.field_76290_q = index;
        field_76281_a[index] = this;
    }

    /** The colour of a dyed block by its metadata (0 white .. 15 black). */
    public static MapColor func_151644_a(int meta) {
        switch (15 - (meta & 15)) {
            case 0: return field_151646_E;
            case 1: return field_151645_D;
            case 2: return field_151651_C;
            case 3: return field_151650_B;
            case 4: return field_151649_A;
            case 5: return field_151678_z;
            case 6: return field_151679_y;
            case 7: return field_151680_x;
            case 8: return field_151670_w;
            case 9: return field_151671_v;
            case 10: return field_151672_u;
            case 11: return field_151673_t;
            case 12: return field_151674_s;
            case 13: return field_151675_r;
            case 14: return field_151676_q;
            case 15: return field_151677_p;
            default: return field_151660_b;
        }
    }
}
