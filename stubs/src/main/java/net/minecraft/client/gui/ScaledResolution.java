// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.ScaledResolution (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final int field_78333_a;
    private final int field_78331_b;
    private final int field_78334_e;

    public ScaledResolution(Minecraft mc, int width, int height) {
        // Scale is always 1 here; Minecraft derives it from the GUI-scale setting.
        this.field_78334_e = 1;
        this.field_78333_a = width;
        this.field_78331_b = height;
    }

    public int func_78326_a() { return field_78333_a; }
    public int func_78328_b() { return field_78331_b; }
    public double func_78327_c() { return field_78333_a; }
    public double func_78324_d() { return field_78331_b; }
    public int func_78325_e() { return field_78334_e; }
}
