// Stand-in for Minecraft 1.7.10: net.minecraft.client.shader.Framebuffer (no registry serves it); only what this mod uses.
package net.minecraft.client.shader;

public class Framebuffer {
    public void func_147610_a(boolean viewport) {}
}
