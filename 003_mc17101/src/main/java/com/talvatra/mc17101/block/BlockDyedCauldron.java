/*
 * A cauldron holding coloured water, whose colour and per-level capacity live in a
 * TileEntityDyedCauldron while block metadata holds the water level, always clamped to 0..3. Using
 * a recognised block item on it recolours part of the held stack. The water level drops as
 * capacity is used up, and the block reverts to the plain cauldron once the tile reports no dyed
 * water left. Static helpers let a plain cauldron be dyed (dyeVanillaCauldron) or wash coloured
 * items (washInVanillaCauldron). Each path maps the held stack through createDyedStack or
 * createWashedStack, copies its tag, hands the result out through deliverDyedStack, then counts
 * PlayerActionStats and adjusts the level.
 */
package com.talvatra.mc17101.block;

import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.VanillaUseStatHelper;
import com.talvatra.mc17101.item.ItemStrawHat;

import net.minecraft.block.Block;
import net.minecraft.block.BlockCauldron;
import net.minecraft.block.BlockColored;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.stats.StatBase;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.MathHelper;
import net.minecraft.world.World;

/**
 * Cauldron holding dyed water; recolours and washes items.
 */
public final class BlockDyedCauldron extends BlockCauldron {
    /**
     * A plain cauldron washes at most 16 items per water level. A held stack of 40 yields 16
     * washed items and leaves 24 in hand.
     */
    private static final int WASH_ITEMS_PER_LEVEL = 16;
    /**
     * Returned by func_149645_b; setDyedRenderType can change it after construction.
     */
    private int renderType = 24;

    public BlockDyedCauldron() {
        func_149711_c(2.0f);
        func_149663_c("cauldron");
        func_149658_d("cauldron");
    }

    public void setDyedRenderType(int renderType) {
        this.renderType = renderType;
    }

    @Override
    public int func_149645_b() {
        return renderType;
    }

    @Override
    public boolean hasTileEntity(int metadata) {
        // Every instance has a TileEntityDyedCauldron. The use and level-change paths treat a
        // missing one as grounds to revert or skip dye bookkeeping.
        return true;
    }

    @Override
    public TileEntity createTileEntity(World world, int metadata) {
        return new TileEntityDyedCauldron();
    }

    public static boolean isWashable(ItemStack stack) {
        // Probes with a count of 1 because only the block-to-replacement mapping matters. It is
        // true exactly for the four sources createWashedStack knows.
        return stack != null && createWashedStack(stack, 1) != null;
    }

    /** Washes dyed items in a plain water cauldron, using up one water level. */
    public static boolean washInVanillaCauldron(World world, int x, int y, int z, EntityPlayer player, ItemStack held) {
        // Metadata clamped to 0..3 serves as the water level. A dry cauldron or an empty hand does
        // nothing and returns false.
        int waterLevel = MathHelper.func_76125_a(world.func_72805_g(x, y, z), 0, 3);
        if (waterLevel <= 0 || held == null) return false;
        ItemStack washed = createWashedStack(held, 1);
        if (washed == null) return false;
        StatBase washStatistic = washStatistic(held);
        // The wash amount is the held count capped at 16, and it becomes the size of the washed
        // stack.
        int amount = Math.min(held.field_77994_a, WASH_ITEMS_PER_LEVEL);
        washed.field_77994_a = amount;
        // Tag data of the held stack carries over to the washed output.
        copyTag(held, washed);
        int delivered = deliverDyedStack(player, held, washed, amount, world, x, y, z);
        // Stats, the level drop and the neighbour update happen only if at least one item was
        // delivered. The method still returns true when nothing was delivered.
        if (delivered > 0) {
            PlayerActionStats.increment(player, washStatistic, delivered);
            // One level is spent per call regardless of count, so washing 1 item or 16 items costs
            // the same.
            world.func_72921_c(x, y, z, waterLevel - 1, 3);
            world.func_147453_f(x, y, z, Blocks.field_150383_bp);
        }
        syncInventory(player);
        return true;
    }

    public static ItemStack washedResult(ItemStack input, int amount) {
        // Guards against a null stack or a stack with no item before the block lookup in
        // createWashedStack.
        return input == null || input.func_77973_b() == null ? null : createWashedStack(input, amount);
    }

