// Stand-in for Minecraft 1.7.10: net.minecraft.entity.player.EntityPlayer (no registry serves it); only what this mod uses.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.block.Block;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.stats.StatBase;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.FoodStats;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class EntityPlayer extends EntityLivingBase implements ICommandSender {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    public InventoryPlayer field_71071_by = new InventoryPlayer(this);
    public Container field_71069_bz;
    public Container field_71070_bA;
    public PlayerCapabilities field_71075_bZ = new PlayerCapabilities();
    public int field_71068_ca;
    public int field_71067_cb;
    public float field_71106_cc;
    public double field_71091_bM;
    public double field_71096_bN;
    public double field_71097_bO;
    public double field_71094_bP;
    public double field_71095_bQ;
    public double field_71085_bR;

    private final FoodStats foodStats = new FoodStats();
    private final GameProfile gameProfile;
    private final String name;
    private String displayname;
    private final java.util.Map<Integer, ChunkCoordinates> spawnPoints = new java.util.HashMap<>();
    private boolean sleeping;

    public EntityPlayer(World world, GameProfile profile) {
        super(world);
        this.gameProfile = profile;
        this.name = profile == null ? null : profile.getName();
        if (profile != null && profile.getId() != null) this.field_96093_i = profile.getId();
        this.field_71070_bA = this.field_71069_bz = new ContainerPlayer();
    }

    public GameProfile func_146103_bH() {
        return gameProfile;
    }

    @Override
    public String func_70005_c_() {
        return name;
    }

    /** The name shown for the player, as Forge's NameFormat event last made it. */
    public String getDisplayName() {
        if (displayname == null) refreshDisplayName();
        return displayname;
    }

    public void refreshDisplayName() {
        PlayerEvent.NameFormat event = new PlayerEvent.NameFormat(this, func_70005_c_());
        MinecraftForge.EVENT_BUS.post(event);
        displayname = event.displayname;
    }

    /** Prints what the mod sends to this player, prefixed with the player's name. */
    public void func_145747_a(IChatComponent message) {
        System.out.println("[to " + func_70005_c_() + "] " + (message == null ? null : message.func_150260_c()));
    }

    public void func_146105_b(IChatComponent message) {
        func_145747_a(message);
    }

    public boolean func_70003_b(int level, String command) {
        return false;
    }

    public ChunkCoordinates func_82114_b() {
        return new ChunkCoordinates((int) Math.floor(field_70165_t), (int) Math.floor(field_70163_u + 0.5D), (int) Math.floor(field_70161_v));
    }

    public World func_130014_f_() {
        return field_70170_p;
    }

    @Override
    public ItemStack func_70694_bm() {
        return field_71071_by.func_70448_g();
    }

    public ItemStack func_71045_bC() {
        return field_71071_by.func_70448_g();
    }

    /** The held item (0) or an armour piece (1 boots .. 4 helmet). */
    @Override
    public ItemStack func_71124_b(int slot) {
        return slot == 0 ? field_71071_by.func_70448_g() : field_71071_by.field_70460_b[slot - 1];
    }

    @Override
    public void func_70062_b(int slot, ItemStack stack) {
        if (slot == 0) field_71071_by.field_70462_a[field_71071_by.field_70461_c] = stack;
        else field_71071_by.field_70460_b[slot - 1] = stack;
    }

    public void func_71028_bD() {
    }

    public ItemStack[] func_70035_c() {
        return field_71071_by.field_70460_b;
    }

    public void func_71008_a(ItemStack stack, int duration) {
    }

    public boolean func_71039_bw() {
        return false;
    }

    public int func_71052_bv() {
        return 0;
    }

    public void func_71034_by() {
    }

    /**
     * Returns null and drops nothing in this stub, unlike Minecraft, which spawns the stack in the
     * world as an item entity.
     */
    public EntityItem func_71019_a(ItemStack stack, boolean randomly) {
        return null;
    }

    public EntityItem func_71040_bB(boolean wholeStack) {
        return null;
    }

    /**
     * Ignores the amount in this stub; Minecraft adds it to the player's experience points and
     * levels.
     */
    public void func_71023_q(int amount) {
    }

    public void func_82242_a(int levels) {
    }

    public FoodStats func_71024_bL() {
        return foodStats;
    }

    /**
     * Always false in this stub; Minecraft lets the player eat when hunger is not full or
     * ignoreHunger is true.
     */
    public boolean func_71043_e(boolean ignoreHunger) {
        return false;
    }

    /** Adds one to the statistic (an achievement: unlocks it). */
    public void func_71029_a(StatBase stat) {
        func_71064_a(stat, 1);
    }

    public void func_71064_a(StatBase stat, int amount) {
    }

    /** Opens the inventory's chest screen: the chest's slots and the player's become the open container. */
    public void func_71007_a(IInventory inventory) {
        field_71070_bA = new net.minecraft.inventory.ContainerChest(field_71071_by, inventory);
    }

    public boolean func_82247_a(int x, int y, int z, int side, ItemStack stack) {
        return true;
    }

    /** Lies down in the bed there. */
    public EnumStatus func_71018_a(int x, int y, int z) {
        // Always lies down with OK in this stub; Minecraft first checks the time of day, nearby
        // monsters and the distance to the bed.
        this.sleeping = true;
        return EnumStatus.OK;
    }

    /** Wakes up. */
    public void func_70999_a(boolean immediately, boolean updateWorld, boolean setSpawn) {
        this.sleeping = false;
    }

    @Override
    public boolean func_70608_bn() {
        return sleeping;
    }

    public boolean func_70998_m(Entity entity) {
        return false;
    }

    public void func_71016_p() {
    }

    /** The spawn point set in the dimension, or null. */
    public ChunkCoordinates getBedLocation(int dimension) {
        return spawnPoints.get(dimension);
    }

    /**
     * The forced flag is ignored in this stub, and isSpawnForced always answers false, whereas
     * Minecraft remembers it for each dimension.
     */
    public void setSpawnChunk(ChunkCoordinates coords, boolean forced, int dimension) {
        spawnPoints.put(dimension, coords);
    }

    public boolean isSpawnForced(int dimension) {
        return false;
    }

    /** FML opens the mod's GUI for the id: a server player gets its container, a client player its screen. */
    public void openGui(Object mod, int id, World world, int x, int y, int z) {
        for (Object[] entry : cpw.mods.fml.common.network.NetworkRegistry.INSTANCE.guiHandlers) {
            if (entry[0] != mod) continue;
            // On the server the player gets the handler's container.
            if (this instanceof EntityPlayerMP) {
                Object container = ((cpw.mods.fml.common.network.IGuiHandler) entry[1]).getServerGuiElement(id, this, world, x, y, z);
                if (container != null) field_71070_bA = (Container) container;
                continue;
            }
            Object gui = ((cpw.mods.fml.common.network.IGuiHandler) entry[1]).getClientGuiElement(id, this, world, x, y, z);
            net.minecraft.client.Minecraft.func_71410_x().func_147108_a((net.minecraft.client.gui.GuiScreen) gui);
        }
    }

    public static enum EnumChatVisibility {
        FULL, HIDDEN;
    }

    public static enum EnumStatus {
        OK;
    }

    /**
     * Always null in this stub; Minecraft returns a respawn spot beside the bed when the bed is
     * still there.
     */
    public static ChunkCoordinates func_71056_a(World world, ChunkCoordinates bed, boolean forced) {
        return null;
    }

    public void func_71053_j() {
    }

    public float getBreakSpeed(Block block, boolean canHarvest, int meta, int x, int y, int z) {
        return 1.0F;
    }
}
