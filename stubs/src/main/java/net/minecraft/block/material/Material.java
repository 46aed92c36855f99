// Stand-in for Minecraft 1.7.10: net.minecraft.block.material.Material (no registry serves it); only what this mod uses.
package net.minecraft.block.material;

public class Material {
    public static final Material field_151579_a = new Material(MapColor.field_151660_b, false, false, true);
    public static final Material field_151577_b = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151578_c = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151575_d = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151576_e = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151573_f = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151574_g = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151586_h = new Material(MapColor.field_151660_b, false, true, true);
    public static final Material field_151587_i = new Material(MapColor.field_151660_b, false, true, true);
    public static final Material field_151584_j = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151585_k = new Material(MapColor.field_151660_b, false, false, false);
    public static final Material field_151582_l = new Material(MapColor.field_151660_b, false, false, true);
    public static final Material field_151583_m = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151580_n = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151581_o = new Material(MapColor.field_151660_b, false, false, true);
    public static final Material field_151595_p = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151594_q = new Material(MapColor.field_151660_b, false, false, false);
    public static final Material field_151593_r = new Material(MapColor.field_151660_b, false, false, false);
    public static final Material field_151592_s = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151591_t = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151590_u = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151589_v = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151588_w = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151598_x = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151597_y = new Material(MapColor.field_151660_b, false, false, true);
    public static final Material field_151596_z = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151570_A = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151571_B = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151572_C = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151566_D = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151567_E = new Material(MapColor.field_151660_b, false, false, false);
    public static final Material field_151568_F = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_151569_G = new Material(MapColor.field_151660_b, true, false, false);
    public static final Material field_76233_E = new Material(MapColor.field_151660_b, true, false, false);

    private final boolean solid;
    private final boolean liquid;
    private final boolean replaceable;

    /**
     * The map colour argument is ignored and every material here passes field_151660_b, while the
     * real class stores a colour per material; the three flags are fixed by this constructor
     * instead of being set by the real class's own setter calls and subclasses.
     */
    private Material(MapColor mapColor, boolean solid, boolean liquid, boolean replaceable) {
        this.solid = solid;
        this.liquid = liquid;
        this.replaceable = replaceable;
    }

    public boolean func_76220_a() {
        return solid;
    }

    /**
     * Returns the same flag as func_76220_a; in the real class the two are separate methods that
     * subclasses can override independently, so they need not agree.
     */
    public boolean func_76230_c() {
        return solid;
    }

    public boolean func_76224_d() {
        return liquid;
    }

    public boolean func_76222_j() {
        return replaceable;
    }
}
