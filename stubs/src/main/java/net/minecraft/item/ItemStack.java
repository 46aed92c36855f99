// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemStack (no registry serves it); only what this mod uses.
package net.minecraft.item;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;

/** An item, a count, a damage value and an optional tag. */
public final class ItemStack {
    public int field_77994_a;
    public int field_77992_b;
    public NBTTagCompound field_77990_d;
    private Item field_151002_e;
    private int field_77991_e;

    public ItemStack(Block block) {
        this(block, 1);
    }

    public ItemStack(Block block, int count) {
        this(block, count, 0);
    }

    public ItemStack(Block block, int count, int damage) {
        this(Item.func_150898_a(block), count, damage);
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, 0);
    }

    public ItemStack(Item item, int count, int damage) {
        this.field_151002_e = item;
        this.field_77994_a = count;
        this.field_77991_e = Math.max(0, damage);
    }

    private ItemStack() {
    }

    public static ItemStack func_77949_a(NBTTagCompound tag) {
        ItemStack stack = new ItemStack();
        stack.func_77963_c(tag);
        return stack.field_151002_e != null ? stack : null;
    }

    public void func_77963_c(NBTTagCompound tag) {
        this.field_151002_e = Item.func_150899_d(tag.func_74765_d("id"));
        this.field_77994_a = tag.func_74771_c("Count");
        this.field_77991_e = Math.max(0, tag.func_74765_d("Damage"));
        this.field_77990_d = tag.func_150297_b("tag", 10) ? tag.func_74775_l("tag") : null;
    }

    public NBTTagCompound func_77955_b(NBTTagCompound tag) {
        tag.func_74777_a("id", (short) Item.func_150891_b(field_151002_e));
        tag.func_74774_a("Count", (byte) field_77994_a);
        tag.func_74777_a("Damage", (short) field_77991_e);
        if (field_77990_d != null) tag.func_74782_a("tag", field_77990_d);
        return tag;
    }

    public void func_150996_a(Item item) {
        this.field_151002_e = item;
    }

    public Item func_77973_b() {
        return field_151002_e;
    }

    public int func_77960_j() {
        return field_77991_e;
    }

    public void func_77964_b(int damage) {
        this.field_77991_e = Math.max(0, damage);
    }

    public int func_77958_k() {
        return field_151002_e.func_77612_l();
    }

    public boolean func_77984_f() {
        // Only the item is asked here, whereas the game's ItemStack also treats a stack whose tag
        // sets Unbreakable as not damageable.
        return field_151002_e.func_77645_m();
    }

    public boolean func_77981_g() {
        return field_151002_e.func_77614_k();
    }

    public int func_77976_d() {
        return field_151002_e.getItemStackLimit(this);
    }

    public boolean func_77985_e() {
        return func_77976_d() > 1 && (!func_77984_f() || field_77991_e == 0);
    }

    /** Damages a damageable stack; at the end of its uses the stack is used up. */
    public void func_77972_a(int amount, EntityLivingBase user) {
        // This stub ignores the user and Unbreaking, whereas the game's ItemStack leaves a
        // creative player's item unharmed and lets func_96631_a cancel some points of damage.
        if (!func_77984_f()) return;
        field_77991_e += amount;
        if (field_77991_e > func_77958_k()) {
            field_77994_a--;
            if (field_77994_a < 0) field_77994_a = 0;
            field_77991_e = 0;
        }
    }

    /** Adds damage; returns whether the stack is used up. */
    public boolean func_96631_a(int amount, Random random) {
        // The random source is unused here, whereas the game's ItemStack uses it to let Unbreaking
        // cancel some points of damage before adding the rest.
        if (!func_77984_f()) return false;
        field_77991_e += amount;
        return field_77991_e > func_77958_k();
    }

    public boolean func_77942_o() {
        return field_77990_d != null;
    }

    public NBTTagCompound func_77978_p() {
        return field_77990_d;
    }

    public void func_77982_d(NBTTagCompound tag) {
        this.field_77990_d = tag;
    }

    public void func_77983_a(String key, NBTBase value) {
        if (field_77990_d == null) field_77990_d = new NBTTagCompound();
        field_77990_d.func_74782_a(key, value);
    }

    public ItemStack func_77946_l() {
        ItemStack copy = new ItemStack(field_151002_e, field_77994_a, field_77991_e);
        if (field_77990_d != null) copy.field_77990_d = (NBTTagCompound) field_77990_d.func_74737_b();
        return copy;
    }

    public ItemStack func_77979_a(int amount) {
        ItemStack split = new ItemStack(field_151002_e, amount, field_77991_e);
        if (field_77990_d != null) split.field_77990_d = (NBTTagCompound) field_77990_d.func_74737_b();
        field_77994_a -= amount;
        return split;
    }

    public String func_77977_a() {
        return field_151002_e.func_77667_c(this);
    }

    public String func_82833_r() {
        if (func_82837_s()) return field_77990_d.func_74775_l("display").func_74779_i("Name");
        return field_151002_e.func_77653_i(this);
    }

    public boolean func_82837_s() {
        return field_77990_d != null && field_77990_d.func_150297_b("display", 10)
                && field_77990_d.func_74775_l("display").func_150297_b("Name", 8);
    }

    public ItemStack func_151001_c(String name) {
        if (field_77990_d == null) field_77990_d = new NBTTagCompound();
        if (!field_77990_d.func_150297_b("display", 10)) field_77990_d.func_74782_a("display", new NBTTagCompound());
        field_77990_d.func_74775_l("display").func_74778_a("Name", name);
        return this;
    }

    public int func_82838_A() {
        return field_77990_d != null && field_77990_d.func_150297_b("RepairCost", 3) ? field_77990_d.func_74762_e("RepairCost") : 0;
    }

    public void func_82841_c(int cost) {
        if (field_77990_d == null) field_77990_d = new NBTTagCompound();
        field_77990_d.func_74768_a("RepairCost", cost);
    }

    public void func_77966_a(Enchantment enchantment, int level) {
        if (field_77990_d == null) field_77990_d = new NBTTagCompound();
        if (!field_77990_d.func_150297_b("ench", 9)) field_77990_d.func_74782_a("ench", new NBTTagList());
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74777_a("id", (short) enchantment.field_77352_x);
        tag.func_74777_a("lvl", (short) level);
        field_77990_d.func_150295_c("ench", 10).func_74742_a(tag);
    }

    public boolean func_77948_v() {
        // This stub also needs a non-empty list, whereas the game's ItemStack counts any "ench"
        // list as enchanted, even an empty one.
        return field_77990_d != null && field_77990_d.func_150297_b("ench", 9)
                && field_77990_d.func_150295_c("ench", 10).func_74745_c() > 0;
    }

    public EnumRarity func_77953_t() {
        return field_151002_e.func_77613_e(this);
    }

    public int func_94608_d() {
        return field_151002_e instanceof ItemBlock ? 0 : 1;
    }

    public int func_77988_m() {
        return field_151002_e.func_77626_a(this);
    }

    public boolean func_77943_a(EntityPlayer player, World world, int x, int y, int z, int side, float hitX, float hitY,
            float hitZ) {
        return field_151002_e.func_77648_a(this, player, world, x, y, z, side, hitX, hitY, hitZ);
    }

    public ItemStack func_77957_a(World world, EntityPlayer player) {
        return field_151002_e.func_77659_a(this, world, player);
    }

    public ItemStack func_77950_b(World world, EntityPlayer player) {
        return field_151002_e.func_77654_b(this, world, player);
    }

    public boolean func_77969_a(ItemStack other) {
        return other != null && field_151002_e == other.field_151002_e && field_77991_e == other.field_77991_e;
    }

    public static boolean func_77970_a(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        if (a.field_77990_d == null) return b.field_77990_d == null;
        return a.field_77990_d.equals(b.field_77990_d);
    }

    public static boolean func_77989_b(ItemStack a, ItemStack b) {
        if (a == null || b == null) return a == b;
        return a.field_77994_a == b.field_77994_a && a.func_77969_a(b) && func_77970_a(a, b);
    }

    /** The display name in brackets, as chat shows a stack. */
    public IChatComponent func_151000_E() {
        // This is plain text only, whereas the game's ItemStack also colours it by rarity,
        // italicises a renamed stack and adds a hover event showing the item.
        return new ChatComponentText("[" + func_82833_r() + "]");
    }

    @Override
    public String toString() {
        return field_77994_a + "x" + (field_151002_e == null ? "null" : field_151002_e.func_77658_a()) + "@" + field_77991_e;
    }
}
