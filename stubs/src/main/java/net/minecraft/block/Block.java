// Stand-in for Minecraft 1.7.10: net.minecraft.block.Block (no registry serves it); only what this mod uses.
package net.minecraft.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.block.material.Material;
import net.minecraft.client.renderer.texture.IIconRegister;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EnumCreatureType;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.IIcon;
import net.minecraft.util.RegistryNamespaced;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.common.util.ForgeDirection;

public class Block {
    public static class SoundType {
        public final String field_150501_a;
        public final float field_150499_b;
        public final float field_150500_c;

        public SoundType(String name, float volume, float frequency) {
            this.field_150501_a = name;
            this.field_150499_b = volume;
            this.field_150500_c = frequency;
        }

        public float func_150497_c() {
            return field_150499_b;
        }

        public float func_150494_d() {
            return field_150500_c;
        }

        public String func_150495_a() {
            return "dig." + field_150501_a;
        }

        public String func_150498_e() {
            return "step." + field_150501_a;
        }

        public String func_150496_b() {
            return func_150495_a();
        }
    }

    public static final RegistryNamespaced field_149771_c = new RegistryNamespaced();

    public static final SoundType field_149769_e = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType field_149766_f = new SoundType("wood", 1.0F, 1.0F);
    public static final SoundType field_149779_h = new SoundType("grass", 1.0F, 1.0F);
    public static final SoundType field_149780_i = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType field_149777_j = new SoundType("stone", 1.0F, 1.5F);
    public static final SoundType field_149778_k = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType field_149775_l = new SoundType("cloth", 1.0F, 1.0F);
    public static final SoundType field_149776_m = new SoundType("sand", 1.0F, 1.0F);

    protected Material field_149764_J;
    public SoundType field_149762_H = field_149780_i;
    public float field_149765_K = 0.6F;
    protected IIcon field_149761_L;
    protected String field_149768_d;
    protected float field_149782_v;
    protected float field_149781_w;
    private String unlocalizedName = "";
    private CreativeTabs creativeTab;
    private final String[] harvestTool = new String[16];
    private final int[] harvestLevel = new int[16];

    public Block(Material material) {
        this.field_149764_J = material;
        java.util.Arrays.fill(harvestLevel, -1);
    }

    public static int func_149682_b(Block block) {
        return field_149771_c.func_148757_b(block);
    }

    public static Block func_149729_e(int id) {
        Block air = Blocks.field_150350_a;
        Block block = (Block) field_149771_c.func_148754_a(id);
        return block == null ? air : block;
    }

    public static Block func_149634_a(Item item) {
        return item instanceof ItemBlock ? ((ItemBlock) item).field_150939_a : Blocks.field_150350_a;
    }

    public Block func_149663_c(String name) {
        this.unlocalizedName = name;
        return this;
    }

    public String func_149739_a() {
        return "tile." + unlocalizedName;
    }

    /**
     * Returns the bare name set above, whereas the game returns the translation of
     * "tile.<name>.name".
     */
    public String func_149732_F() {
        return unlocalizedName;
    }

    public Block func_149658_d(String textureName) {
        this.field_149768_d = textureName;
        return this;
    }

    public Block func_149711_c(float hardness) {
        this.field_149782_v = hardness;
        return this;
    }

    public Block func_149752_b(float resistance) {
        this.field_149781_w = resistance * 3.0F;
        return this;
    }

    public Block func_149672_a(SoundType sound) {
        this.field_149762_H = sound;
        return this;
    }

    public Block func_149647_a(CreativeTabs tab) {
        this.creativeTab = tab;
        return this;
    }

    public CreativeTabs func_149708_J() {
        return creativeTab;
    }

    /**
     * The random-tick, light-level and light-opacity setters here and below store nothing, unlike
     * the game; the light getters further down always give 0.
     */
    public Block func_149675_a(boolean tickRandomly) {
        return this;
    }

    public Block func_149715_a(float light) {
        return this;
    }

