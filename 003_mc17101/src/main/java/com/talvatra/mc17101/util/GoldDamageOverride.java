package com.talvatra.mc17101.util;

import com.google.common.collect.Multimap;

import java.util.Iterator;
import java.util.UUID;

import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.AttributeModifier;

/** Replaces the vanilla attack-damage modifier in an item's attribute modifiers with a given value. */
public final class GoldDamageOverride {
    private static final UUID VANILLA_DAMAGE_UUID =
            UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");

    /** Attack damage values for gold tools and swords. */
    public static final double GOLD_PICKAXE_DAMAGE = 3.0D;
    public static final double GOLD_AXE_DAMAGE = 4.0D;
    public static final double GOLD_SHOVEL_DAMAGE = 2.0D;
    public static final double GOLD_SWORD_DAMAGE = 5.0D;

    private GoldDamageOverride() {
    }

    /** Replaces the vanilla-UUID damage modifier so one value cannot stack onto another. */
    public static void apply(Multimap<String, AttributeModifier> multimap, double damage, String name) {
        // Modifiers are keyed by the attack-damage attribute's name.
        String key = SharedMonsterAttributes.field_111264_e.func_111108_a();
        Iterator<AttributeModifier> modifiers = multimap.get(key).iterator();
        // Removes every vanilla-UUID entry under the key, duplicates included; modifiers with
        // other UUIDs stay.
        while (modifiers.hasNext()) {
            if (VANILLA_DAMAGE_UUID.equals(modifiers.next().func_111167_a())) modifiers.remove();
        }
        // Operation 0 adds the amount, and the vanilla UUID keeps later overrides able to find and
        // replace it.
        multimap.put(key, new AttributeModifier(VANILLA_DAMAGE_UUID, name, damage, 0));
    }
}