    public static ItemStack dyedResult(ItemStack input, int color, int amount) {
        return input == null || input.func_77973_b() == null ? null : createDyedStack(input, color, amount);
    }

    private static ItemStack createWashedStack(ItemStack input, int amount) {
        // Only four source blocks have a washed counterpart; every other item yields null. The
        // result always has metadata 0, so the colour is dropped.
        Block source = Block.func_149634_a(input.func_77973_b());
        Block replacement;
        if (source == Blocks.field_150399_cn) {
            replacement = Blocks.field_150359_w;
        } else if (source == Blocks.field_150397_co) {
            replacement = Blocks.field_150410_aZ;
        } else if (source == ModBlocks.HORIZONTAL_STAINED_GLASS_PANE) {
            replacement = ModBlocks.HORIZONTAL_GLASS_PANE;
        } else if (source == Blocks.field_150406_ce) {
            replacement = Blocks.field_150405_ch;
        } else {
            return null;
        }
        return new ItemStack(Item.func_150898_a(replacement), amount, 0);
    }

    /** Turns a filled plain cauldron into a dyed cauldron of the dye's colour. */
    public static boolean dyeVanillaCauldron(World world, int x, int y, int z, EntityPlayer player, ItemStack held) {
        int waterLevel = MathHelper.func_76125_a(world.func_72805_g(x, y, z), 0, 3);
        // Only the dye item qualifies, and only with water present. The low four bits of its
        // metadata select the colour through BlockColored.func_150031_c.
        if (waterLevel <= 0 || held == null || held.func_77973_b() != Items.field_151100_aR) return false;
        int color = BlockColored.func_150031_c(held.func_77960_j() & 15);
        // The block is swapped first, keeping the level as metadata, so the dyed tile entity
        // exists before initialize is called.
        if (!world.func_147465_d(x, y, z, ModBlocks.DYED_CAULDRON, waterLevel, 3)) return false;
        TileEntityDyedCauldron te = getTile(world, x, y, z);
        // If no dyed tile appeared, the plain cauldron is restored at the same level and the dye
        // is not consumed.
        if (te == null) {
            world.func_147465_d(x, y, z, Blocks.field_150383_bp, waterLevel, 3);
            return false;
        }
        te.initialize(color);
        consumeHeldItem(player, held);
        world.func_147453_f(x, y, z, ModBlocks.DYED_CAULDRON);
        VanillaUseStatHelper.increment(player, Items.field_151100_aR);
        return true;
    }

