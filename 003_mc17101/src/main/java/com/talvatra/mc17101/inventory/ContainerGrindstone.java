package com.talvatra.mc17101.inventory;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.core.Grindstone;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.item.EntityXPOrb;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.init.Items;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.InventoryCraftResult;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * The grindstone's container.
 * Slot 0 is the item to grind, slot 1 the empty bottles it fills while grinding;
 * the read-only slot 2 shows what would come out right now, and slot 3 holds
 * the bottles a grind has filled.
 * <p>
 * Grinding runs in {@link #grind} when the result slot is taken: the item is
 * spent, the needed bottles are filled and the remaining XP drops as orbs at
 * the block.
 */
public final class ContainerGrindstone extends Container {

    /**
     * Slot indices follow the order the slots are added in the constructor. The quick-move ranges
     * below rely on item, bottles, result and filled being consecutive from 0.
     */
    public static final int SLOT_ITEM = 0;
    public static final int SLOT_BOTTLES = 1;
    public static final int SLOT_RESULT = 2;
    public static final int SLOT_FILLED = 3;

    /** First player-inventory slot, directly after the four grindstone slots. */
    private static final int PLAYER_FIRST = 4;
    /** One past the last player slot (27 main + 9 hotbar). */
    private static final int PLAYER_END = PLAYER_FIRST + 36;

    public static final int ITEM_X = 49;
    public static final int ITEM_Y = 23;
    public static final int BOTTLES_X = 49;
    public static final int BOTTLES_Y = 51;
    public static final int RESULT_X = 116;
    public static final int RESULT_Y = 23;
    public static final int FILLED_X = 116;
    public static final int FILLED_Y = 51;

    /** Top of the player's main inventory rows in the GUI. */
    public static final int INVENTORY_Y = 94;

    private final World world;
    private final int x;
    private final int y;
    private final int z;
    /** What the item would grind into — recomputed whenever an input changes. */
    private final InventoryCraftResult output = new InventoryCraftResult();
    /** The bottles a grind has filled, held until the player takes them. */
    private final IInventory filled = new InventoryBasic("Grindstone bottles", true, 1);

    /** The item and the empty bottles; any change refreshes the result slot. */
    private final IInventory inputs = new InventoryBasic("Grindstone", true, 2) {

        @Override
        public void func_70296_d() {
            super.func_70296_d();
            // Each input change recomputes the result slot through the container's change handler.
            // The superclass call runs first, so the new contents are already stored.
            ContainerGrindstone.this.func_75130_a(this);
        }
    };

    public ContainerGrindstone(InventoryPlayer playerInventory, World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;

        func_75146_a(new Slot(inputs, 0, ITEM_X, ITEM_Y));
        func_75146_a(new Slot(inputs, 1, BOTTLES_X, BOTTLES_Y) {

            @Override
            public boolean func_75214_a(ItemStack stack) {
                // Only this one bottle item may go in the bottle slot, and null is rejected.
                return stack != null && stack.func_77973_b() == Items.field_151069_bo;
            }
        });
        func_75146_a(new Slot(output, 0, RESULT_X, RESULT_Y) {

            @Override
            public boolean func_75214_a(ItemStack stack) {
                // The result slot is output only. It is filled only by the recompute.
                return false;
            }

            @Override
            public void func_82870_a(EntityPlayer player, ItemStack taken) {
                // Grinding runs before the superclass handles the take. At that point the item and
                // bottles the result was computed from are still in the inputs.
                ContainerGrindstone.this.grind(player);
                super.func_82870_a(player, taken);
            }
        });
        func_75146_a(new Slot(filled, 0, FILLED_X, FILLED_Y) {

            @Override
            public boolean func_75214_a(ItemStack stack) {
                // The filled slot is output only. Grinding is the only thing that puts bottles
                // here.
                return false;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // The main rows are inventory indices 9 to 35, placed 18 px apart. The hotbar, 0
                // to 8, sits lower at y 152.
                func_75146_a(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            func_75146_a(new Slot(playerInventory, column, 8 + column * 18, 152));
        }
    }

    /** Returns {bottles one grind wants, bottles it will actually fill}. */
    public int[] bottles() {

        int wanted = Grindstone.bottlesFor(inputs.func_70301_a(SLOT_ITEM));
        ItemStack stack = inputs.func_70301_a(SLOT_BOTTLES);

        // For example, wanting 3 with 2 bottles present gives {3, 2}, and an empty bottle slot
        // gives {3, 0}.
        return new int[] { wanted, Math.min(wanted, stack == null ? 0 : stack.field_77994_a) };
    }

    @Override
    public void func_75130_a(IInventory inventory) {

        // Only changes to the inputs recompute the result. Changes to the result or filled slots
        // do not.
        if (inventory == inputs) {
            output.func_70299_a(0, Grindstone.result(inputs.func_70301_a(SLOT_ITEM)));
        }
        super.func_75130_a(inventory);
    }

    /** The bottles currently held in the filled slot. */
    public ItemStack filledBottles() {
        return filled.func_70301_a(0);
    }

    /**
     * Grinds once: spends the item and the bottles to fill, stores the filled
     * bottles in the filled slot (overflow goes to the player's inventory or
     * is dropped) and spawns the remaining XP as orbs.
     */
    private void grind(EntityPlayer player) {

        // XP and bottle counts must be read before the inputs shrink, because the item slot may be
        // empty afterwards.
        int blueprint = Grindstone.xpFor(inputs.func_70301_a(SLOT_ITEM));
        int[] kinds = bottles();
        int consumed = kinds[1];
        if (consumed > 0) inputs.func_70298_a(SLOT_BOTTLES, consumed);
        inputs.func_70298_a(SLOT_ITEM, 1);

        int spilled = 0;
        if (consumed > 0) {

            ItemStack bank = filled.func_70301_a(0);
            int banked = bank == null ? 0 : bank.field_77994_a;
            // The filled slot holds at most one stack. For example, with a max of 64, 60 banked
            // and 6 consumed, 4 are stored and 2 spill.
            int stored = Math.min(consumed, Items.field_151062_by.func_77639_j() - banked);
            filled.func_70299_a(0, new ItemStack(Items.field_151062_by, banked + stored));
            spilled = consumed - stored;
        }

        // The slot changes above run on both sides. Sounds, refunds, glyphs and orbs happen only
        // on the server.
        if (world.field_72995_K) return;

        double cx = x + .5d, cy = y + .5d, cz = z + .5d;
        world.func_72908_a(cx, cy, cz, "dig.gravel", 1f, .6f + world.field_73012_v.nextFloat() * .1f);
        if (consumed > 0) {
            world.func_72908_a(cx, cy, cz, "random.orb", .6f, 1.1f + world.field_73012_v.nextFloat() * .2f);
        }

        if (spilled > 0) {

            ItemStack refund = new ItemStack(Items.field_151062_by, spilled);
            // Adding to the inventory shrinks the refund by what fit. Whatever is left is dropped
            // at the player.
            player.field_71071_by.func_70441_a(refund);
            if (refund.field_77994_a > 0) {
                EntityItem drop = player.func_71019_a(refund, false);
                if (drop != null) drop.field_145804_b = 0;
            }
        }

        // The part of the XP not spawned as orbs is what glyphs receives.
        int orbXp = Grindstone.orbXp(blueprint, kinds[0], consumed);
        Grindstone.glyphs(world, x, y, z, player, blueprint, blueprint - orbXp);
        while (orbXp > 0) {
            // Each portion is at least 1 while XP remains, so the loop always ends.
            int split = EntityXPOrb.func_70527_a(orbXp);
            orbXp -= split;
            world.func_72838_d(new EntityXPOrb(world, cx, y + 1.1d, cz, split));
        }
    }

    @Override
    public void func_75134_a(EntityPlayer player) {

        super.func_75134_a(player);

        // Client copies are dropped. Only the server hands items back: first into the player's
        // inventory, with any remainder dropped.
        if (world.field_72995_K) return;

        for (IInventory held : new IInventory[] { inputs, filled }) {
            for (int slot = 0; slot < held.func_70302_i_(); slot++) {

                // The stack is removed from its slot before being handed over, so it cannot be
                // returned twice.
                ItemStack stack = held.func_70304_b(slot);
                if (stack == null) continue;

                player.field_71071_by.func_70441_a(stack);
                if (stack.field_77994_a > 0) player.func_71019_a(stack, false);
            }
        }
        // Sends the player's own container so the client sees the returned items.
        player.field_71069_bz.func_75142_b();
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // The grindstone closes once the block is gone or the player is more than 8 blocks away.
        // 64 is the squared distance.
        return world.func_147439_a(x, y, z) == ModBlocks.GRINDSTONE
                && player.func_70092_e(x + .5d, y + .5d, z + .5d) <= 64d;
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int slotIndex) {

        ItemStack quickCopy = null;
        Slot slot = (Slot) field_75151_b.get(slotIndex);

        if (slot != null && slot.func_75216_d()) {

            ItemStack stack = slot.func_75211_c();
            quickCopy = stack.func_77946_l();

            if (slotIndex == SLOT_RESULT) {

                // The result merges into the player slots starting from the end. The slot is then
                // told how much changed.
                if (!func_75135_a(stack, PLAYER_FIRST, PLAYER_END, true)) return null;
                slot.func_75220_a(stack, quickCopy);

            } else if (slotIndex < PLAYER_FIRST) {

                if (!func_75135_a(stack, PLAYER_FIRST, PLAYER_END, false)) return null;

            } else if (stack.func_77973_b() == Items.field_151069_bo) {

                // Bottles from the player go only to slot 1. Anything else goes only to slot 0.
                if (!func_75135_a(stack, SLOT_BOTTLES, SLOT_RESULT, false)) return null;

            } else if (!func_75135_a(stack, SLOT_ITEM, SLOT_BOTTLES, false)) {

                return null;
            }

            if (stack.field_77994_a == 0) slot.func_75215_d((ItemStack) null);
            else slot.func_75218_e();

            // If nothing moved, returning null stops repeated quick-moves.
            if (stack.field_77994_a == quickCopy.field_77994_a) return null;

            // For the result slot this take handler runs grind, so a shift-click grinds too.
            slot.func_82870_a(player, stack);
        }

        return quickCopy;
    }
}
