package com.talvatra.mc17101.client.recipebook;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.inventory.GuiBrewingStand;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.gui.inventory.GuiCrafting;
import net.minecraft.client.gui.inventory.GuiFurnace;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.inventory.Slot;
import net.minecraft.inventory.SlotCrafting;
import net.minecraft.inventory.SlotFurnace;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntityBrewingStand;
import net.minecraft.tileentity.TileEntityFurnace;

/**
 * The slots of a container screen the recipe book supports: the crafting grid
 * and result, the furnace and brewing stand slots, and the player's inventory.
 */
@SideOnly(Side.CLIENT)
final class CraftingHost {
    enum Kind {
        INVENTORY, WORKBENCH, FURNACE, BREWING
    }

    final Kind kind;
    final Container container;
    /** The crafting matrix slots, sorted by slot index. */
    final List<Slot> grid;
    /** 3 for nine grid slots, 2 for four, else 0. */
    final int gridSize;
    /** The crafting or furnace output slot. */
    final Slot result;
    /** The furnace input and the brewing stand ingredient. */
    final Slot input;
    /** The furnace fuel slot. */
    final Slot fuel;
    /** The brewing stand's bottle slots. */
    final List<Slot> bottles;
    /** The player's main inventory and hotbar. */
    final List<Slot> player;

    private CraftingHost(Kind kind, Container container, List<Slot> grid, Slot result,
            Slot input, Slot fuel, List<Slot> bottles, List<Slot> player) {
        this.kind = kind;
        this.container = container;
        this.grid = grid;
        // For example, nine grid slots give 3, four give 2, and any other count gives 0.
        this.gridSize = grid.size() == 9 ? 3 : grid.size() == 4 ? 2 : 0;
        this.result = result;
        this.input = input;
        this.fuel = fuel;
        this.bottles = bottles;
        this.player = player;
    }

    /** Only the exact vanilla screen classes are recognised; subclasses are refused. */
    static Kind kindOf(GuiContainer gui) {
        if (gui == null) {
            return null;
        }
        // Exact class comparison means modded subclasses of these screens get no book.
        Class<?> type = gui.getClass();
        if (type == GuiInventory.class) {
            return Kind.INVENTORY;
        }
        if (type == GuiCrafting.class) {
            return Kind.WORKBENCH;
        }
        if (type == GuiFurnace.class) {
            return Kind.FURNACE;
        }
        if (type == GuiBrewingStand.class) {
            return Kind.BREWING;
        }
        return null;
    }

    static CraftingHost of(GuiContainer gui, EntityPlayer thePlayer) {
        Kind kind = kindOf(gui);
        if (kind == null || gui.field_147002_h == null) {
            return null;
        }
        List<Slot> grid = new ArrayList<Slot>();
        List<Slot> player = new ArrayList<Slot>();
        Slot result = null;
        Slot input = null;
        Slot fuel = null;
        List<Slot> bottles = new ArrayList<Slot>(3);
        // The branch order matters. Crafting-matrix slots are taken first, then output slots by
        // type, before the player and station tests.
        for (Object object : gui.field_147002_h.field_75151_b) {
            Slot slot = (Slot) object;
            if (slot.field_75224_c instanceof InventoryCrafting) {
                grid.add(slot);
            } else if (slot instanceof SlotCrafting || slot instanceof SlotFurnace) {
                // output slots are identified by their type
                result = slot;
            } else if (slot.field_75224_c == thePlayer.field_71071_by && slot.getSlotIndex() < 36) {
                // main inventory plus hotbar; armour slots are left out
                player.add(slot);
            } else if ((slot.field_75224_c instanceof TileEntityFurnace) && slot.getSlotIndex() == 0) {
                // Furnace index 0 is the input and index 1 the fuel. The furnace output was
                // already taken by the SlotFurnace test.
                input = slot;
            } else if ((slot.field_75224_c instanceof TileEntityFurnace) && slot.getSlotIndex() == 1) {
                fuel = slot;
            } else if ((slot.field_75224_c instanceof TileEntityBrewingStand) && slot.getSlotIndex() == 3) {
                // Brewing stand index 3 is the ingredient, and indices 0 to 2 are the bottles.
                input = slot;
            } else if ((slot.field_75224_c instanceof TileEntityBrewingStand) && slot.getSlotIndex() < 3) {
                bottles.add(slot);
            }
        }
        // A brewing screen needs its ingredient and exactly three bottle slots.
        if (kind == Kind.BREWING && (input == null || bottles.size() != 3)) {
            return null;
        }
        // The list follows slot index, whatever order the container lists its slots in.
        Collections.sort(grid, new Comparator<Slot>() {
            @Override
            public int compare(Slot a, Slot b) {
                return a.getSlotIndex() - b.getSlotIndex();
            }
        });
        // an unexpected grid shape leaves the screen without a book
        if (crafts(kind) && grid.size() != 4 && grid.size() != 9) {
            return null;
        }
        // A furnace needs its input. The result and fuel slots may be null.
        if (kind == Kind.FURNACE && input == null) {
            return null;
        }
        return new CraftingHost(kind, gui.field_147002_h, grid, result, input, fuel, bottles, player);
    }

