/*
 * Ties knockback resistance and explosion push to the summed level of Enchantment.field_77327_f
 * across equipment slots 1 to 4. Each server-side END-phase player tick builds a fingerprint of
 * the func_70035_c stacks. The attribute modifier is recomputed only when that fingerprint differs
 * from the one stored for the player. explosionPushFactor turns the same level sum into a
 * multiplier for callers. The Detonate handler removes qualifying item entities from the
 * explosion's affected list.
 */
package com.talvatra.mc17101.handler.gameplay;

import com.talvatra.mc17101.canvas.CanvasItem;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.world.ExplosionEvent;

public final class BlastProtBuffHandler {

    private static final int MAX_TOTAL_LEVELS = 16;
    // Knockback resistance per Blast Protection level summed over all armor; 16 levels give full resistance.
    private static final double KNOCKBACK_RESIST_PER_LEVEL = 0.0625;
    private static final UUID MODIFIER_UUID = UUID.fromString("8b0e4c2a-5b67-4cf4-9a1e-b1c3d4e5f601");
    private static final String MODIFIER_NAME = "BlastProtKnockbackResist";

    /**
     * Weak keys let an entry go once its player object is no longer reachable elsewhere. The value
     * is the last fingerprint seen for that player.
     */
    private final Map<EntityPlayer, Integer> lastArmorHash = new WeakHashMap<>();

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player == null || event.player.field_70170_p == null) return;
        if (event.player.field_70170_p.field_72995_K) return; // server-side only

        EntityPlayer player = event.player;
        int hash = computeArmorHash(player);
        Integer prev = lastArmorHash.get(player);
        // A player's first tick has no stored value and always continues. After that, an unchanged
        // fingerprint skips all attribute work.
        if (prev != null && prev == hash) return;

        lastArmorHash.put(player, hash);

        int totalLevels = blastProtectionLevels(player);

        IAttributeInstance attr = player.func_110148_a(SharedMonsterAttributes.field_111266_c);
        AttributeModifier existing = attr.func_111127_a(MODIFIER_UUID);

        // Capped at 1.0: 8 levels give 0.5, and 16 or more give 1.0.
        double desired = Math.min(1.0, totalLevels * KNOCKBACK_RESIST_PER_LEVEL);

        // Exact double comparison holds because desired is computed the same way each time from an
        // integer count.
        if (existing != null && existing.func_111164_d() == desired) return;
        // The old modifier is removed before a new one with the same UUID is added. The fixed UUID
        // is how func_111127_a finds it again on the next change.
        if (existing != null) {
            attr.func_111124_b(existing);
        }
        // With zero levels no modifier is added, so taking off all such armor leaves the attribute
        // unmodified.
        if (desired > 0.0) {
            attr.func_111121_a(new AttributeModifier(MODIFIER_UUID, MODIFIER_NAME, desired, 0).func_111168_a(false));
        }
    }

    public static int blastProtectionLevels(EntityLivingBase entity) {
        int total = 0;
        for (int slot = 1; slot <= 4; slot++) {
            ItemStack stack = entity.func_71124_b(slot);
            if (stack == null) continue;
            total += EnchantmentHelper.func_77506_a(Enchantment.field_77327_f.field_77352_x, stack);
        }
        return total;
    }

    public static double explosionPushFactor(Entity entity) {
        if (!(entity instanceof EntityLivingBase)) return 1.0;
        int levels = blastProtectionLevels((EntityLivingBase) entity);
        if (levels <= 0) return 1.0;
        // Returns the remaining share of push. For example, 4 levels give 1.0 - 0.25 = 0.75, and
        // 16 or more give 0.0; non-living entities and zero levels get 1.0.
        return 1.0 - Math.min(1.0, levels * KNOCKBACK_RESIST_PER_LEVEL);
    }

    private static int computeArmorHash(EntityPlayer player) {
        int hash = 0;
        ItemStack[] stacks = player.func_70035_c();
        if (stacks == null) return hash;
        for (ItemStack stack : stacks) {
            // Identity hashes make the fingerprint change when a slot holds a different stack
            // object or becomes empty.
            hash = hash * 31 + (stack == null ? 0 : System.identityHashCode(stack));
        }
        return hash;
    }

    @SubscribeEvent
    public void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Iterator<Entity> it = event.getAffectedEntities().iterator();
        while (it.hasNext()) {
            Entity e = it.next();
            if (!(e instanceof EntityItem)) continue;
            ItemStack stack = ((EntityItem) e).func_92059_d();
            // Dropped items with Blast Protection or canvas data are kept out of the explosion.
            if (EnchantmentHelper.func_77506_a(Enchantment.field_77327_f.field_77352_x, stack) > 0
                    || CanvasItem.tag(stack) != null) {
                // Removes through the iterator so the affected list can be changed while it is
                // being walked.
                it.remove();
            }
        }
    }
}
