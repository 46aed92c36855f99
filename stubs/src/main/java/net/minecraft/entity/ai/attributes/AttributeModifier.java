// Stand-in for Minecraft 1.7.10: net.minecraft.entity.ai.attributes.AttributeModifier (no registry serves it); only what this mod uses.
package net.minecraft.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final double amount;
    /** 0 adds to the base, 1 adds a share of the base, 2 multiplies the total. */
    final int operation;

    public AttributeModifier(UUID id, String name, double amount, int operation) {
        this.id = id;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID func_111167_a() {
        return id;
    }

    public double func_111164_d() {
        return amount;
    }

    public AttributeModifier func_111168_a(boolean saved) {
        return this;
    }
}
