// Stand-in for Minecraft 1.7.10: net.minecraft.entity.SharedMonsterAttributes (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import net.minecraft.entity.ai.attributes.IAttribute;

public class SharedMonsterAttributes {
    public static final IAttribute field_111267_a = attribute("generic.maxHealth");
    public static final IAttribute field_111265_b = attribute("generic.followRange");
    public static final IAttribute field_111266_c = attribute("generic.knockbackResistance");
    public static final IAttribute field_111263_d = attribute("generic.movementSpeed");
    public static final IAttribute field_111264_e = attribute("generic.attackDamage");

    /**
     * Name only, with no default or bounds, unlike the game's ranged attributes.
     */
    private static IAttribute attribute(final String name) {
        return new IAttribute() {
            public String func_111108_a() {
                return name;
            }
        };
    }
}
