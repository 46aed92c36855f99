// Stand-in for Minecraft 1.7.10: net.minecraft.client.particle.EffectRenderer (no registry serves it); only what this mod uses.
package net.minecraft.client.particle;

public class EffectRenderer {
    public void func_78873_a(EntityFX particle) {}
    public String func_78869_b() { return "0"; }
}
