package com.talvatra.mc17101.util;

import java.util.Map;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Enchantment-list validation for anvil outputs against their inputs. */
public final class AnvilEnchantValidator {
    private AnvilEnchantValidator() {
    }

    /** Returns true when the item carries at least one enchantment ID this environment cannot resolve. */
    public static boolean hasInvalidEnchantIds(ItemStack stack) {
        if (stack == null) return false;
        Map<Integer, Integer> enchantments = EnchantmentHelper.func_82781_a(stack);
        if (enchantments == null || enchantments.isEmpty()) return false;
        for (Integer id : enchantments.keySet()) {
            // A null key, an ID outside the registry array, or an empty slot all count as
            // unresolvable.
            if (id == null || id.intValue() < 0 || id.intValue() >= Enchantment.field_77331_b.length
                    || Enchantment.field_77331_b[id.intValue()] == null) return true;
        }
        return false;
    }

    /**
     * True when the output carries an unknown enchantment, or an enchantment that is new or raised
     * relative to the input and either does not apply to the output or conflicts with another one on it.
     */
    public static boolean introducesIncompatibleEnchants(ItemStack input, ItemStack output) {
        return introducesIncompatibleEnchants(input, output, false);
    }

    /**
     * Variant that can skip the applicability check for new or raised enchantments; unknown IDs and
     * conflicts are still reported.
     */
    public static boolean introducesIncompatibleEnchants(ItemStack input, ItemStack output,
            boolean allowInapplicableEnchant) {
        if (output == null) return false;

        Map<Integer, Integer> inputEnchantments = input == null ? null : EnchantmentHelper.func_82781_a(input);
        Map<Integer, Integer> outputEnchantments = EnchantmentHelper.func_82781_a(output);
        // An output with no enchantments can introduce nothing, whatever the input holds.
        if (outputEnchantments == null || outputEnchantments.isEmpty()) return false;
        boolean sameItem = input != null && input.func_77973_b() == output.func_77973_b();
        boolean enchantedBook = output.func_77973_b() == Items.field_151134_bR;

        for (Map.Entry<Integer, Integer> entry : outputEnchantments.entrySet()) {
            Integer id = entry.getKey();
            Integer level = entry.getValue();
            // Unknown IDs fail first, so the array lookups below never index out of bounds or hit
            // an empty slot.
            if (!isRegisteredEnchantId(id)) return true;

            int oldLevel = inputEnchantments != null && inputEnchantments.containsKey(id)
                    ? inputEnchantments.get(id).intValue() : 0;
            // Only same-item outputs may keep or lower a level unchecked; another item, or no
            // input, checks every enchantment.
            if (sameItem && level != null && level.intValue() <= oldLevel) continue;

            Enchantment changed = Enchantment.field_77331_b[id.intValue()];
            try {
                // Enchanted books skip the applicability check but still face the conflict check
                // below.
                if (!enchantedBook && !allowInapplicableEnchant && !changed.func_92089_a(output)) return true;
                for (Integer otherId : outputEnchantments.keySet()) {
                    if (id.equals(otherId)) continue;
                    if (!isRegisteredEnchantId(otherId)) return true;
                    Enchantment other = Enchantment.field_77331_b[otherId.intValue()];
                    // Compatibility is tested in both directions, since either enchantment may
                    // refuse the other.
                    if (!changed.func_77326_a(other) || !other.func_77326_a(changed)) return true;
                }
            } catch (Throwable tamperedEnchantment) {
                // An exception from an enchantment's own checks counts as incompatible rather than
                // passing.
                return true;
            }
        }
        return false;
    }

    private static boolean isRegisteredEnchantId(Integer id) {
        return id != null && id.intValue() >= 0 && id.intValue() < Enchantment.field_77331_b.length
                && Enchantment.field_77331_b[id.intValue()] != null;
    }
}