    /** The kinds whose ingredient slots are the crafting matrix itself. */
    private static boolean crafts(Kind kind) {
        return kind == Kind.INVENTORY || kind == Kind.WORKBENCH;
    }

    boolean burning() {
        // A brewing stand input is not a furnace, so it gives false.
        return input != null && input.field_75224_c instanceof TileEntityFurnace
                && ((TileEntityFurnace) input.field_75224_c).func_145950_i();
    }

    boolean crafts() {
        return crafts(kind);
    }

    /**
     * The items available for recipes: the player's inventory plus the grid,
     * input and bottle slots. Fuel is not included.
     */
    Craftability.Pool pool() {
        Craftability.Pool pool = new Craftability.Pool();
        for (Slot slot : player) {
            pool.add(slot.func_75211_c());
        }
        for (Slot slot : grid) {
            pool.add(slot.func_75211_c());
        }
        if (input != null) {
            pool.add(input.func_75211_c());
        }
        for (Slot slot : bottles) {
            pool.add(slot.func_75211_c());
        }
        return pool;
    }

    /** A hash over every slot the book reads, fuel included, to detect changes. */
    long signature() {
        // The two hashes start from different seeds. Only this one covers the player's slots and
        // the fuel.
        long hash = 1125899906842597L;
        for (Slot slot : player) {
            hash = mix(hash, slot.func_75211_c());
        }
        for (Slot slot : grid) {
            hash = mix(hash, slot.func_75211_c());
        }
        if (input != null) {
            hash = mix(hash, input.func_75211_c());
        }
        if (fuel != null) {
            hash = mix(hash, fuel.func_75211_c());
        }
        for (Slot slot : bottles) {
            hash = mix(hash, slot.func_75211_c());
        }
        return hash;
    }

    /** A hash over the ingredient slots alone. */
    long gridSignature() {
        // Inventory and fuel changes leave this hash unchanged.
        long hash = 7L;
        for (Slot slot : grid) {
            hash = mix(hash, slot.func_75211_c());
        }
        if (input != null) {
            hash = mix(hash, input.func_75211_c());
        }
        for (Slot slot : bottles) {
            hash = mix(hash, slot.func_75211_c());
        }
        return hash;
    }

    private static long mix(long hash, ItemStack stack) {
        // For example, id 1, metadata 2 and count 3 give (1 << 24) ^ (2 << 8) ^ 3 = 16777731. An
        // empty slot adds 0 but still multiplies by 31, so slot position affects the result.
        long value = stack == null ? 0
                : ((long) Item.func_150891_b(stack.func_77973_b()) << 24)
                        ^ ((long) stack.func_77960_j() << 8) ^ stack.field_77994_a;
        return hash * 31 + value;
    }
}
