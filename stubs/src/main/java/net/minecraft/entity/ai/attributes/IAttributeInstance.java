// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.attributes.IAttributeInstance (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai.attributes;

import java.util.UUID;

public interface IAttributeInstance {
    double func_111125_b();

    void func_111128_a(double baseValue);

    double func_111126_e();

    AttributeModifier func_111127_a(UUID id);

    void func_111121_a(AttributeModifier modifier);

    void func_111124_b(AttributeModifier modifier);
}
