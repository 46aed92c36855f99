// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.attributes.BaseAttributeMap (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

/** An entity's attributes by name; an attribute is made, with base value 0, when first asked for. */
public class BaseAttributeMap {
    private final Map<String, IAttributeInstance> attributes = new HashMap<>();

    public IAttributeInstance func_111152_a(String name) {
        return attributes.computeIfAbsent(name, n -> new ModifiableAttributeInstance());
    }
}
