/*
 * Registers a shaped recipe that turns nine of block field_150432_aD into one of block
 * field_150403_cj, and adds an event handler that speeds up mining of that output block. apply()
 * adds the recipe to GameRegistry, and register() subscribes a new BreakSpeedHandler on the Forge
 * event bus; each call to register adds another handler instance. The handler runs at HIGH
 * priority and rewrites newSpeed from originalSpeed, so speed changes made by earlier handlers are
 * replaced.
 */
package com.talvatra.mc17101.crafting;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.registry.GameRegistry;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemPickaxe;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Makes packed ice craftable from regular ice in a 3x3 grid, and speeds up its
 * breaking when the player wields an Efficiency pickaxe.
 */
public final class PackedIceRecipeFix {

    private PackedIceRecipeFix() {}

    public static void apply() {
        // The pattern fills every slot, so the recipe can only match a full 3x3 grid.
        GameRegistry.addShapedRecipe(
            new ItemStack(Blocks.field_150403_cj, 1),
            "III", "III", "III",
            'I', Blocks.field_150432_aD
        );
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new BreakSpeedHandler());
    }

    public static final class BreakSpeedHandler {
        private static final float BASE_MULTIPLIER = 1.0f;
        private static final float EFFICIENCY_BONUS_PER_LEVEL = 0.3f;
        private static final float MAX_SPEED = 50.0f;

        @SubscribeEvent(priority = EventPriority.HIGH)
        public void onBreakSpeed(PlayerEvent.BreakSpeed e) {
            try {
                if (e == null) return;
                if (e.block != Blocks.field_150403_cj) return;
                if (e.entityPlayer == null) return;
                ItemStack held = e.entityPlayer.func_70694_bm();
                if (held == null || !(held.func_77973_b() instanceof ItemPickaxe)) return;
                int eff = EnchantmentHelper.func_77506_a(Enchantment.field_77349_p.field_77352_x, held);
                if (eff <= 0) return;
                // Only originalSpeed feeds the formula when it is positive. Example: originalSpeed
                // 8 at level 3 gives 8 * (1 + 0.3 * 3) = 15.2.
                float base = e.originalSpeed > 0 ? e.originalSpeed : e.newSpeed;
                if (base <= 0) return;
                float boosted = base * (1.0f + EFFICIENCY_BONUS_PER_LEVEL * (float) eff);
                // The cap is reached when base is 20 at level 5, since 20 * 2.5 = 50.
                e.newSpeed = Math.min(MAX_SPEED, boosted);
            } catch (Throwable t) {
                OnePointSevenMod.LOG.warn("Failed to adjust packed ice break speed", t);
            }
        }
    }
}