    @Override
    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side, float hitX, float hitY, float hitZ) {
        ItemStack held = player.field_71071_by.func_70448_g();
        // On the client, the click is claimed when the hand is empty or handlesItem accepts the
        // item, and no state changes here. The server branch below does the work.
        if (world.field_72995_K) return held == null || handlesItem(held);
        int waterLevel = MathHelper.func_76125_a(world.func_72805_g(x, y, z), 0, 3);
        TileEntityDyedCauldron te = getTile(world, x, y, z);
        if (waterLevel <= 0 || te == null) {
            // Without water or a tile entity, revert to a plain cauldron.
            world.func_147465_d(x, y, z, Blocks.field_150383_bp, waterLevel, 3);
            return true;
        }
        // An empty hand on a valid dyed cauldron is claimed with no effect.
        if (held == null) return true;

        // Using the item counted as bucketsEmptied refills to level 3 and turns the block back
        // into a plain cauldron, discarding the dye. The held slot becomes field_151133_ar unless
        // the player's field_75098_d capability is set.
        if (held.func_77973_b() == Items.field_151131_as) {
            if (!player.field_71075_bZ.field_75098_d) {
                player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, new ItemStack(Items.field_151133_ar));
            }
            world.func_147465_d(x, y, z, Blocks.field_150383_bp, 3, 3);
            world.func_147453_f(x, y, z, Blocks.field_150383_bp);
            PlayerActionStats.increment(player, PlayerActionStats.bucketsEmptied, 1);
            VanillaUseStatHelper.increment(player, Items.field_151131_as);
            syncInventory(player);
            return true;
        }
        if (held.func_77973_b() == Items.field_151100_aR) {
            int ingredientColor = BlockColored.func_150031_c(held.func_77960_j() & 15);
            // Dye is consumed and counted only if te.addDye accepts it at the current level, but
            // the click is claimed either way.
            if (te.addDye(ingredientColor, waterLevel)) {
                consumeHeldItem(player, held);
                VanillaUseStatHelper.increment(player, Items.field_151100_aR);
                syncInventory(player);
            }
            return true;
        }
        // Probes a recolour to the tile's colour. A null result means the item is not
        // recolourable, and it is then claimed only if blocksVanillaCauldronUse matches; otherwise
        // false lets other handling run.
        ItemStack dyed = createDyedStack(held, te.getColorMeta(), 1);
        if (dyed == null) return blocksVanillaCauldronUse(held);
        // The check masks the held metadata to 4 bits, so a stack already in this colour spends
        // nothing.
        if (sameItemAndMetadata(held, dyed)) return true; // Do not spend a level on a no-op state.
        // Recolours as many items as the tile says remain for this level. For example, 64 held
        // with 20 remaining recolours 20, and 0 remaining claims the click without change.
        int amount = Math.min(held.field_77994_a, te.getRemainingCapacity(waterLevel));
        if (amount <= 0) return true;
        StatBase recolorStatistic = recolorStatistic(held);
        dyed.field_77994_a = amount;
        copyTag(held, dyed);
        int delivered = deliverDyedStack(player, held, dyed, amount, world, x, y, z);
        if (delivered <= 0) {
            syncInventory(player);
            return true; // Avoid sending the held item through vanilla cauldron behaviour.
        }
        PlayerActionStats.increment(player, recolorStatistic, delivered);
        // consumeItems returns how many whole levels the delivered items used up; the new level is
        // floored at 0.
        int exhaustedLevels = te.consumeItems(delivered, waterLevel);
        int newWaterLevel = Math.max(0, waterLevel - exhaustedLevels);
        // With no dyed water left at the new level, the block becomes a plain cauldron at that
        // level. Otherwise metadata is rewritten only when a level was actually spent.
        if (!te.hasDyedWater(newWaterLevel)) {
            world.func_147465_d(x, y, z, Blocks.field_150383_bp, newWaterLevel, 3);
            world.func_147453_f(x, y, z, Blocks.field_150383_bp);
        } else if (newWaterLevel != waterLevel) {
            world.func_72921_c(x, y, z, newWaterLevel, 3);
            world.func_147453_f(x, y, z, this);
        }
        syncInventory(player);
        return true;
    }

    @Override
    public void func_150024_a(World world, int x, int y, int z, int requestedLevel) {
        // Both the current and the requested level are clamped to 0..3 before comparison.
        int oldLevel = MathHelper.func_76125_a(world.func_72805_g(x, y, z), 0, 3);
        int newLevel = MathHelper.func_76125_a(requestedLevel, 0, 3);
        TileEntityDyedCauldron te = getTile(world, x, y, z);
        // Only a drop in level discards dye state; for example, going from 3 to 1 discards 2
        // levels. A rise, an equal level or a missing tile only writes the metadata.
        if (te != null && newLevel < oldLevel) {
            te.discardWaterLevels(oldLevel - newLevel, newLevel);
            if (!te.hasDyedWater(newLevel)) {
                world.func_147465_d(x, y, z, Blocks.field_150383_bp, newLevel, 3);
                world.func_147453_f(x, y, z, Blocks.field_150383_bp);
            } else {
                world.func_72921_c(x, y, z, newLevel, 2);
                world.func_147453_f(x, y, z, this);
            }
        } else {
            world.func_72921_c(x, y, z, newLevel, 2);
            world.func_147453_f(x, y, z, this);
        }
    }

    /**
     * Both the plain and the coloured form of each of the first four families map to the coloured
     * block, and the last two map to themselves. The colour is stored as metadata masked to 0..15,
     * so colour 18 becomes 2.
     */
    private static ItemStack createDyedStack(ItemStack input, int color, int amount) {
        Block source = Block.func_149634_a(input.func_77973_b());
        Block replacement;
        if (source == Blocks.field_150359_w || source == Blocks.field_150399_cn) {
            replacement = Blocks.field_150399_cn;
        } else if (source == Blocks.field_150410_aZ || source == Blocks.field_150397_co) {
            replacement = Blocks.field_150397_co;
        } else if (source == ModBlocks.HORIZONTAL_GLASS_PANE || source == ModBlocks.HORIZONTAL_STAINED_GLASS_PANE) {
            replacement = ModBlocks.HORIZONTAL_STAINED_GLASS_PANE;
        } else if (source == Blocks.field_150405_ch || source == Blocks.field_150406_ce) {
            replacement = Blocks.field_150406_ce;
        } else if (source == Blocks.field_150325_L) {
            replacement = Blocks.field_150325_L;
        } else if (source == Blocks.field_150404_cg) {
            replacement = Blocks.field_150404_cg;
        } else {
            return null;
        }
        return new ItemStack(Item.func_150898_a(replacement), amount, color & 15);
    }

    private static StatBase recolorStatistic(ItemStack input) {
        Block source = Block.func_149634_a(input.func_77973_b());
        // Covers every source createDyedStack accepts, so the null return is never reached from
        // the recolour path in func_149727_a.
        if (source == Blocks.field_150325_L || source == Blocks.field_150404_cg) return PlayerActionStats.woolRecolored;
        if (source == Blocks.field_150405_ch || source == Blocks.field_150406_ce) return PlayerActionStats.terracottaRecolored;
        if (source == Blocks.field_150359_w || source == Blocks.field_150399_cn
                || source == Blocks.field_150410_aZ || source == Blocks.field_150397_co
                || source == ModBlocks.HORIZONTAL_GLASS_PANE
                || source == ModBlocks.HORIZONTAL_STAINED_GLASS_PANE) {
            return PlayerActionStats.glassRecolored;
        }
        return null;
    }

    private static StatBase washStatistic(ItemStack input) {
        Block source = Block.func_149634_a(input.func_77973_b());
        // Covers exactly the four sources createWashedStack maps, so a successful wash always has
        // a statistic.
        if (source == Blocks.field_150406_ce) return PlayerActionStats.terracottaWashed;
        if (source == Blocks.field_150399_cn || source == Blocks.field_150397_co
                || source == ModBlocks.HORIZONTAL_STAINED_GLASS_PANE) {
            return PlayerActionStats.glassWashed;
        }
        return null;
    }

    private static boolean sameItemAndMetadata(ItemStack first, ItemStack second) {
        // Only the first stack's metadata needs masking, because the second comes from
        // createDyedStack and is already in 0..15.
        return first.func_77973_b() == second.func_77973_b() && (first.func_77960_j() & 15) == second.func_77960_j();
    }

    private static boolean handlesItem(ItemStack stack) {
        // Mirrors the server branches so the client's return value matches. createDyedStack is
        // probed with colour 0 because only whether it is non-null matters.
        return stack.func_77973_b() == Items.field_151131_as || stack.func_77973_b() == Items.field_151100_aR
                || blocksVanillaCauldronUse(stack) || createDyedStack(stack, 0, 1) != null;
    }

    /** Items that must not reach the vanilla cauldron behaviour. */
    private static boolean blocksVanillaCauldronUse(ItemStack stack) {
        // The use path returns true for these items without altering them.
        if (stack.func_77973_b() == Items.field_151069_bo) return true;
        if (stack.func_77973_b() instanceof ItemStrawHat) return true;
        if (!(stack.func_77973_b() instanceof ItemArmor)) return false;
        return ((ItemArmor) stack.func_77973_b()).func_82812_d() == ItemArmor.ArmorMaterial.CLOTH;
    }

    private static void copyTag(ItemStack source, ItemStack target) {
        // A stack without a tag leaves the target's tag untouched.
        if (!source.func_77942_o()) return;
        target.func_77982_d((NBTTagCompound) source.func_77978_p().func_74737_b());
    }

    private static int deliverDyedStack(EntityPlayer player, ItemStack source, ItemStack dyed, int amount, World world, int x, int y, int z) {
        // If items stay in hand after taking the amount, the hand shrinks and the output goes
        // elsewhere; undelivered items are added back to the hand. For example, held 40 with
        // amount 16 leaves 24, and if 3 cannot be placed the hand returns to 27 and 13 is
        // reported.
        int remainderCount = source.field_77994_a - amount;
        if (remainderCount > 0) {
            source.field_77994_a = remainderCount;
            int undelivered = insertDyedOutput(player, dyed, world, x, y, z);
            source.field_77994_a += undelivered;
            return amount - undelivered;
        }
        // When the whole held stack is converted, the output replaces it in the held slot. It then
        // pulls matching items from other slots until it reaches its max stack size, and the full
        // amount counts as delivered.
        player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, dyed);
        for (int slot = 0; slot < player.field_71071_by.field_70462_a.length; slot++) {
            if (slot == player.field_71071_by.field_70461_c || dyed.field_77994_a >= dyed.func_77976_d()) continue;
            ItemStack existing = player.field_71071_by.field_70462_a[slot];
            if (!canStacksMerge(dyed, existing)) continue;
            int moved = Math.min(existing.field_77994_a, dyed.func_77976_d() - dyed.field_77994_a);
            dyed.field_77994_a += moved;
            existing.field_77994_a -= moved;
            // Emptied slots are cleared instead of being left as zero-size stacks.
            if (existing.field_77994_a <= 0) player.field_71071_by.field_70462_a[slot] = null;
        }
        return amount;
    }

    /** Merges with/fills inventory slots left-to-right; overflow lands near the cauldron. */
    private static int insertDyedOutput(EntityPlayer player, ItemStack output, World world, int x, int y, int z) {
        int inventoryLimit = player.field_71071_by.func_70297_j_();
        // The first pass tops up matching stacks in other slots, each capped by both the item's
        // max stack size and the inventory limit.
        for (int slot = 0; slot < player.field_71071_by.field_70462_a.length && output.field_77994_a > 0; slot++) {
            if (slot == player.field_71071_by.field_70461_c) continue;
            ItemStack existing = player.field_71071_by.field_70462_a[slot];
            if (!canStacksMerge(output, existing)) continue;
            int limit = Math.min(existing.func_77976_d(), inventoryLimit);
            int moved = Math.min(output.field_77994_a, limit - existing.field_77994_a);
            if (moved <= 0) continue;
            existing.field_77994_a += moved;
            existing.field_77992_b = 5;
            output.field_77994_a -= moved;
        }
        // The second pass fills empty slots with copies of the output, at most one capped stack
        // per slot; the held slot is skipped in both passes.
        for (int slot = 0; slot < player.field_71071_by.field_70462_a.length && output.field_77994_a > 0; slot++) {
            if (slot == player.field_71071_by.field_70461_c || player.field_71071_by.field_70462_a[slot] != null) continue;
            int moved = Math.min(output.field_77994_a, Math.min(output.func_77976_d(), inventoryLimit));
            ItemStack placed = output.func_77946_l();
            placed.field_77994_a = moved;
            placed.field_77992_b = 5;
            player.field_71071_by.field_70462_a[slot] = placed;
            output.field_77994_a -= moved;
        }
        // Leftovers spawn as an item entity above the cauldron centre. If the world accepts it,
        // nothing counts as undelivered; otherwise the leftover count is returned.
        if (output.field_77994_a > 0 && world.func_72838_d(new EntityItem(world, x + 0.5d, y + 1.25d, z + 0.5d, output))) {
            return 0;
        }
        return output.field_77994_a;
    }

    private static boolean canStacksMerge(ItemStack first, ItemStack second) {
        // Stacks merge only if the second is non-null, the item and metadata match, and
        // ItemStack.func_77970_a agrees on the pair.
        return second != null
                && first.func_77973_b() == second.func_77973_b()
                && first.func_77960_j() == second.func_77960_j()
                && ItemStack.func_77970_a(first, second);
    }

    private static void consumeHeldItem(EntityPlayer player, ItemStack held) {
        // Nothing is consumed when the player's field_75098_d capability is set.
        if (player.field_71075_bZ.field_75098_d) return;
        held.field_77994_a--;
        // A stack reaching zero clears the held slot.
        if (held.field_77994_a <= 0) player.field_71071_by.func_70299_a(player.field_71071_by.field_70461_c, null);
    }

    private static void syncInventory(EntityPlayer player) {
        // Only EntityPlayerMP instances have their container resent through func_71120_a; other
        // players are skipped.
        if (player instanceof EntityPlayerMP) ((EntityPlayerMP) player).func_71120_a(player.field_71069_bz);
    }

    private static TileEntityDyedCauldron getTile(World world, int x, int y, int z) {
        // Returns null when the tile is absent or of another type, which callers treat as a
        // cauldron to revert or to leave dye state alone.
        TileEntity tile = world.func_147438_o(x, y, z);
        return tile instanceof TileEntityDyedCauldron ? (TileEntityDyedCauldron) tile : null;
    }
}
