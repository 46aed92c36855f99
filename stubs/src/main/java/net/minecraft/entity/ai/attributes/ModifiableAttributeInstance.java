// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.attributes.ModifiableAttributeInstance (no registry serves it); an attribute's value.
package net.minecraft.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** One attribute of one entity: a base value and its modifiers by id. */
public class ModifiableAttributeInstance implements IAttributeInstance {
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    @Override
    public double func_111125_b() {
        return baseValue;
    }

    @Override
    public void func_111128_a(double baseValue) {
        this.baseValue = baseValue;
    }

    /** The base plus the additions, plus the shares of that sum, times each multiplier. */
    @Override
    public double func_111126_e() {
        double sum = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation == 0) sum += m.func_111164_d();
        double value = sum;
        for (AttributeModifier m : modifiers.values()) if (m.operation == 1) value += sum * m.func_111164_d();
        for (AttributeModifier m : modifiers.values()) if (m.operation == 2) value *= 1.0D + m.func_111164_d();
        return value;
    }

    @Override
    public AttributeModifier func_111127_a(UUID id) {
        return modifiers.get(id);
    }

    /** Adds the modifier; one with the same id is refused, as the game does. */
    @Override
    public void func_111121_a(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.func_111167_a())) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.put(modifier.func_111167_a(), modifier);
    }

    @Override
    public void func_111124_b(AttributeModifier modifier) {
        modifiers.remove(modifier.func_111167_a());
    }
}
