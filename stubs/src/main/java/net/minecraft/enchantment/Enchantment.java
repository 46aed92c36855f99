// Stand-in for Minecraft 1.7.10: net.minecraft.enchantment.Enchantment (no registry serves it); only what this mod uses.
package net.minecraft.enchantment;

import net.minecraft.item.ItemStack;
import net.minecraft.util.StatCollector;

/** An enchantment kind with its id, weight and top level. */
public class Enchantment {
    public static final Enchantment[] field_77331_b = new Enchantment[256];

    public static final Enchantment field_77332_c = new Enchantment(0, 10, "protect.all", 4);
    public static final Enchantment field_77329_d = new Enchantment(1, 5, "protect.fire", 4);
    public static final Enchantment field_77330_e = new Enchantment(2, 5, "protect.fall", 4);
    public static final Enchantment field_77327_f = new Enchantment(3, 2, "protect.explosion", 4);
    public static final Enchantment field_77328_g = new Enchantment(4, 5, "protect.projectile", 4);
    public static final Enchantment field_77340_h = new Enchantment(5, 2, "oxygen", 3);
    public static final Enchantment field_77341_i = new Enchantment(6, 2, "waterWorker", 1);
    public static final Enchantment field_92091_k = new Enchantment(7, 1, "thorns", 3);
    public static final Enchantment field_77338_j = new Enchantment(16, 10, "damage.all", 5);
    public static final Enchantment field_77339_k = new Enchantment(17, 5, "damage.undead", 5);
    public static final Enchantment field_77336_l = new Enchantment(18, 5, "damage.arthropods", 5);
    public static final Enchantment field_77337_m = new Enchantment(19, 5, "knockback", 2);
    public static final Enchantment field_77334_n = new Enchantment(20, 2, "fire", 2);
    public static final Enchantment field_77335_o = new Enchantment(21, 2, "lootBonus", 3);
    public static final Enchantment field_77349_p = new Enchantment(32, 10, "digging", 5);
    public static final Enchantment field_77348_q = new Enchantment(33, 1, "untouching", 1);
    public static final Enchantment field_77347_r = new Enchantment(34, 5, "durability", 3);
    public static final Enchantment field_77346_s = new Enchantment(35, 2, "lootBonusDigger", 3);
    public static final Enchantment field_77345_t = new Enchantment(48, 10, "arrowDamage", 5);
    public static final Enchantment field_77344_u = new Enchantment(49, 2, "arrowKnockback", 2);
    public static final Enchantment field_77343_v = new Enchantment(50, 2, "arrowFire", 1);
    public static final Enchantment field_77342_w = new Enchantment(51, 1, "arrowInfinite", 1);
    public static final Enchantment field_151370_z = new Enchantment(61, 2, "lootBonusFishing", 3);
    public static final Enchantment field_151369_A = new Enchantment(62, 2, "fishingSpeed", 3);

    public final int field_77352_x;
    private final int field_77354_a;
    protected String field_77350_z;
    private final int maxLevel;

    protected Enchantment(int id, int weight, String name, int maxLevel) {
        this.field_77352_x = id;
        this.field_77354_a = weight;
        this.field_77350_z = name;
        this.maxLevel = maxLevel;
        // A taken id is silently overwritten in this stub, while Minecraft throws
        // IllegalArgumentException for a duplicate enchantment id.
        field_77331_b[id] = this;
    }

    public int func_77324_c() {
        return field_77354_a;
    }

    public int func_77325_b() {
        return maxLevel;
    }

    public int func_77321_a(int level) {
        return 1 + level * 10;
    }

    public String func_77320_a() {
        return "enchantment." + field_77350_z;
    }

    public String func_77316_c(int level) {
        return StatCollector.func_74838_a(func_77320_a()) + " " + StatCollector.func_74838_a("enchantment.level." + level);
    }

    public boolean func_77326_a(Enchantment other) {
        return this != other;
    }

    public boolean func_92089_a(ItemStack stack) {
        // Always true in this stub; Minecraft asks the enchantment's type whether it can go on the
        // stack's item.
        return true;
    }
}
