// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.attributes.IAttribute (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai.attributes;

public interface IAttribute {
    String func_111108_a();
}
