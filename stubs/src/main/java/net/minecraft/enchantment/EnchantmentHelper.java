// Stand-in for Minecraft 1.7.10: net.minecraft.enchantment.EnchantmentHelper (no registry serves it); only what this mod uses.
package net.minecraft.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EntityDamageSource;

/** Reads enchantments from a stack's "ench" list; of the combat hooks only thorns acts in the stand-in. */
public class EnchantmentHelper {
    public static int func_77506_a(int id, ItemStack stack) {
        if (stack == null || !stack.func_77942_o()) return 0;
        NBTTagList list = stack.func_77978_p().func_150295_c("ench", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            if (tag.func_74765_d("id") == id) return tag.func_74765_d("lvl");
        }
        return 0;
    }

    public static Map func_82781_a(ItemStack stack) {
        Map<Integer, Integer> map = new LinkedHashMap<>();
        if (stack == null || !stack.func_77942_o()) return map;
        // Picks the stored list whenever the tag holds one, while Minecraft picks it by whether
        // the item is the enchanted book.
        String key = stack.func_77978_p().func_150297_b("StoredEnchantments", 9) ? "StoredEnchantments" : "ench";
        NBTTagList list = stack.func_77978_p().func_150295_c(key, 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            map.put((int) tag.func_74765_d("id"), (int) tag.func_74765_d("lvl"));
        }
        return map;
    }

    public static boolean func_77502_d(EntityLivingBase entity) {
        return func_77506_a(Enchantment.field_77348_q.field_77352_x, entity.func_70694_bm()) > 0;
    }

    /**
     * Returns the stack unchanged in this stub, while Minecraft adds random enchantments fitting
     * the level.
     */
    public static ItemStack func_77504_a(Random random, ItemStack stack, int level) {
        return stack;
    }

    /**
     * This and the next two give zero whatever the gear, unlike Minecraft, which reads them from
     * the attacker's enchantments.
     */
    public static float func_77512_a(EntityLivingBase attacker, EntityLivingBase target) {
        return 0.0F;
    }

    public static int func_77507_b(EntityLivingBase attacker, EntityLivingBase target) {
        return 0;
    }

    public static int func_90036_a(EntityLivingBase attacker) {
        return 0;
    }

    /** Thorns on the victim's armour hurt the attacker: 15% chance a level, 1 to 4 thorns damage. */
    public static void func_151384_a(EntityLivingBase victim, Entity attacker) {
        for (int slot = 1; slot <= 4 && attacker != null; slot++) {
            int level = func_77506_a(Enchantment.field_92091_k.field_77352_x, victim.func_71124_b(slot));
            if (level > 0 && victim.func_70681_au().nextFloat() < 0.15F * level) {
                attacker.func_70097_a(new EntityDamageSource("thorns", victim), 1 + victim.func_70681_au().nextInt(4));
            }
        }
    }

    public static void func_151385_b(EntityLivingBase attacker, Entity target) {
    }
}
