package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.util.IArrowKnockbackAccess;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.projectile.EntityArrow;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

/**
 * Gives the victim's projectile protection a chance to fully block
 * projectile damage.
 * <p>
 * The enchantment levels on the four armor slots are summed; each level
 * adds a 5 % chance to cancel the attack, capped at 85 %. One roll per
 * attack, not per piece. Arrows with knockback are never blocked.
 * <p>
 * Only damage sources flagged as projectile are considered, and the roll
 * happens server-side on {@link LivingAttackEvent}, before any damage is
 * applied.
 */
public final class ProjectileProtBuffHandler {

    private static final double CHANCE_PER_LEVEL = 0.05D;
    private static final double MAX_CHANCE = 0.85D;

    @SubscribeEvent
    public void onLivingAttack(LivingAttackEvent event) {
        if (!event.source.func_76352_a()) return;
        if (event.entityLiving == null || event.entityLiving.field_70170_p == null) return;
        // The roll happens only on the server, so there is one outcome per attack and the client
        // never cancels.
        if (event.entityLiving.field_70170_p.field_72995_K) return; // server-side roll

        // Arrows with knockback always go through
        if (event.source.func_76364_f() instanceof EntityArrow) {
            EntityArrow arrow = (EntityArrow) event.source.func_76364_f();
            // Every EntityArrow is expected to implement IArrowKnockbackAccess; this cast relies
            // on it.
            if (((IArrowKnockbackAccess) arrow).btb$getKnockbackStrength() > 0) return;
        }

        EntityLivingBase entity = event.entityLiving;
        int total = 0;
        // Armor slots 1..4; levels are summed across all pieces.
        for (int slot = 1; slot <= 4; slot++) {
            // Empty armor slots add no level, so only enchanted pieces count toward the total.
            ItemStack stack = entity.func_71124_b(slot);
            total += EnchantmentHelper.func_77506_a(
                    Enchantment.field_77328_g.field_77352_x,
                    stack);
        }
        if (total == 0) return;
        // Four levels give a 20 % chance; 17 or more levels reach the 85 % cap, so a block is
        // never certain.
        double chance = Math.min(MAX_CHANCE, total * CHANCE_PER_LEVEL);
        if (entity.func_70681_au().nextDouble() < chance) {
            // Fully block the projectile by cancelling the attack event.
            event.setCanceled(true);
        }
    }
}
