/*
 * Rewrites the anvil's level cost at the end of each player tick, through the accessor interface
 * the open container is cast to. Each tick exits early when no anvil is open or the left or output
 * slot is empty. Otherwise it handles a rename with no right item, then clears outputs with
 * conflicting enchantments, then either records the unrenamed combine cost or replaces it with
 * that recorded cost plus one. Failures are logged at most once a minute.
 */
package com.talvatra.mc17101.handler.bugfix;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.util.IContainerRepairAccess;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerRepair;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

/**
 * <p>Adjusts the anvil level cost every player tick:</p>
 * <ul>
 *   <li>Rename only (right slot empty): cost is set to {@link #RENAME_ONLY_COST}.</li>
 *   <li>Combine without rename: the vanilla cost is remembered per player.</li>
 *   <li>Combine with rename: cost is the remembered cost plus {@link #RENAME_COST_ADDITION},
 *       capped at {@link #REPAIR_LEVEL_CAP} for repairs.</li>
 *   <li>Outputs carrying incompatible enchantments are cleared.</li>
 * </ul>
 */
public final class AnvilCostFix {

    private static final int SLOT_LEFT = 0;
    private static final int SLOT_RIGHT = 1;
    private static final int SLOT_OUTPUT = 2;

    private static final int RENAME_ONLY_COST = 1;
    private static final int RENAME_COST_ADDITION = 1;
    private static final int REPAIR_LEVEL_CAP = 30;

    /**
     * Last cost seen for a combine without rename, per player; weak keys let an entry go once its
     * player object is otherwise unreferenced.
     */
    private final Map<EntityPlayer, Integer> baseEnchantCost = new WeakHashMap<>();

    /**
     * One timestamp shared by all players, so a single warning per interval covers every failing
     * tick.
     */
    private long lastErrorLogTime = 0;
    private static final long ERROR_LOG_INTERVAL_MS = 60000;

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        EntityPlayer player = event.player;
        Container c = player.field_71070_bA;
        if (!(c instanceof ContainerRepair)) {
            baseEnchantCost.remove(player);
            return;
        }

        ContainerRepair repair = (ContainerRepair) c;
        // The open anvil container must implement the accessor interface for this cast to succeed.
        IContainerRepairAccess access = (IContainerRepairAccess) repair;
        Slot slotLeft = repair.func_75139_a(SLOT_LEFT);
        Slot slotRight = repair.func_75139_a(SLOT_RIGHT);
        Slot slotOutput = repair.func_75139_a(SLOT_OUTPUT);

        if (!slotLeft.func_75216_d() || !slotOutput.func_75216_d()) {
            baseEnchantCost.remove(player);
            return;
        }

        try {
            String renameTo = access.btb$getRepairedItemName();
            ItemStack inputStack = slotLeft.func_75211_c();
            String originalName = inputStack.func_82833_r();
            // A rename needs a non-empty entered name that differs from the left item's current
            // name, so retyping the existing name does not count.
            boolean isRenaming = renameTo != null && !renameTo.isEmpty()
                    && originalName != null && !renameTo.equals(originalName);

            int vanillaCost = access.btb$getMaximumCost();

            if (!slotRight.func_75216_d()) {
                // The remembered cost belonged to the removed item, so it is forgotten.
                baseEnchantCost.remove(player);
                // With no right item, the cost is set to 1 only when a rename is entered and the
                // cost is not already 1.
                if (isRenaming && vanillaCost != RENAME_ONLY_COST) {
                    access.btb$setMaximumCost(RENAME_ONLY_COST);
                }
                return;
            }

            ItemStack outputStack = slotOutput.func_75211_c();
            // The cost is set to 0, and the record is dropped so that a later rename has no base
            // to add to.
            if (hasIncompatibleEnchants(outputStack)) {
                slotOutput.func_75215_d(null);
                access.btb$setMaximumCost(0);
                baseEnchantCost.remove(player);
                return;
            }

            if (!isRenaming) {
                // The rename branch below adds to this recorded cost.
                baseEnchantCost.put(player, vanillaCost);
                return;
            }

            Integer baseCost = baseEnchantCost.get(player);
            // If the name was entered before the right item was placed, no cost is recorded, and
            // the vanilla cost stays.
            if (baseCost == null) return;

            int targetCost = baseCost + RENAME_COST_ADDITION;
            // Example: a recorded cost of 30 gives 31, which a repair caps back to 30 and a
            // non-repair combine keeps.
            if (isRepairOperation(slotLeft.func_75211_c(), slotOutput.func_75211_c())) {
                targetCost = Math.min(targetCost, REPAIR_LEVEL_CAP);
            }
            if (vanillaCost != targetCost) {
                access.btb$setMaximumCost(targetCost);
            }
        } catch (Exception e) {
            long now = System.currentTimeMillis();
            if (now - lastErrorLogTime > ERROR_LOG_INTERVAL_MS) {
                OnePointSevenMod.LOG.warn("AnvilCostFix tick failed", e);
                lastErrorLogTime = now;
            }
        }
    }

    /**
     * A repair produces the same item with a lower damage value than the input.
     */
    private boolean isRepairOperation(ItemStack input, ItemStack output) {
        if (input == null || output == null) return false;
        if (output.func_77973_b() != input.func_77973_b()) return false;
        return output.func_77960_j() < input.func_77960_j();
    }

    /**
     * Returns true when an enchantment cannot apply to the stack (enchanted books are exempt) or
     * any pair of enchantments rejects each other; ids with no registered enchantment are skipped.
     */
    private boolean hasIncompatibleEnchants(ItemStack stack) {
        if (stack == null) return false;
        Map<Integer, Integer> enchants = EnchantmentHelper.func_82781_a(stack);
        if (enchants == null || enchants.isEmpty()) return false;
        boolean isEnchantedBook = stack.func_77973_b() == Items.field_151134_bR;
        Enchantment[] enchantArray = new Enchantment[enchants.size()];
        int index = 0;
        for (Integer id : enchants.keySet()) {
            enchantArray[index++] = Enchantment.field_77331_b[id];
        }
        for (int i = 0; i < enchantArray.length; i++) {
            Enchantment ench1 = enchantArray[i];
            if (ench1 == null) continue;
            if (!isEnchantedBook && !ench1.func_92089_a(stack)) return true;
            for (int j = i + 1; j < enchantArray.length; j++) {
                Enchantment ench2 = enchantArray[j];
                if (ench2 != null && !ench1.func_77326_a(ench2)) return true;
            }
        }
        return false;
    }
}
