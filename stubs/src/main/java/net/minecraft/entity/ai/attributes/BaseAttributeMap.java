// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.attributes.BaseAttributeMap (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai.attributes;

public class BaseAttributeMap {
    public IAttributeInstance func_111152_a(String name) {
        return null;
    }
}
