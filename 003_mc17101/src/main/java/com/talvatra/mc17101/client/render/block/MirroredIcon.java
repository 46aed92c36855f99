package com.talvatra.mc17101.client.render.block;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.util.IIcon;

/**
 * Wraps an {@link IIcon} and mirrors its U axis: the min and max U are
 * swapped and interpolated U is taken from the opposite edge.
 */
@SideOnly(Side.CLIENT)
public final class MirroredIcon implements IIcon {

    private final IIcon base;

    public MirroredIcon(IIcon base) {
        this.base = base;
    }

    @Override
    public int func_94211_a() {
        return base.func_94211_a();
    }

    @Override
    public int func_94216_b() {
        return base.func_94216_b();
    }

    @Override
    public float func_94209_e() {
        // Returns the other U edge of the base, per the swap described above.
        return base.func_94212_f();
    }

    @Override
    public float func_94212_f() {
        return base.func_94209_e();
    }

    @Override
    public float func_94214_a(double u) {
        // Mirrors within 0..16. For example, u 0 reads the base at 16, and u 4 reads it at 12.
        return base.func_94214_a(16.0 - u);
    }

    @Override
    public float func_94206_g() {
        return base.func_94206_g();
    }

    @Override
    public float func_94210_h() {
        return base.func_94210_h();
    }

    @Override
    public float func_94207_b(double v) {
        return base.func_94207_b(v);
    }

    @Override
    public String func_94215_i() {
        return base.func_94215_i();
    }
}
