// Stand-in for Minecraft 1.7.10: net.minecraft.stats.StatList (no registry serves it); only what this mod uses.
package net.minecraft.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentTranslation;

/** Every registered statistic, by id, and the per-block and per-item statistics. */
public class StatList {
    protected static Map field_75942_a = new HashMap();
    public static List field_75940_b = new ArrayList();
    public static List field_75938_d = new ArrayList();
    public static List field_75939_e = new ArrayList();
    public static final StatBase[] field_75934_C = new StatBase[4096];
    public static final StatBase[] field_75928_D = new StatBase[32000];
    public static final StatBase[] field_75929_E = new StatBase[32000];
    public static final StatBase[] field_75930_F = new StatBase[32000];

    public static StatBase field_75948_k = new StatBasic("stat.playOneMinute",
            new ChatComponentTranslation("stat.playOneMinute"), StatBase.field_75981_i).func_75966_h().func_75971_g();
    public static StatBase field_75945_l = new StatBasic("stat.walkOneCm",
            new ChatComponentTranslation("stat.walkOneCm"), StatBase.field_75979_j).func_75966_h().func_75971_g();

    /**
     * As the game starts: the general statistics (those the mod reads), then, after the game's blocks and items, the
     * mining statistic of each block but air, the use statistic of each item and the break statistic of each
     * damageable one. (Crafting statistics follow the vanilla recipes, which the stand-in has none of.)
     */
    static {
        for (String name : new String[] {"leaveGame", "swimOneCm", "fallOneCm", "climbOneCm", "flyOneCm", "diveOneCm",
                "minecartOneCm", "boatOneCm", "pigOneCm", "horseOneCm", "jump", "drop", "damageDealt", "damageTaken",
                "deaths", "mobKills", "animalsBred", "playerKills", "fishCaught", "junkFished", "treasureFished"}) {
            new StatBasic("stat." + name, new ChatComponentTranslation("stat." + name),
                    name.endsWith("OneCm") ? StatBase.field_75979_j : StatBase.field_75980_h).func_75966_h().func_75971_g();
        }
        // The game's blocks and items (with the blocks' items) are registered first.
        Object[] registeredFirst = {Blocks.field_150350_a, Items.field_151037_a};
        for (Object object : Block.field_149771_c) {
            Block block = (Block) object;
            int id = Block.func_149682_b(block);
            if (id <= 0 || !block.func_149652_G()) continue;
            Item item = Item.func_150898_a(block);
            field_75934_C[id] = new StatCrafting("stat.mineBlock." + id, new ChatComponentTranslation("stat.mineBlock",
                    new ItemStack(item).func_151000_E()), item).func_75971_g();
            field_75939_e.add(field_75934_C[id]);
        }
        for (Object object : Item.field_150901_e) {
            Item item = (Item) object;
            int id = Item.func_150891_b(item);
            if (id <= 0) continue;
            field_75929_E[id] = new StatCrafting("stat.useItem." + id, new ChatComponentTranslation("stat.useItem",
                    new ItemStack(item).func_151000_E()), item).func_75971_g();
            if (!(item instanceof ItemBlock)) field_75938_d.add(field_75929_E[id]);
            if (item.func_77645_m()) field_75930_F[id] = new StatCrafting("stat.breakItem." + id,
                    new ChatComponentTranslation("stat.breakItem", new ItemStack(item).func_151000_E()), item).func_75971_g();
        }
    }

    static void func_151178_a(StatBase stat) {
        if (field_75942_a.containsKey(stat.field_75975_e)) {
            throw new RuntimeException("Duplicate stat id: \"" + stat.field_75975_e + "\"");
        }
        field_75940_b.add(stat);
        field_75942_a.put(stat.field_75975_e, stat);
    }

    public static StatBase func_151177_a(String id) {
        return (StatBase) field_75942_a.get(id);
    }
}
