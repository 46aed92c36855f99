// Stand-in for Minecraft 1.7.10: net.minecraft.item.Item (no registry serves it); only what this mod uses.
package net.minecraft.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.client.model.ModelBiped;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.IIcon;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.util.StatCollector;
import net.minecraft.world.World;

public class Item {
    public static enum ToolMaterial {
        WOOD(59, 2.0F), STONE(131, 4.0F), IRON(250, 6.0F), EMERALD(1561, 8.0F), GOLD(32, 12.0F);

        private int field_78001_f;
        private int field_78002_g;
        private float field_78010_h;

        ToolMaterial(int maxUses, float efficiency) {
            this.field_78002_g = maxUses;
            this.field_78010_h = efficiency;
        }

        public float func_77998_b() {
            return field_78010_h;
        }

        public int func_77997_a() {
            return field_78002_g;
        }
    }

    /** Every item by name and id. */
    public static final RegistryNamespaced field_150901_e = new RegistryNamespaced();
    static final Map<Block, Item> BLOCK_ITEMS = new HashMap<>();
    protected static Random field_77697_d = new Random();

    protected int field_77777_bU = 64;
    private int field_77699_b;
    protected boolean field_77787_bX;
    private CreativeTabs field_77701_a;
    private String field_77774_bZ;
    protected String field_111218_cA;
    protected IIcon field_77791_bV;

    public Item() {
    }

    public static int func_150891_b(Item item) {
        return item == null ? 0 : field_150901_e.func_148757_b(item);
    }

    public static Item func_150899_d(int id) {
        return (Item) field_150901_e.func_148754_a(id);
    }

    /**
     * The item of a block: the one registered with it (see Blocks, GameRegistry), else a new ItemBlock, registered
     * under the block's id and name unless an item holds that name.
     */
    public static Item func_150898_a(Block block) {
        // Minecraft only looks the item up by the block's id and may return null; here a block
        // with no entry in the map gets a new ItemBlock on every call.
        if (block == null) return null;
        Item item = BLOCK_ITEMS.get(block);
        if (item != null) return item;
        item = new ItemBlock(block);
        String name = Block.field_149771_c.func_148750_c(block);
        if (name != null && !field_150901_e.func_148741_d(name)) {
            field_150901_e.func_148756_a(Block.func_149682_b(block), name, item);
        }
        return item;
    }

    public Item func_77625_d(int size) {
        this.field_77777_bU = size;
        return this;
    }

    public int func_77639_j() {
        return field_77777_bU;
    }

    public int getItemStackLimit(ItemStack stack) {
        return func_77639_j();
    }

    public Item func_77656_e(int maxDamage) {
        this.field_77699_b = maxDamage;
        return this;
    }

    public int func_77612_l() {
        return field_77699_b;
    }

    public boolean func_77645_m() {
        return field_77699_b > 0 && !field_77787_bX;
    }

    public Item func_77627_a(boolean hasSubtypes) {
        this.field_77787_bX = hasSubtypes;
        return this;
    }

    public boolean func_77614_k() {
        return field_77787_bX;
    }

    public int func_77647_b(int damage) {
        return 0;
    }

    /**
     * Sets no flag here, so the full-3D check below always gives false; Minecraft sets the flag
     * that check returns.
     */
    public Item func_77664_n() {
        return this;
    }

    public boolean func_77629_n_() {
        return false;
    }

    public Item func_77637_a(CreativeTabs tab) {
        this.field_77701_a = tab;
        return this;
    }

    public CreativeTabs func_77640_w() {
        return field_77701_a;
    }

    public Item func_77655_b(String name) {
        this.field_77774_bZ = name;
        return this;
    }

    public String func_77658_a() {
        return "item." + field_77774_bZ;
    }

    public String func_77667_c(ItemStack stack) {
        return func_77658_a();
    }

    public String func_77653_i(ItemStack stack) {
        return StatCollector.func_74838_a(func_77667_c(stack) + ".name").trim();
    }

    public Item func_111206_d(String textureName) {
        this.field_111218_cA = textureName;
        return this;
    }

    protected String func_111208_A() {
        return field_111218_cA;
    }

    public boolean hasContainerItem(ItemStack stack) {
        return false;
    }

    public ItemStack getContainerItem(ItemStack stack) {
        return null;
    }

    /**
     * Always common here; Minecraft gives rare for an enchanted stack.
     */
    public EnumRarity func_77613_e(ItemStack stack) {
        return EnumRarity.common;
    }

    public EnumAction func_77661_b(ItemStack stack) {
        return EnumAction.none;
    }

    public int func_77626_a(ItemStack stack) {
        return 0;
    }

    public float func_150893_a(ItemStack stack, Block block) {
        return 1.0F;
    }

    public void func_150895_a(Item item, CreativeTabs tab, List list) {
        list.add(new ItemStack(item, 1, 0));
    }

    public boolean func_150892_m(ItemStack stack) {
        return func_150896_i(stack) != null;
    }

    public String func_150896_i(ItemStack stack) {
        return null;
    }

    public boolean func_77648_a(ItemStack stack, EntityPlayer player, World world, int x, int y, int z, int side,
            float hitX, float hitY, float hitZ) {
        return false;
    }

    public ItemStack func_77659_a(ItemStack stack, World world, EntityPlayer player) {
        return stack;
    }

    public ItemStack func_77654_b(ItemStack stack, World world, EntityPlayer player) {
        return stack;
    }

    public void func_77624_a(ItemStack stack, EntityPlayer player, List lines, boolean advanced) {
    }

    /**
     * Empty here, so the icon field stays null unless a subclass sets it; Minecraft registers the
     * texture name as the icon.
     */
    public void func_94581_a(IIconRegister register) {
    }

    /**
     * Reads the icon field directly, so an override of the damage-icon method below is not used;
     * Minecraft calls that method.
     */
    public IIcon func_77618_c(int damage, int pass) {
        return field_77791_bV;
    }

    public boolean func_77623_v() {
        return false;
    }

    public boolean func_82789_a(ItemStack toRepair, ItemStack repair) {
        return false;
    }

    public int func_77619_b() {
        return 0;
    }

    public boolean func_111207_a(ItemStack stack, EntityPlayer player, EntityLivingBase target) {
        return false;
    }

    public void func_77615_a(ItemStack stack, World world, EntityPlayer player, int ticksLeft) {
    }

    public IIcon func_77617_a(int damage) {
        return field_77791_bV;
    }

    public boolean isValidArmor(ItemStack stack, int armorType, Entity entity) {
        return false;
    }

    public int getHarvestLevel(ItemStack stack, String toolClass) {
        return -1;
    }

    public boolean onLeftClickEntity(ItemStack stack, EntityPlayer player, Entity entity) {
        return false;
    }

    public boolean onBlockStartBreak(ItemStack stack, int x, int y, int z, EntityPlayer player) {
        return false;
    }

    public ModelBiped getArmorModel(EntityLivingBase wearer, ItemStack stack, int slot) {
        return null;
    }

    public String getArmorTexture(ItemStack stack, Entity entity, int slot, String type) {
        return null;
    }
}
