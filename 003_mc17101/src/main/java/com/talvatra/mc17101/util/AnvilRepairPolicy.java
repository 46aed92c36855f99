package com.talvatra.mc17101.util;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/** Server-side Vanilla/Hodgepodge anvil repair policy. */
public final class AnvilRepairPolicy {
    public static final int REPAIR_LEVEL_CAP = 20;
    public static final int BASE_REPAIR_LEVEL_COST = 1;
    public static final int DURABILITY_COST_QUARTERS = 4;
    public static final int ENCHANTMENT_LEVELS_PER_COST = 2;
    public static final double REPAIR_COUNT_SCALE_FACTOR = 0.5D;
    public static final int NEAR_FULL_DAMAGE_DIVISOR = 40;
    public static final int DEFAULT_TOO_EXPENSIVE_COST = 40;

    /** Internal counter for real repair operations. */
    private static final String REPAIR_COUNT_TAG = "BTBRepairCount";

    private static volatile boolean hodgeThresholdResolved;
    private static volatile boolean hodgeThresholdActive;
    private static volatile Field hodgeThresholdField;

    private AnvilRepairPolicy() {
    }

    /**
     * Same item, both damageable with a positive maximum, and the output strictly less damaged
     * than the input.
     */
    public static boolean isDurabilityRepair(ItemStack input, ItemStack output) {
        return input != null && output != null
                && output.func_77973_b() == input.func_77973_b()
                && input.func_77984_f() && output.func_77984_f()
                && input.func_77958_k() > 0 && output.func_77958_k() > 0
                && output.func_77960_j() < input.func_77960_j();
    }

    public static int capRepairLevelCost(int cost) {
        return Math.max(0, Math.min(cost, getEffectiveRepairLevelCap()));
    }

    /**
     * Highest anvil level allowed for a repair: at most 20, and kept below a smaller
     * Hodgepodge too-expensive threshold.
     */
    public static int getEffectiveRepairLevelCap() {
        int exclusiveThreshold = getNonRepairTooExpensiveCost();
        // A threshold of 1 or lower still leaves a cap of 1 rather than 0 or less.
        if (exclusiveThreshold <= BASE_REPAIR_LEVEL_COST) return BASE_REPAIR_LEVEL_COST;
        // The threshold is exclusive: Hodgepodge set to 15 gives a cap of 14; the default 40 gives
        // 20.
        return Math.min(REPAIR_LEVEL_CAP, exclusiveThreshold - 1);
    }

    public static int getRepairCount(ItemStack stack) {
        if (stack == null || !stack.func_77942_o()) return 0;
        // A stack without a tag reads 0, and a negative stored count also reads 0.
        return Math.max(0, stack.func_77978_p().func_74762_e(REPAIR_COUNT_TAG));
    }

    /**
     * Read the repair count flowing into one anvil operation: the larger of the
     * two counters when both stacks are the same item, otherwise the left one.
     */
    public static int getRepairCountForOperation(ItemStack left, ItemStack right) {
        int count = getRepairCount(left);
        if (right != null && left != null && right.func_77973_b() == left.func_77973_b()) {
            count = Math.max(count, getRepairCount(right));
        }
        return count;
    }

    /** Carry the repair count over to an output of the same item. */
    public static void preserveRepairCount(ItemStack left, ItemStack right, ItemStack output) {
        // Only an output of the same item as the left input inherits the count.
        if (left == null || output == null || output.func_77973_b() != left.func_77973_b()) return;
        setRepairCount(output, getRepairCountForOperation(left, right));
    }

    /**
     * Durability-only repair cost: one level per restored quarter of the maximum
     * durability (rounded up, at least one), one level for the anvil operation,
     * the prior repair count, half a level per enchantment level on the repaired
     * result (rounded up), plus one level when the item is renamed.
     */
    public static int calculateRepairLevelCost(ItemStack left, ItemStack right, ItemStack output,
            boolean renamed) {
        if (!isDurabilityRepair(left, output)) return 0;

        // Never 0, so the ceiling division below cannot divide by zero.
        int maxDamage = Math.max(1, left.func_77958_k());
        long restoredDamage = (long) left.func_77960_j() - output.func_77960_j();
        long durabilityNumerator = restoredDamage * DURABILITY_COST_QUARTERS;
        // Ceiling of restored quarters: maximum 100, restoring 30 gives (120 + 99) / 100 = 2; at
        // least 1.
        long durabilityCost = Math.max(BASE_REPAIR_LEVEL_COST,
                (durabilityNumerator + maxDamage - BASE_REPAIR_LEVEL_COST)
                        / maxDamage);

        // The count goes in as is: each earlier repair adds one level.
        long previousRepairCost = getRepairCountForOperation(left, right);

        long enchantmentLevels = 0L;
        Map<Integer, Integer> enchantments = EnchantmentHelper.func_82781_a(output);
        for (Integer level : enchantments.values()) {
            if (level != null && level.intValue() > 0) enchantmentLevels += level.intValue();
        }

        // Ceiling of half: 5 enchantment levels cost (5 + 1) / 2 = 3.
        long enchantmentCost = (enchantmentLevels + ENCHANTMENT_LEVELS_PER_COST - BASE_REPAIR_LEVEL_COST)
                / ENCHANTMENT_LEVELS_PER_COST;

        // Example: 1 + 2 durability + 3 prior repairs + 3 enchantment = 9, before the rename level
        // and the cap.
        long cost = BASE_REPAIR_LEVEL_COST + durabilityCost  + previousRepairCost
                + enchantmentCost;
        if (renamed) cost += BASE_REPAIR_LEVEL_COST;
        // Summed in long and clamped to int range before capping, so large counts cannot wrap
        // negative.
        return capRepairLevelCost((int) Math.min(Integer.MAX_VALUE, cost));
    }

