package com.talvatra.mc17101.core;

import java.util.Random;

import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.play.server.S2APacketParticles;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * Grindstone output rules: enchantments are ground out and 75% of their value is given
 * back as experience, partly as bottles.
 */
public final class Grindstone {

    private Grindstone() {}

    /** Experience worth one bottle — see {@link #bottlesFor(ItemStack)}. */
    public static final double XP_PER_BOTTLE = 7.0;
    /** Share of the enchantment value returned as experience. */
    private static final double XP_SHARE = 0.75;
    /** Most bottles one grind yields. */
    public static final int MAX_BOTTLES = 64;

    /** Test-only: the last {@link #glyphs} call's (toPlayer, rest) split. */
    public static volatile int[] lastGlyphsForTest;
    /** Sends enchantment-glyph particles at the grindstone; a share matching
     *  {@code bottledXp / xp} is aimed at the player, the rest around the grindstone. */
    public static void glyphs(World world, int x, int y, int z,
                       EntityPlayer player, int xp, int bottledXp) {
        if (!(world instanceof WorldServer) || xp <= 0) return;
        // Particle total is 6 + xp/3, clamped to 8..48. For example, xp 30 gives 16, and xp 150
        // gives 56, clamped to 48.
        int total = Math.max(8, Math.min(48, 6 + xp / 3));
        // The ratio is capped at 1. With 16 particles and 14 of 28 xp bottled, 8 go to the player
        // and 8 around the grindstone.
        int toPlayer = player != null && bottledXp > 0
                ? (int) Math.round(total * Math.min(1.0, (double) bottledXp / xp))
                : 0;
        lastGlyphsForTest = new int[] { toPlayer, total - toPlayer };
        Random rnd = world.field_73012_v;
        double srcX = x + 0.5, srcY = y + 1.0, srcZ = z + 0.5;
        for (int i = 0; i < total; i++) {
            double swirlX, swirlY, swirlZ;
            // Only true when toPlayer > 0, which requires a non-null player.
            if (i < toPlayer) {
                // a tight cluster at the player
                swirlX = player.field_70165_t + rnd.nextGaussian() * 0.15;
                swirlY = player.field_70121_D.field_72338_b + 1.0 + rnd.nextGaussian() * 0.15;
                swirlZ = player.field_70161_v + rnd.nextGaussian() * 0.15;
            } else {
                // the rest: wide around the grindstone and above it
                swirlX = srcX + (rnd.nextDouble() - 0.5) * 2.4;
                swirlY = srcY + 0.5 + rnd.nextDouble() * 1.3;
                swirlZ = srcZ + (rnd.nextDouble() - 0.5) * 2.4;
            }
            // the particle sits just above its target, with its offset pointing back to a
            // point at the grindstone
            double ctlX = swirlX;
            double ctlY = swirlY + 1.2;
            double ctlZ = swirlZ;
            double ingX = srcX + (rnd.nextDouble() - 0.5) * 0.6;
            double ingY = srcY + rnd.nextDouble() * 0.2;
            double ingZ = srcZ + (rnd.nextDouble() - 0.5) * 0.6;
            // With count 0 the client spawns one particle and uses the offset, times speed 1.0, as
            // its motion.
            S2APacketParticles pkt = new S2APacketParticles("enchantmenttable",
                (float) ctlX, (float) ctlY, (float) ctlZ,
                (float) (ingX - ctlX), (float) (ingY - ctlY), (float) (ingZ - ctlZ),
                1.0f, 0);
            // send only to players within GLYPH_RANGE of the grindstone
            for (Object obj : ((WorldServer) world).field_73010_i) {
                // Distances are compared squared: a range of 32 means below 1024.
                if (obj instanceof EntityPlayerMP
                        && ((EntityPlayerMP) obj).func_70092_e(srcX, srcY, srcZ) < GLYPH_RANGE * GLYPH_RANGE)
                    ((EntityPlayerMP) obj).field_71135_a.func_147359_a(pkt);
            }
        }
    }
    private static final double GLYPH_RANGE = 32;

