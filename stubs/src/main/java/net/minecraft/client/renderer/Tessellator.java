// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.Tessellator (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

public class Tessellator {
    public static Tessellator field_78398_a = new Tessellator();

    public void func_78382_b() {}
    /**
     * Draws nothing and returns 0 here; Minecraft sends the buffered vertices to OpenGL.
     */
    public int func_78381_a() { return 0; }
    public void func_78374_a(double x, double y, double z, double u, double v) {}
    public void func_78377_a(double x, double y, double z) {}
    public void func_78375_b(float x, float y, float z) {}
    public void func_78369_a(float r, float g, float b, float a) {}
    public void func_78386_a(float r, float g, float b) {}
    public void func_78378_d(int rgb) {}
    public void func_78380_c(int brightness) {}
}
