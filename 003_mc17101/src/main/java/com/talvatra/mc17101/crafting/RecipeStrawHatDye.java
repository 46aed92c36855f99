/*
 * Recolours one ModItems.STRAW_HAT with one or more Items.field_151100_aR stacks placed anywhere
 * in the grid. func_77569_a accepts a grid with exactly one hat, at least one of those items and
 * nothing else. func_77572_b then blends the colours onto a copied hat; the hat's current colour
 * is counted only when func_82816_b_ reports one.
 */
package com.talvatra.mc17101.crafting;

import com.talvatra.mc17101.item.ItemStrawHat;
import com.talvatra.mc17101.item.ModItems;

import net.minecraft.block.BlockColored;
import net.minecraft.entity.passive.EntitySheep;
import net.minecraft.init.Items;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.world.World;

public final class RecipeStrawHatDye implements IRecipe {

    /**
     * Null slots are skipped, and a second hat or any other item rejects at once, so a hat plus
     * two of the items matches while a hat alone returns false.
     */
    @Override
    public boolean func_77569_a(InventoryCrafting crafting, World world) {
        boolean sawHat = false;
        boolean sawDye = false;

        for (int i = 0; i < crafting.func_70302_i_(); ++i) {
            ItemStack stack = crafting.func_70301_a(i);
            if (stack == null) {
                continue;
            }

            if (stack.func_77973_b() == ModItems.STRAW_HAT) {
                if (sawHat) {
                    return false;
                }
                sawHat = true;
            } else if (stack.func_77973_b() == Items.field_151100_aR) {
                sawDye = true;
            } else {
                return false;
            }
        }

        return sawHat && sawDye;
    }

    @Override
    public ItemStack func_77572_b(InventoryCrafting crafting) {
        ItemStack hat = null;
        int[] totals = new int[] { 0, 0, 0 };
        int brightest = 0;
        int contributors = 0;
        ItemStrawHat strawHatItem = (ItemStrawHat) ModItems.STRAW_HAT;

        for (int i = 0; i < crafting.func_70302_i_(); ++i) {
            ItemStack stack = crafting.func_70301_a(i);
            if (stack == null) {
                continue;
            }

            int color;
            int red;
            int green;
            int blue;

            if (stack.func_77973_b() == ModItems.STRAW_HAT) {
                // The result is built on the func_77946_l result rather than on the grid stack,
                // with field_77994_a set to 1.
                hat = stack.func_77946_l();
                hat.field_77994_a = 1;
                // An uncoloured hat still becomes the result but adds nothing to the averages.
                if (!strawHatItem.func_82816_b_(stack)) {
                    continue;
                }

                color = strawHatItem.func_82814_b(stack);
            } else {
                // Only the other accepted item can reach here, because this method relies on
                // func_77569_a having filtered the grid; each float channel is scaled by 255 and
                // truncated, so 0.5 gives 127.
                float[] fleece = EntitySheep.field_70898_d[BlockColored.func_150032_b(stack.func_77960_j())];
                color = ((int) (fleece[0] * 255.0F) << 16)
                    | ((int) (fleece[1] * 255.0F) << 8)
                    | (int) (fleece[2] * 255.0F);
            }

            red = (color >> 16) & 255;
            green = (color >> 8) & 255;
            blue = color & 255;
            brightest += Math.max(red, Math.max(green, blue));
            totals[0] += red;
            totals[1] += green;
            totals[2] += blue;
            ++contributors;
        }

        // With a hat present, contributors is zero only when the grid held a single uncoloured hat
        // and nothing else.
        if (hat == null || contributors == 0) {
            return null;
        }

        // Average the colours, then rescale so the peak channel matches the average brightness.
        int averageRed = totals[0] / contributors;
        int averageGreen = totals[1] / contributors;
        int averageBlue = totals[2] / contributors;
        float averageBrightness = (float) brightest / (float) contributors;
        float maxAverage = Math.max(averageRed, Math.max(averageGreen, averageBlue));

        // Example: pure red (255,0,0) and pure blue (0,0,255) give averages (127,0,127),
        // brightness 510/2 = 255 and peak 127, so each nonzero channel becomes 127*255/127 = 255,
        // giving (255,0,255).
        averageRed = (int) ((float) averageRed * averageBrightness / maxAverage);
        averageGreen = (int) ((float) averageGreen * averageBrightness / maxAverage);
        averageBlue = (int) ((float) averageBlue * averageBrightness / maxAverage);

        strawHatItem.func_82813_b(hat, (averageRed << 16) + (averageGreen << 8) + averageBlue);
        return hat;
    }

    @Override
    public int func_77570_a() {
        return 10;
    }

    @Override
    public ItemStack func_77571_b() {
        // No fixed output; the output scans in the sandstone and stair fixes skip recipes whose
        // output is null.
        return null;
    }
}