    /**
     * Treat remaining damage within the final fortieth of item durability as fully repaired.
     */
    public static int finishNearFullRepair(int damage, int maxDamage) {
        if (damage <= 0 || maxDamage <= 0)
            return Math.max(0, damage);
        // Integer division: maximum 250 snaps damage 6 or less to 0; below 40 the threshold is 0
        // and nothing snaps.
        int nearFullThreshold = maxDamage / NEAR_FULL_DAMAGE_DIVISOR;
        return damage <= nearFullThreshold ? 0 : damage;
    }

    public static void advanceRepairHistory(ItemStack left, ItemStack right, ItemStack output) {
        // Non-repair operations leave both the prior-work cost and the repair count alone.
        if (!isDurabilityRepair(left, output)) return;
        int leftCost = Math.max(0, left.func_82838_A());
        int rightCost = right == null ? 0 : Math.max(0, right.func_82838_A());
        // Prior work becomes the larger input cost plus two, clamped to int range.
        long next = (long) Math.max(leftCost, rightCost) + 2L;
        output.func_82841_c((int) Math.min(Integer.MAX_VALUE, next));
        long nextRepairCount = (long) getRepairCountForOperation(left, right) + 1L;
        setRepairCount(output, (int) Math.min(Integer.MAX_VALUE, nextRepairCount));
    }

    /**
     * Set the output's prior-work cost from its inputs: the left cost alone, or
     * the larger input cost plus two when there is a right input. Any older
     * value on the output is overwritten.
     */
    public static void normalizeVanillaPriorWork(ItemStack left, ItemStack right, ItemStack output) {
        if (left == null || output == null || output.func_77973_b() != left.func_77973_b()) return;
        int leftCost = Math.max(0, left.func_82838_A());
        // Without a right input the left prior-work cost is copied unchanged.
        if (right == null) { output.func_82841_c(leftCost); return; }
        int rightCost = Math.max(0, right.func_82838_A());
        long next = (long) Math.max(leftCost, rightCost) + 2L;
        output.func_82841_c((int) Math.min(Integer.MAX_VALUE, next));
    }

    /** Level at or above which a non-repair anvil operation counts as too expensive. */
    public static int getNonRepairTooExpensiveCost() {
        resolveHodgeThreshold();
        // The field is re-read on every call, so later config changes apply; a non-positive value
        // falls back to 40.
        if (hodgeThresholdActive && hodgeThresholdField != null) {
            try {
                int configured = hodgeThresholdField.getInt(null);
                return configured > 0 ? configured : DEFAULT_TOO_EXPENSIVE_COST;
            } catch (Throwable ignored) { return DEFAULT_TOO_EXPENSIVE_COST; }
        }
        return DEFAULT_TOO_EXPENSIVE_COST;
    }

    private static void setRepairCount(ItemStack stack, int count) {
        if (stack == null) return;
        NBTTagCompound tag = stack.func_77978_p();
        // Zero or less removes the key instead of storing 0, and never creates a tag on a tagless
        // stack.
        if (count <= 0) {
            if (tag != null) tag.func_82580_o(REPAIR_COUNT_TAG);
            return;
        }
        if (tag == null) { tag = new NBTTagCompound(); stack.func_77982_d(tag); }
        tag.func_74768_a(REPAIR_COUNT_TAG, count);
    }

    private static void resolveHodgeThreshold() {
        // Double-checked on a volatile flag so the reflective lookup runs at most once.
        if (hodgeThresholdResolved) return;
        synchronized (AnvilRepairPolicy.class) {
            if (hodgeThresholdResolved) return;
            try {
                Class<?> config = Class.forName("com.mitchej123.hodgepodge.config.TweaksConfig", false,
                        AnvilRepairPolicy.class.getClassLoader());
                Field field = config.getField("anvilMaxLevel");
                int configured = field.getInt(null);
                // A value equal to the default stays inactive, so the plain default path serves
                // it.
                if (configured > 0 && configured != DEFAULT_TOO_EXPENSIVE_COST) {
                    hodgeThresholdField = field;
                    hodgeThresholdActive = true;
                }
            } catch (Throwable expectedWithoutOrWithIncompatibleHodgepodge) {
                // Hodgepodge absent or incompatible: the default threshold applies
            } finally { hodgeThresholdResolved = true; }
        }
    }
}
