/*
 * Handles the shears' block-break hook: unless either flag checked first is set, a shearable block
 * that accepts the shears has its onSheared drops spawned as item entities, a StatList entry
 * bumped and its position marked in BlockBreakMarker.SHEARED, after which the stack takes damage.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.BlockBreakMarker;

import java.util.ArrayList;

import net.minecraft.block.Block;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.enchantment.EnchantmentHelper;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemShears;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.StatList;
import net.minecraftforge.common.IShearable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * Overwrites {@link ItemShears#onBlockStartBreak} to shear the block, drop the
 * results, mark the block as sheared and consume one durability per call.
 *
 * <p>Shear <em>action</em> stats are counted by
 * {@link MixinItemShearsActionStats}, which wraps {@code onSheared} inside
 * {@code itemInteractionForEntity}.
 */
@Mixin(ItemShears.class)
public abstract class MixinItemShearsBlockDamage extends Item {

    @Overwrite(remap = false)
    public boolean onBlockStartBreak(ItemStack itemStack, int x, int y, int z, EntityPlayer player) {
        // Either flag set returns false with no shearing and no damage to the stack.
        if (player.field_70170_p.field_72995_K || player.field_71075_bZ.field_75098_d) return false;
        Block block = player.field_70170_p.func_147439_a(x, y, z);
        if (block instanceof IShearable) {
            IShearable target = (IShearable) block;
            if (target.isShearable(itemStack, player.field_70170_p, x, y, z)) {
                // The last argument is the stack's level of the enchantment
                // Enchantment.field_77346_s.
                ArrayList<ItemStack> drops = target.onSheared(itemStack, player.field_70170_p, x, y, z,
                        EnchantmentHelper.func_77506_a(Enchantment.field_77346_s.field_77352_x, itemStack));
                for (ItemStack stack : drops) {
                    float spread = 0.7F;
                    // Each offset uses field_77697_d, inherited from Item: nextFloat * 0.7 + 0.15,
                    // so drops land between 0.15 and 0.85 into the block; nextFloat 0.5 gives 0.5,
                    // the centre.
                    double dx = field_77697_d.nextFloat() * spread + (1.0F - spread) * 0.5;
                    double dy = field_77697_d.nextFloat() * spread + (1.0F - spread) * 0.5;
                    double dz = field_77697_d.nextFloat() * spread + (1.0F - spread) * 0.5;
                    EntityItem entityitem = new EntityItem(player.field_70170_p, x + dx, y + dy, z + dz, stack);
                    entityitem.field_145804_b = 10;
                    player.field_70170_p.func_72838_d(entityitem);
                }
                // Indexed by the block's id, and reached only when shearing actually happened.
                player.func_71064_a(StatList.field_75934_C[Block.func_149682_b(block)], 1);
                BlockBreakMarker.SHEARED.mark(player.field_70170_p, x, y, z);
            }
        }
        // Consume one durability.
        itemStack.func_77972_a(1, player);
        // Damage applies even when the block was not shearable; every path returns false.
        return false;
    }
}