    /** The NBT list carrying the grindable enchantments, or {@code null} when there are
     *  none. Enchanted books keep theirs under {@code StoredEnchantments}. */
    public static NBTTagList enchantments(ItemStack input) {
        if (input == null || !input.func_77942_o()) return null;
        String key = input.func_77973_b() == Items.field_151134_bR
                ? "StoredEnchantments" : "ench";
        // Type 9 is an NBT list and type 10 a compound. A key of any other type counts as no
        // enchantments.
        if (!input.func_77978_p().func_150297_b(key, 9)) return null;
        NBTTagList list = input.func_77978_p().func_150295_c(key, 10);
        return list.func_74745_c() == 0 ? null : list;
    }

    /** The grind: enchantments and repair cost stripped. Enchanted books become plain books
     *  keeping a custom name. {@code null} when the input has no enchantments. The input is
     *  never mutated. */
    public static ItemStack result(ItemStack input) {
        if (enchantments(input) == null) return null;
        if (input.func_77973_b() == Items.field_151134_bR) {
            ItemStack out = new ItemStack(Items.field_151122_aG);
            // Only a custom name carries over to the plain book.
            if (input.func_82837_s()) out.func_151001_c(input.func_82833_r());
            return out;
        }
        // Work on a copy, forced to a stack size of 1, so the input stack is left alone.
        ItemStack out = input.func_77946_l();
        out.field_77994_a = 1;
        NBTTagCompound tag = out.func_77978_p();
        tag.func_82580_o("ench");
        tag.func_82580_o("RepairCost");
        // If removing the keys empties the tag, it is dropped entirely, leaving no empty compound
        // behind.
        if (tag.func_82582_d()) out.func_77982_d(null);
        return out;
    }

    /** The experience returned for grinding: levels clamp to [1..maxLevel], each
     *  enchantment's {@code func_77321_a} value summed, scaled by {@link #XP_SHARE}. */
    public static int xpFor(ItemStack input) {
        NBTTagList tags = enchantments(input);
        if (tags == null) return 0;
        int base = 0;
        for (int i = 0; i < tags.func_74745_c(); i++) {
            NBTTagCompound tag = tags.func_150305_b(i);
            int id = tag.func_74765_d("id");
            // Ids outside the registry array, or with no enchantment registered, add nothing.
            if (id < 0 || id >= Enchantment.field_77331_b.length) continue;
            Enchantment ench = Enchantment.field_77331_b[id];
            if (ench == null) continue;
            int level = tag.func_74765_d("lvl");
            // For example, level 0 becomes 1, and level 10 on a max-5 enchantment becomes 5.
            level = Math.max(1, Math.min(level, ench.func_77325_b()));
            base += ench.func_77321_a(level);
        }
        // clamped to [1, MAX_BOTTLES bottles' worth]
        long share = Math.round(base * XP_SHARE);
        // 448 is 64 bottles of 7 xp each. If every entry was skipped, the result is still 1, not
        // 0.
        return (int) Math.max(1L, Math.min(448L, share));
    }

    /** Bottles one grind yields for {@link #xpFor}; 0 when the input has nothing to grind. */
    public static int bottlesFor(ItemStack input) {
        int xp = xpFor(input);
        if (xp == 0) return 0;
        // For example, xp 8 gives 1.14, so 1 bottle, and xp 448 gives exactly 64. The minimum of 1
        // means any grindable input yields at least one bottle.
        return (int) Math.max(1L, Math.min((long) MAX_BOTTLES, Math.round(xp / XP_PER_BOTTLE)));
    }

    /** Experience left over as orbs once {@code bar} of the {@code deposit} wanted bottles
     *  were filled; none once all are filled. */
    public static int orbXp(int base, int deposit, int bar) {
        // For example, base 20 with 2 of 3 bottles filled leaves 20 - 14 = 6 xp as orbs.
        if (bar >= deposit) return 0;
        return Math.max(0, base - (int) Math.round(bar * XP_PER_BOTTLE));
    }
}
