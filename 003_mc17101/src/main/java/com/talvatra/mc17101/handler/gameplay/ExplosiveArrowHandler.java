/*
 * Lets the vanilla bow shoot the mod's explosive arrows. When the player has no normal arrows,
 * nocking starts the draw here. On release the vanilla shot is canceled. In its place an explosive
 * arrow is built from the charge, given the bow's enchantments and spawned on the server, and one
 * explosive arrow is taken outside creative mode.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;
import com.talvatra.mc17101.item.ItemExplosiveArrow;
import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.ArrowNockEvent;

public final class ExplosiveArrowHandler {

    private static final float FULL_DRAW_TICKS = 20.0F;
    private static final float MINIMUM_DRAW = 0.1F;
    private static final float ARROW_VELOCITY_MULTIPLIER = 2.0F;

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onArrowNock(ArrowNockEvent event) {
        EntityPlayer player = event.entityPlayer;
        if (!isVanillaBow(event.result) || !hasExplosiveArrow(player)) { return; }

        // The draw is only taken over when the player is neither in creative mode nor carrying
        // normal arrows; canceling stops the bow's own nock handling.
        if (!player.field_71075_bZ.field_75098_d && !player.field_71071_by.func_146028_b(Items.field_151032_g)) {
            player.func_71008_a(event.result, event.result.func_77988_m());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onArrowLoose(ArrowLooseEvent event) {
        EntityPlayer player = event.entityPlayer;
        if (!isVanillaBow(event.bow) || !hasExplosiveArrow(player)) { return; }

        // Canceled before the draw check, so even a too-short release never falls through to a
        // vanilla shot.
        event.setCanceled(true);

        // Worked numbers: charge 10 gives 0.5, then (0.25 + 1.0) / 3 ≈ 0.42. Charge 2 gives 0.07
        // and fires nothing, charge 3 gives about 0.11, and 20 or more ticks clamps to 1.
        float draw = event.charge / FULL_DRAW_TICKS;
        draw = (draw * draw + draw * 2.0F) / 3.0F;
        if (draw < MINIMUM_DRAW) { return; }
        if (draw > 1.0F) { draw = 1.0F; }

        World world = player.field_70170_p;
        if (!world.field_72995_K) {
            // Speed is twice the draw, so a full draw launches at 2.0.
            EntityExplosiveArrow arrow = new EntityExplosiveArrow(world, player, draw * ARROW_VELOCITY_MULTIPLIER);
            // Only an exactly full draw, 20 or more ticks, makes the arrow critical.
            if (draw == 1.0F) {
                arrow.func_70243_d(true);
            }
            applyArrowEnchantments(arrow, event.bow);
            world.func_72838_d(arrow);
        }

        // Bow damage, the sound and arrow consumption run on both sides, outside the server-only
        // spawn.
        event.bow.func_77972_a(1, player);
        world.func_72956_a(player, "random.bow", 1.0F, ItemExplosiveArrow.getBowSoundPitch(draw));

        if (!player.field_71075_bZ.field_75098_d) {
            player.field_71071_by.func_146026_a(ModItems.EXPLOSIVE_ARROW);
        }
    }

    /**
     * Power adds 0.5 per level plus 0.5 to base damage, so Power III adds 2.0. Punch sets
     * knockback to its level, and Flame sets the arrow on fire with a value of 100.
     */
    private static void applyArrowEnchantments(EntityExplosiveArrow arrow, ItemStack bow) {
        int powerLevel = EnchantmentHelper.func_77506_a(Enchantment.field_77345_t.field_77352_x, bow);
        if (powerLevel > 0) {
            arrow.func_70239_b(arrow.func_70242_d() + powerLevel * 0.5 + 0.5);
        }

        int punchLevel = EnchantmentHelper.func_77506_a(Enchantment.field_77344_u.field_77352_x, bow);
        if (punchLevel > 0) {
            arrow.func_70240_a(punchLevel);
        }

        if (EnchantmentHelper.func_77506_a(Enchantment.field_77343_v.field_77352_x, bow) > 0) {
            arrow.func_70015_d(100);
        }
    }

    private static boolean isVanillaBow(ItemStack stack) {
        return stack != null && stack.func_77973_b() == Items.field_151031_f;
    }

    private static boolean hasExplosiveArrow(EntityPlayer player) {
        // If ModItems.EXPLOSIVE_ARROW is null this returns false, and both handlers leave the
        // event alone.
        return ModItems.EXPLOSIVE_ARROW != null && player.field_71071_by.func_146028_b(ModItems.EXPLOSIVE_ARROW);
    }

}
