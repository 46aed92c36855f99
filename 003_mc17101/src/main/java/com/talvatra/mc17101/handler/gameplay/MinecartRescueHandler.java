/*
 * When a player attacks an entity, this looks for a minecart holding that entity. If one is found,
 * the attack is cancelled and the cart takes 10 damage, credited to the player. Carts themselves
 * are never redirected. Any other target qualifies only when EntityDuplicateGuard.isValuable
 * accepts it or the player's func_70093_af is true. trappingCart picks the cart, and no state is
 * kept between events.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.handler.entity.EntityDuplicateGuard;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

public final class MinecartRescueHandler {

    private static final float CART_RESCUE_DAMAGE = 10.0F;
    // Margin added around the target's bounds when searching for a nearby cart.
    private static final double OVERLAP_MARGIN = 0.15D;

    @SubscribeEvent
    public void onEntityAttack(AttackEntityEvent event) {
        EntityPlayer player = event.entityPlayer;
        Entity target = event.target;
        if (player == null || target == null || target.field_70170_p == null) return;
        if (target instanceof EntityMinecart) return;
        boolean forced = player.func_70093_af();
        // Either condition is enough; with func_70093_af false, a target that isValuable rejects
        // takes the normal hit.
        if (!forced && !EntityDuplicateGuard.isValuable(target)) return;
        EntityMinecart cart = trappingCart(target);
        if (cart == null) return;
        // Block the normal attack only once a trapping cart has been found.
        event.setCanceled(true);
        // The attack is cancelled in every world, but the cart is damaged only when field_72995_K
        // is false.
        if (!target.field_70170_p.field_72995_K) cart.func_70097_a(DamageSource.func_76365_a(player), CART_RESCUE_DAMAGE);
    }

    // The cart the target rides, otherwise the closest live cart overlapping the slightly expanded target bounds.
    private static EntityMinecart trappingCart(Entity target) {
        if (target.field_70154_o instanceof EntityMinecart) return (EntityMinecart) target.field_70154_o;
        if (target.field_70121_D == null) return null;
        // The margin is added on every side, so each axis grows by 0.3; a 0.6-wide box becomes 0.9
        // wide.
        AxisAlignedBB reach = target.field_70121_D.func_72314_b(OVERLAP_MARGIN, OVERLAP_MARGIN, OVERLAP_MARGIN);
        List<?> nearby = target.field_70170_p.func_72872_a(EntityMinecart.class, reach);
        EntityMinecart best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Object entry : nearby) {
            EntityMinecart cart = (EntityMinecart) entry;
            if (cart.field_70128_L) continue;
            double distance = cart.func_70068_e(target);
            // A strict comparison keeps the earliest of several equally distant carts, in the
            // order the world returned them.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = cart;
            }
        }
        return best;
    }
}
