// Stand-in for Minecraft 1.7.10: net.minecraft.stats.Achievement (no registry serves it); only what this mod uses.
package net.minecraft.stats;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.StatCollector;

/** An achievement at a place on the achievements screen, under a parent. */
public class Achievement extends StatBase {
    public final int field_75993_a;
    public final int field_75991_b;
    public final Achievement field_75992_c;
    private final String field_75996_k;
    public final ItemStack field_75990_d;
    private boolean field_75995_m;

    public Achievement(String id, String name, int column, int row, Item icon, Achievement parent) {
        this(id, name, column, row, new ItemStack(icon), parent);
    }

    public Achievement(String id, String name, int column, int row, Block icon, Achievement parent) {
        this(id, name, column, row, new ItemStack(icon), parent);
    }

    /**
     * Unlike the game's constructor, this one leaves AchievementList's display bounds unwidened by
     * the column and row.
     */
    public Achievement(String id, String name, int column, int row, ItemStack icon, Achievement parent) {
        super(id, new ChatComponentTranslation("achievement." + name));
        this.field_75990_d = icon;
        this.field_75996_k = "achievement." + name + ".desc";
        this.field_75993_a = column;
        this.field_75991_b = row;
        this.field_75992_c = parent;
    }

    /**
     * The game marks the achievement independent here; this stub keeps no such flag.
     */
    @Override
    public Achievement func_75966_h() {
        return this;
    }

    public Achievement func_75987_b() {
        this.field_75995_m = true;
        return this;
    }

    public boolean func_75984_f() {
        return field_75995_m;
    }

    @Override
    public Achievement func_75971_g() {
        super.func_75971_g();
        AchievementList.field_76007_e.add(this);
        return this;
    }

    @Override
    public boolean func_75967_d() {
        return true;
    }

    public String func_75989_e() {
        return StatCollector.func_74838_a(field_75996_k);
    }
}
