/*
 * Raises the output of some crafting results after CraftingManager.findMatchingRecipe has picked
 * them. The hook runs at the method's return and reads the chosen stack. A result whose
 * field_77994_a is 1 becomes DOOR_OUTPUT_COUNT when it is one of the two door items and the grid
 * has the two-column door shape in the matching material. A result of VANILLA_STAIR_OUTPUT_COUNT
 * becomes BTB_STAIR_OUTPUT_COUNT when StairRecipeOutputFix.isMatchingCraftingGrid accepts the
 * grid. The changed stack is then set back as the return value.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.crafting.StairRecipeOutputFix;

import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CraftingManager.class)
public abstract class MixinCraftingManagerDoorOutput {

    @Inject(method = "findMatchingRecipe", at = @At("RETURN"), cancellable = true)
    private void btb$twoDoors(InventoryCrafting grid, World world, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack stack = cir.getReturnValue();
        // No recipe matched, so there is nothing to adjust.
        if (stack == null) {
            return;
        }

        // A field_77994_a of 1 only ever enters the door branch, so a stair result is never
        // checked here. A 1-count result without the door shape returns unchanged.
        if (stack.field_77994_a == 1) {
            boolean woodenDoor = stack.func_77973_b() == Items.field_151135_aq
                && btb$matchesDoorShape(grid, Item.func_150898_a(Blocks.field_150344_f));
            boolean ironDoor = stack.func_77973_b() == Items.field_151139_aw
                && btb$matchesDoorShape(grid, Items.field_151042_j);
            if (!woodenDoor && !ironDoor) {
                return;
            }
            stack.field_77994_a = DOOR_OUTPUT_COUNT;
            cir.setReturnValue(stack);
        } else if (stack.field_77994_a == VANILLA_STAIR_OUTPUT_COUNT
            && StairRecipeOutputFix.isMatchingCraftingGrid(grid, stack.func_77973_b())) {
            stack.field_77994_a = BTB_STAIR_OUTPUT_COUNT;
            cir.setReturnValue(stack);
        }
    }

    private static boolean btb$matchesDoorShape(InventoryCrafting grid, Item material) {
        // Grids without exactly 9 slots, for example a 4-slot grid, never count as the door shape.
        if (grid == null || grid.func_70302_i_() != 9) {
            return false;
        }
        // A two-column shape fits a 3-wide grid at column 0 (columns 0–1) or at column 1 (columns
        // 1–2).
        return btb$matchesDoorColumns(grid, material, 0) || btb$matchesDoorColumns(grid, material, 1);
    }

    private static boolean btb$matchesDoorColumns(InventoryCrafting grid, Item material, int firstColumn) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Slots are row-major, so row 2, column 1 is slot 7.
                ItemStack stack = grid.func_70301_a(row * 3 + column);
                // With firstColumn 1, slots 1, 2, 4, 5, 7 and 8 must all hold the material, and
                // slots 0, 3 and 6 must be empty.
                boolean materialSlot = column == firstColumn || column == firstColumn + 1;
                if (materialSlot) {
                    if (stack == null || stack.func_77973_b() != material) {
                        return false;
                    }
                } else if (stack != null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static final int DOOR_OUTPUT_COUNT = 2;
    private static final int VANILLA_STAIR_OUTPUT_COUNT = 4;
    private static final int BTB_STAIR_OUTPUT_COUNT = 6;
}
