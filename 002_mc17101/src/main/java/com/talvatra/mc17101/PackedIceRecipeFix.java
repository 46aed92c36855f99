package com.talvatra.mc17101;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Adds a packed ice crafting recipe (9 ice to 1 packed ice) and speeds up
 * mining packed ice with Efficiency pickaxes.
 */
public final class PackedIceRecipeFix {

    private PackedIceRecipeFix() {}

    /**
     * Registers custom packed ice crafting recipe only.
     */
    public static void apply() {
        // Each call adds another copy of this recipe, so call it only once.
        GameRegistry.addShapedRecipe(
                new ItemStack(Blocks.field_150403_cj, 1),
                "III",
                "III",
                "III",
                'I', Blocks.field_150432_aD
        );
    }

    /**
     * Registers our BreakSpeed handler for Efficiency tool speed.
     */
    public static void register() {
        MinecraftForge.EVENT_BUS.register(new BreakSpeedHandler());
    }

    /**
     * Speeds up packed ice mining by 30% for each Efficiency level when using pickaxes.
     */
    public static class BreakSpeedHandler {
        /**
         * LOWEST priority makes this run after other handlers, building on whatever newSpeed they
         * set.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onBreakSpeed(PlayerEvent.BreakSpeed e) {
            // Any throwable is swallowed so a failure here never interrupts block breaking.
            try {
                if (e == null) return;
                if (e.block != Blocks.field_150403_cj) return;

                EntityPlayer player = e.entityPlayer;
                if (player == null) return;

                ItemStack held = player.func_70694_bm();
                if (held == null || !(held.func_77973_b() instanceof ItemPickaxe)) return;

                int eff = EnchantmentHelper.func_77506_a(
                        Enchantment.field_77349_p.field_77352_x, held);
                // Unenchanted pickaxes keep their normal speed.
                if (eff <= 0) return;

                // Uses newSpeed if something has set it positive, otherwise originalSpeed. A
                // non-positive result is left unchanged.
                float base = e.newSpeed > 0f ? e.newSpeed : e.originalSpeed;
                if (base <= 0f) return;

                // Example: base 10 with Efficiency III gives 10 * (1 + 0.9) = 19.
                e.newSpeed = base * (1.0f + 0.30f * eff);
            } catch (Throwable ignored) {
            }
        }
    }
}