    public Block func_149713_g(int opacity) {
        return this;
    }

    /**
     * Bounds are not stored in this stub, so the bound getters give fixed 0 and 1 and the
     * bounding-box methods below give null, unlike the game.
     */
    public final void func_149676_a(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    public double func_149704_x() {
        return 0.0D;
    }

    public double func_149753_y() {
        return 1.0D;
    }

    public Material func_149688_o() {
        return field_149764_J;
    }

    public int func_149645_b() {
        return 0;
    }

    /** Whether the block has statistics: every block here does. */
    public boolean func_149652_G() {
        return true;
    }

    public int func_149656_h() {
        return 0;
    }

    /** A full opaque cube; air is none. */
    public boolean func_149662_c() {
        return field_149764_J != Material.field_151579_a;
    }

    public boolean func_149686_d() {
        return true;
    }

    public boolean func_149721_r() {
        return true;
    }

    public boolean func_149744_f() {
        return false;
    }

    public boolean func_149740_M() {
        return false;
    }

    protected boolean func_149700_E() {
        return false;
    }

    public void func_149666_a(Item item, CreativeTabs tab, List list) {
    }

    public AxisAlignedBB func_149668_a(World world, int x, int y, int z) {
        return null;
    }

    public AxisAlignedBB func_149633_g(World world, int x, int y, int z) {
        return null;
    }

    public void func_149670_a(World world, int x, int y, int z, Entity entity) {
    }

    public void func_149743_a(World world, int x, int y, int z, AxisAlignedBB mask, List list, Entity entity) {
    }

    public void func_149699_a(World world, int x, int y, int z, EntityPlayer player) {
    }

    public void func_149746_a(World world, int x, int y, int z, Entity entity, float fallDistance) {
    }

    public int func_149677_c(IBlockAccess world, int x, int y, int z) {
        return 0;
    }

    public int func_149720_d(IBlockAccess world, int x, int y, int z) {
        return 16777215;
    }

    public void func_149719_a(IBlockAccess world, int x, int y, int z) {
    }

    public void func_149683_g() {
    }

    public boolean func_149646_a(IBlockAccess world, int x, int y, int z, int side) {
        return true;
    }

    public int func_149701_w() {
        return 0;
    }

    public IIcon func_149691_a(int side, int meta) {
        return field_149761_L;
    }

    public IIcon func_149733_h(int side) {
        return func_149691_a(side, 0);
    }

    /**
     * Registers no icon, so the icon stays null unless a subclass sets it; the game registers the
     * texture name here.
     */
    public void func_149651_a(IIconRegister register) {
    }

    /**
     * May give null here; the game substitutes a missing-icon name when none was set.
     */
    public String func_149702_O() {
        return field_149768_d;
    }

    /** The block drops its own item. */
    public Item func_149650_a(int meta, Random random, int fortune) {
        return Item.func_150898_a(this);
    }

    public int func_149692_a(int meta) {
        return 0;
    }

    /**
     * The dropping and harvesting methods here do nothing and getDrops gives an empty list,
     * whereas the game spawns the dropped items.
     */
    public void func_149690_a(World world, int x, int y, int z, int meta, float chance, int fortune) {
    }

    public final void func_149697_b(World world, int x, int y, int z, int meta, int fortune) {
    }

    protected void func_149642_a(World world, int x, int y, int z, ItemStack stack) {
    }

    public void func_149636_a(World world, EntityPlayer player, int x, int y, int z, int meta) {
    }

    public float func_149712_f(World world, int x, int y, int z) {
        return field_149782_v;
    }

    /**
     * Always 0 in this stub; the game derives it from the hardness and the player's tool.
     */
    public float func_149737_a(EntityPlayer player, World world, int x, int y, int z) {
        return 0.0F;
    }

    public int func_149709_b(IBlockAccess world, int x, int y, int z, int side) {
        return 0;
    }

    public int func_149748_c(IBlockAccess world, int x, int y, int z, int side) {
        return 0;
    }

    public int func_149736_g(World world, int x, int y, int z, int side) {
        return 0;
    }

    public boolean func_149727_a(World world, int x, int y, int z, EntityPlayer player, int side, float hitX, float hitY, float hitZ) {
        return false;
    }

    public boolean func_149742_c(World world, int x, int y, int z) {
        return true;
    }

    public boolean func_149718_j(World world, int x, int y, int z) {
        return true;
    }

    public int func_149660_a(World world, int x, int y, int z, int side, float hitX, float hitY, float hitZ, int meta) {
        return meta;
    }

    public void func_149689_a(World world, int x, int y, int z, EntityLivingBase placer, ItemStack stack) {
    }

    public void func_149674_a(World world, int x, int y, int z, Random random) {
    }

    public void func_149695_a(World world, int x, int y, int z, Block neighbor) {
    }

    public void func_149726_b(World world, int x, int y, int z) {
    }

    public void func_149749_a(World world, int x, int y, int z, Block block, int meta) {
    }

    public void setHarvestLevel(String toolClass, int level) {
        for (int m = 0; m < 16; m++) {
            harvestTool[m] = toolClass;
            harvestLevel[m] = level;
        }
    }

    public String getHarvestTool(int meta) {
        return harvestTool[meta];
    }

    public int getHarvestLevel(int meta) {
        return harvestLevel[meta];
    }

    /**
     * Always true here; Forge checks the player's tool against the harvest tool and level.
     */
    public boolean canHarvestBlock(EntityPlayer player, int meta) {
        return true;
    }

    public boolean canSilkHarvest(World world, EntityPlayer player, int x, int y, int z, int meta) {
        return false;
    }

    public ArrayList<ItemStack> getDrops(World world, int x, int y, int z, int meta, int fortune) {
        return new ArrayList<ItemStack>();
    }

    public float getExplosionResistance(Entity exploder, World world, int x, int y, int z, double explosionX, double explosionY, double explosionZ) {
        return field_149781_w / 5.0F;
    }

    public int getFlammability(IBlockAccess world, int x, int y, int z, ForgeDirection face) {
        return 0;
    }

    public int getFireSpreadSpeed(IBlockAccess world, int x, int y, int z, ForgeDirection face) {
        return 0;
    }

    public int getLightOpacity(IBlockAccess world, int x, int y, int z) {
        return 0;
    }

    public int getLightValue(IBlockAccess world, int x, int y, int z) {
        return 0;
    }

    /**
     * Always false and null here; the game answers from whether the block provides tile entities.
     */
    public boolean hasTileEntity(int meta) {
        return false;
    }

    public TileEntity createTileEntity(World world, int meta) {
        return null;
    }

    public boolean isAir(IBlockAccess world, int x, int y, int z) {
        return field_149764_J == Material.field_151579_a;
    }

    public boolean isReplaceable(IBlockAccess world, int x, int y, int z) {
        return field_149764_J.func_76222_j();
    }

    public boolean isLeaves(IBlockAccess world, int x, int y, int z) {
        return false;
    }

    public boolean isWood(IBlockAccess world, int x, int y, int z) {
        return false;
    }

    public boolean isFoliage(IBlockAccess world, int x, int y, int z) {
        return false;
    }

    public boolean canCreatureSpawn(EnumCreatureType type, IBlockAccess world, int x, int y, int z) {
        return func_149721_r();
    }

    public boolean canPlaceTorchOnTop(IBlockAccess world, int x, int y, int z) {
        return func_149662_c();
    }

    public boolean canSustainLeaves(IBlockAccess world, int x, int y, int z) {
        return false;
    }

    /**
     * Always false here; Forge accepts plants by their type on suitable soil.
     */
    public boolean canSustainPlant(IBlockAccess world, int x, int y, int z, ForgeDirection direction, IPlantable plantable) {
        return false;
    }
}
