package com.talvatra.mc17101.handler.admin;

import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.block.Block;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Logs player actions involving tracked items: diamond items (logged as
 * "DIAMOND") and enchanted books and beacons (logged as "VALUABLE").
 *
 * Coverage:
 *  - Mining diamond ore   (BreakEvent; Fortune/Silk Touch noted)
 *  - Breaking a diamond block (BreakEvent)
 *  - Placing diamond ore/blocks (PlaceEvent)
 *  - Crafting            (logCrafted)
 *  - Dropping            (ItemTossEvent)
 *  - Picking up          (logActualPickup)
 *  - Stashing in/out of a container
 *                        (logContainerDeposit, logContainerWithdraw,
 *                         logContainerNet)
 *  - Item frames         (logItemFramePlaced)
 */
public final class DiamondLogger {

    /**
     * The event handlers and the static hooks all log through this one instance.
     */
    public static final DiamondLogger INSTANCE = new DiamondLogger();

    private DiamondLogger() {}

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        EntityPlayer player = event.getPlayer();
        if (player == null) return;
        if (event.world.field_72995_K) return;

        if (event.block == Blocks.field_150482_ag) {
            // The suffix describes whatever the player holds when the break event fires, which may
            // be nothing.
            log(player, "mined diamond ore" + toolSuffix(player), event.x, event.y, event.z);
        } else if (event.block == Blocks.field_150484_ah) {
            log(player, "broke a diamond block", event.x, event.y, event.z);
        }
    }

    @SubscribeEvent
    public void onBlockPlace(BlockEvent.PlaceEvent event) {
        if (event.player == null) return;
        if (event.world.field_72995_K) return;

        // placedBlock is preferred. event.block is used only when placedBlock is null.
        Block block = event.placedBlock != null ? event.placedBlock : event.block;
        if (block == Blocks.field_150482_ag) {
            log(event.player, "placed diamond ore",
                    event.x, event.y, event.z);
        } else if (block == Blocks.field_150484_ah) {
            log(event.player, "placed a diamond block",
                    event.x, event.y, event.z);
        }
    }

    @SubscribeEvent
    public void onItemToss(ItemTossEvent event) {
        if (event.player == null) return;
        if (event.player.field_70170_p.field_72995_K) return; // fires client-side too -> duplicate lines
        EntityItem ei = event.entityItem;
        if (ei == null) return;
        ItemStack stack = ei.func_92059_d();
        if (stack == null || !isTrackedItem(stack.func_77973_b())) return;

        // Logged at the dropped item entity's position, not the player's, with the full stack
        // size.
        log(categoryFor(stack), event.player, "dropped " + describe(stack),
                (int) Math.floor(ei.field_70165_t), (int) Math.floor(ei.field_70163_u), (int) Math.floor(ei.field_70161_v));
    }

    // ---- manual notifications called from the crafting / container hooks ----

    /**
     * Log a tracked-item craft. Safe to call with any stack; filters by
     * item identity against the tracked items.
     */
    public static void logCrafted(EntityPlayer player, ItemStack stack, int amount, String verb) {
        // Zero or negative amounts are ignored, so callers can pass a computed difference without
        // checking it first.
        if (player == null || stack == null || amount <= 0) return;
        if (!isTrackedItem(stack.func_77973_b())) return;
        // A null verb falls back to "crafted".
        INSTANCE.log(categoryFor(stack), player, (verb == null ? "crafted" : verb) + " " + amount + "x " + itemName(stack),
                (int) Math.floor(player.field_70165_t), (int) Math.floor(player.field_70163_u), (int) Math.floor(player.field_70161_v));
    }

    /**
     * Log a pickup of a tracked item at the item entity's position. The
     * count is how much the stack shrank, or the original count when it
     * did not shrink.
     */
    public static void logActualPickup(EntityPlayer player, EntityItem ei,
                                        ItemStack itemstack, int originalCount) {
        if (player == null) return;
        if (player.field_70170_p.field_72995_K) return; // fires client-side too -> duplicate lines
        if (itemstack == null || !isTrackedItem(itemstack.func_77973_b())) return;
        // How much the stack shrank: 5 before and 2 left gives 3. If it did not shrink (0 or
        // less), the whole original count is logged instead.
        int picked = originalCount - itemstack.field_77994_a;
        if (picked <= 0) picked = originalCount;
        INSTANCE.log(categoryFor(itemstack), player, "picked up " + picked + "x " + itemName(itemstack),
                (int) Math.floor(ei.field_70165_t), (int) Math.floor(ei.field_70163_u), (int) Math.floor(ei.field_70161_v));
    }

    /**
     * Log a deposit of {@code count} items into a container.
     * containerType is a short human-readable label ("chest", ...);
     * null falls back to the generic "a container".
     */
    public static void logContainerDeposit(EntityPlayer player, ItemStack stack,
                                            int count, int[] containerPos, String containerType) {
        if (player == null || stack == null || count <= 0) return;
        if (!isTrackedItem(stack.func_77973_b())) return;
        INSTANCE.logContainerAction(categoryFor(stack), player,
                "stashed " + count + "x " + itemName(stack)
                        + " in " + label(containerType), containerPos);
    }

    /** Fallback wording when the container type is unknown. */
    private static String label(String containerType) {
        return containerType == null ? "a container" : containerType;
    }

    /**
     * Log the net +/- change of a tracked item in a container.
     * containerType is a short human-readable label ("chest", ...);
     * null falls back to the generic "a container".
     */
    public static void logContainerNet(EntityPlayer player, ItemStack stack,
                                        int net1, int[] containerPos, String containerType) {
        // Unlike deposit and withdraw, a zero net is still logged, as "left ... unchanged".
        if (player == null || stack == null) return;
        if (!isTrackedItem(stack.func_77973_b())) return;
        String name = itemName(stack);
        String where = label(containerType);
        String action;
        if (net1 < 0) {
            // Negated so the line always shows a positive count: -4 logs as "net removed 4x".
            action = "net removed " + (-net1) + "x " + name + " from " + where;
        } else if (net1 > 0) {
            action = "net added " + net1 + "x " + name + " to " + where;
        } else {
            action = "left " + name + " unchanged in " + where;
        }
        INSTANCE.logContainerAction(categoryFor(stack), player, action, containerPos);
    }

    /**
     * Log a withdrawal of {@code count} items from a container.
     * Mirrors logContainerDeposit.
     */
    public static void logContainerWithdraw(EntityPlayer player, ItemStack stack,
                                             int count, int[] containerPos, String containerType) {
        if (player == null || stack == null || count <= 0) return;
        if (!isTrackedItem(stack.func_77973_b())) return;
        INSTANCE.logContainerAction(categoryFor(stack), player,
                "took " + count + "x " + itemName(stack) + " from " + label(containerType),
                containerPos);
    }

    /**
     * Log a tracked item being put into an item frame at {@code x,y,z}.
     */
    public static void logItemFramePlaced(EntityPlayer player, ItemStack stack, int x, int y, int z) {
        if (player == null || stack == null) return;
        if (!isTrackedItem(stack.func_77973_b())) return;
        // Always logs a count of one, whatever the stack size.
        INSTANCE.log(categoryFor(stack), player, "put 1x " + itemName(stack) + " in an item frame",
                x, y, z);
    }

    // ---- helpers -----------------------------------------------------------

    private void logContainerAction(String category, EntityPlayer player, String action, int[] containerPos) {
        // A non-null position must hold x, y, z in entries 0 to 2. Without a position, the
        // player's floored coordinates are used and the wording changes from "at" to "near".
        if (containerPos != null) {
            log(category, player, action, containerPos[0], containerPos[1], containerPos[2]);
        } else {
            AdminLog.log(category, player.func_70005_c_() + " " + action + " near "
                    + (int) Math.floor(player.field_70165_t) + ", "
                    + (int) Math.floor(player.field_70163_u) + ", "
                    + (int) Math.floor(player.field_70161_v)
                    + " (" + AdminLog.dimName(player.field_71093_bK) + ")");
        }
    }

    private void log(EntityPlayer player, String action, int x, int y, int z) {
        log("DIAMOND", player, action, x, y, z);
    }

    /** Variant with an explicit log category. */
    private void log(String category, EntityPlayer player, String action, int x, int y, int z) {
        // Coordinates arrive already as integers. The dimension always comes from the player,
        // never from the block or item position.
        AdminLog.log(category, player.func_70005_c_() + " " + action
                + " at " + x + ", " + y + ", " + z
                + " (" + AdminLog.dimName(player.field_71093_bK) + ")");
    }

    private static String describe(ItemStack stack) {
        return stack.field_77994_a + "x " + itemName(stack);
    }

    /**
     * Human-readable item name. A renamed stack is rendered as
     * "Custom Name (Base Name)" so the admin can tell what it really is.
     */
    public static String itemName(ItemStack stack) {
        String baseName;
        try {
            // If the display-name lookup throws, the registry name is used instead, so logging
            // goes on.
            baseName = stack.func_77973_b().func_77653_i(stack);
        } catch (RuntimeException e) {
            baseName = String.valueOf(Item.field_150901_e.func_148750_c(stack.func_77973_b()));
        }
        if (!stack.func_82837_s()) return baseName;
        return stack.func_82833_r() + " (" + baseName + ")";
    }

    private static String toolSuffix(EntityPlayer player) {
        ItemStack tool = player.func_71045_bC();
        if (tool == null) return "";
        // Silk Touch is checked first and wins. A tool with both enchantments shows only " (Silk
        // Touch)".
        if (EnchantmentHelper.func_77506_a(Enchantment.field_77348_q.field_77352_x, tool) > 0) return " (Silk Touch)";
        int fortune = EnchantmentHelper.func_77506_a(Enchantment.field_77346_s.field_77352_x, tool);
        // The level is shown as a number, e.g. " (Fortune 3)".
        if (fortune > 0) return " (Fortune " + fortune + ")";
        return "";
    }

    /**
     * True when an item is tracked: a diamond item or one of the
     * "VALUABLE" items (enchanted book, beacon).
     */
    public static boolean isTrackedItem(Item item) {
        return isDiamondItem(item) || isValuableItem(item);
    }

    /** Enchanted books and beacons. */
    public static boolean isValuableItem(Item item) {
        return item == Items.field_151134_bR
                || item == Item.func_150898_a(Blocks.field_150461_bJ);
    }

    /** Category for a tracked stack: "VALUABLE" for valuable items, "DIAMOND" otherwise. */
    private static String categoryFor(ItemStack stack) {
        // isValuableItem is checked first, so an item on both lists would be logged as VALUABLE.
        return isValuableItem(stack.func_77973_b()) ? "VALUABLE" : "DIAMOND";
    }

    /** True for diamond, the diamond nugget, diamond ore/block, and diamond tools, armor and horse armor. */
    public static boolean isDiamondItem(Item item) {
        // Identity checks against a fixed list. Any item not named here is untracked, whatever it
        // is made of.
        return item == Items.field_151045_i
                || item == ModItems.DIAMOND_NUGGET
                || item == Item.func_150898_a(Blocks.field_150482_ag)
                || item == Item.func_150898_a(Blocks.field_150484_ah)
                || item == Items.field_151048_u
                || item == Items.field_151046_w
                || item == Items.field_151056_x
                || item == Items.field_151047_v
                || item == Items.field_151012_L
                || item == Items.field_151161_ac
                || item == Items.field_151163_ad
                || item == Items.field_151173_ae
                || item == Items.field_151175_af
                || item == Items.field_151125_bZ;
    }
}
