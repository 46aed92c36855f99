// Stand-in for Minecraft 1.7.10: net.minecraft.entity.Entity (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.DamageSource;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.Explosion;
import net.minecraft.world.World;
import net.minecraftforge.common.IExtendedEntityProperties;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityEvent;

public abstract class Entity {
    public World field_70170_p;
    public double field_70165_t;
    public double field_70163_u;
    public double field_70161_v;
    public double field_70169_q;
    public double field_70167_r;
    public double field_70166_s;
    public double field_70142_S;
    public double field_70137_T;
    public double field_70136_U;
    public double field_70159_w;
    public double field_70181_x;
    public double field_70179_y;
    public float field_70177_z;
    public float field_70125_A;
    public float field_70126_B;
    public float field_70127_C;
    public AxisAlignedBB field_70121_D;
    public boolean field_70122_E;
    public boolean field_70123_F;
    public boolean field_70132_H;
    public boolean field_70133_I;
    public boolean field_70128_L;
    public float field_70129_M;
    public float field_70130_N = 0.6F;
    public float field_70131_O = 1.8F;
    public float field_70143_R;
    public float field_70138_W;
    public boolean field_70145_X;
    public boolean field_70178_ae;
    public Random field_70146_Z = new Random();
    public Entity field_70153_n;
    public Entity field_70154_o;
    public boolean field_70160_al;
    public int field_70173_aa;
    public int field_70172_ad;
    public boolean field_70175_ag;
    public int field_70176_ah;
    public int field_70162_ai;
    public int field_70164_aj;
    public DataWatcher field_70180_af = new DataWatcher();
    protected boolean field_71087_bX;
    public int field_82153_h;
    public int field_71088_bW;
    public int field_71093_bK;
    public boolean field_98038_p;
    public int field_70118_ct;
    public int field_70117_cu;
    public int field_70116_cv;

    private static int nextEntityId;
    private final int entityId = nextEntityId++;
    /** The entity's lasting id (saved with it); a player's is its profile's. */
    protected UUID field_96093_i = UUID.randomUUID();
    private NBTTagCompound customEntityData;
    private int fireTicks;
    private final Map<String, IExtendedEntityProperties> extendedProperties = new LinkedHashMap<>();
    private boolean sneaking;

    /** Forge's constructing event follows, so mods can attach their properties. */
    public Entity(World world) {
        this.field_70170_p = world;
        func_70107_b(0.0D, 0.0D, 0.0D);
        // Ids 0 and 1 of the data watcher stay unset in this stub, while Minecraft first adds the
        // flag byte and the air supply there.
        func_70088_a();
        MinecraftForge.EVENT_BUS.post(new EntityEvent.EntityConstructing(this));
    }

    protected void func_70088_a() {
    }

    protected void func_70037_a(NBTTagCompound tag) {
    }

    protected void func_70014_b(NBTTagCompound tag) {
    }

    /** Reads the saved position, id and Forge data, then the entity's own data. */
    public final void func_70020_e(NBTTagCompound tag) {
        NBTTagList pos = tag.func_150295_c("Pos", 6);
        if (pos.func_74745_c() == 3) func_70107_b(pos.func_150309_d(0), pos.func_150309_d(1), pos.func_150309_d(2));
        if (tag.func_74764_b("UUIDMost")) field_96093_i = new UUID(tag.func_74763_f("UUIDMost"), tag.func_74763_f("UUIDLeast"));
        if (tag.func_74764_b("ForgeData")) customEntityData = tag.func_74775_l("ForgeData");
        func_70037_a(tag);
        for (IExtendedEntityProperties properties : extendedProperties.values()) properties.loadNBTData(tag);
    }

    /** Writes the position, id and Forge data, then the entity's own data. */
    public void func_70109_d(NBTTagCompound tag) {
        // Saves only position, id and Forge data, while Minecraft also saves motion, rotation,
        // fall distance, fire, air and more.
        NBTTagList pos = new NBTTagList();
        for (double d : new double[] {field_70165_t, field_70163_u, field_70161_v}) pos.func_74742_a(new NBTTagDouble(d));
        tag.func_74782_a("Pos", pos);
        tag.func_74772_a("UUIDMost", field_96093_i.getMostSignificantBits());
        tag.func_74772_a("UUIDLeast", field_96093_i.getLeastSignificantBits());
        if (customEntityData != null) tag.func_74782_a("ForgeData", customEntityData);
        func_70014_b(tag);
        for (IExtendedEntityProperties properties : extendedProperties.values()) properties.saveNBTData(tag);
    }

    /** Writes the entity under its registered name ("id"), unless it is dead or unnamed. */
    public boolean func_70039_c(NBTTagCompound tag) {
        String id = func_70022_Q();
        // Minecraft also returns false while something rides the entity; this stub writes ridden
        // entities too.
        if (field_70128_L || id == null) return false;
        tag.func_74778_a("id", id);
        func_70109_d(tag);
        return true;
    }

    public int func_145782_y() {
        return entityId;
    }

    public UUID func_110124_au() {
        return field_96093_i;
    }

    /**
     * Gives the class's simple name, while Minecraft translates "entity.<registered name>.name".
     */
    public String func_70005_c_() {
        return getClass().getSimpleName();
    }

    public IChatComponent func_145748_c_() {
        return new ChatComponentText(func_70005_c_());
    }

    /**
     * Does nothing in this stub, while Minecraft's tick updates the entity's age, fire, water and
     * portal state.
     */
    public void func_70071_h_() {
    }

    public void func_70030_z() {
    }

    public void func_70043_V() {
    }

    public void func_70106_y() {
        this.field_70128_L = true;
    }

    public void func_70012_b(double x, double y, double z, float yaw, float pitch) {
        func_70107_b(x, y, z);
        this.field_70177_z = yaw;
        this.field_70125_A = pitch;
    }

    /** Moves the entity and its box (its width around x and z, its height up from y). */
    public void func_70107_b(double x, double y, double z) {
        this.field_70165_t = x;
        this.field_70163_u = y;
        this.field_70161_v = z;
        double half = field_70130_N / 2.0F;
        this.field_70121_D = AxisAlignedBB.func_72330_a(x - half, y, z - half, x + half, y + field_70131_O, z + half);
    }

    public void func_70080_a(double x, double y, double z, float yaw, float pitch) {
        func_70012_b(x, y, z, yaw, pitch);
    }

    public void func_70056_a(double x, double y, double z, float yaw, float pitch, int steps) {
    }

    protected void func_70101_b(float yaw, float pitch) {
        this.field_70177_z = yaw;
        this.field_70125_A = pitch;
    }

    protected void func_70105_a(float width, float height) {
        this.field_70130_N = width;
        this.field_70131_O = height;
        func_70107_b(field_70165_t, field_70163_u, field_70161_v);
    }

    public void func_70091_d(double dx, double dy, double dz) {
    }

    public void func_70024_g(double x, double y, double z) {
        this.field_70159_w += x;
        this.field_70181_x += y;
        this.field_70179_y += z;
    }

    public float func_70032_d(Entity other) {
        return (float) Math.sqrt(func_70068_e(other));
    }

    public double func_70068_e(Entity other) {
        double dx = field_70165_t - other.field_70165_t;
        double dy = field_70163_u - other.field_70163_u;
        double dz = field_70161_v - other.field_70161_v;
        return dx * dx + dy * dy + dz * dz;
    }

    public double func_70092_e(double x, double y, double z) {
        double dx = field_70165_t - x;
        double dy = field_70163_u - y;
        double dz = field_70161_v - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** The light where the entity stands, 0 to 1 (full light, 15, is 1). */
    public float func_70013_c(float partialTicks) {
        return field_70170_p == null ? 0.0F : field_70170_p.func_72957_l((int) Math.floor(field_70165_t),
                (int) Math.floor(field_70163_u), (int) Math.floor(field_70161_v)) / 15.0F;
    }

    public int func_70070_b(float partialTicks) {
        return 0;
    }

    public float func_70047_e() {
        return 0.0F;
    }

    /**
     * Zero in this stub, while Minecraft gives 0.75 of the height; the two methods below also give
     * zero here, unlike Minecraft's y offset field and 0.1.
     */
    public double func_70042_X() {
        return 0.0D;
    }

    public double func_70033_W() {
        return 0.0D;
    }

    public float func_70111_Y() {
        return 0.0F;
    }

    /** The unit vector the entity looks along, from its yaw and pitch (degrees). */
    public Vec3 func_70040_Z() {
        double yaw = Math.toRadians(field_70177_z);
        double pitch = Math.toRadians(field_70125_A);
        return Vec3.func_72443_a(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public boolean func_70097_a(DamageSource source, float amount) {
        return false;
    }

    /** Sets the entity burning for that many seconds, unless it already burns longer. */
    public void func_70015_d(int seconds) {
        fireTicks = Math.max(fireTicks, seconds * 20);
    }

    public void func_70066_B() {
        fireTicks = 0;
    }

    /**
     * Stays true until put out, as nothing in this stub counts the fire ticks down; in Minecraft
     * the fire burns out.
     */
    public boolean func_70027_ad() {
        return fireTicks > 0;
    }

    public boolean func_70067_L() {
        return false;
    }

    public boolean func_70089_S() {
        return !field_70128_L;
    }

    public boolean func_70090_H() {
        return false;
    }

    public boolean func_70093_af() {
        return sneaking;
    }

    public void func_70095_a(boolean sneaking) {
        this.sneaking = sneaking;
    }

    /**
     * Always false and the setter below ignores its argument, while Minecraft keeps sprinting as a
     * data watcher flag.
     */
    public boolean func_70051_ag() {
        return false;
    }

    public void func_70031_b(boolean sprinting) {
    }

    public boolean func_70094_T() {
        return false;
    }

    public boolean func_70115_ae() {
        return field_70154_o != null;
    }

    public boolean func_82150_aj() {
        return false;
    }

    public boolean func_85032_ar() {
        return false;
    }

    public boolean func_145773_az() {
        return false;
    }

    /** Rides the mount (null gets off); the mount knows its rider. */
    public void func_70078_a(Entity mount) {
        // Getting off leaves the rider where it is, unlike Minecraft, which sets it on top of the
        // old mount.
        if (field_70154_o != null) field_70154_o.field_70153_n = null;
        this.field_70154_o = mount;
        if (mount != null) mount.field_70153_n = this;
    }

    public void func_70063_aa() {
    }

    public int func_82147_ab() {
        return 0;
    }

    public void func_71027_c(int dimension) {
    }

    public void func_82141_a(Entity from, boolean keepData) {
    }

    public DataWatcher func_70096_w() {
        return field_70180_af;
    }

    public void func_70103_a(byte id) {
    }

    public void func_70062_b(int slot, ItemStack stack) {
    }

    /**
     * Spawns nothing and returns null in this stub, while Minecraft drops an item entity and
     * returns it.
     */
    public EntityItem func_70099_a(ItemStack stack, float yOffset) {
        return null;
    }

    public EntityItem func_145778_a(Item item, int amount, float yOffset) {
        return null;
    }

    public float func_145772_a(Explosion explosion, World world, int x, int y, int z, Block block) {
        return 0.0F;
    }

    public boolean func_130002_c(EntityPlayer player) {
        return false;
    }

    protected void func_145780_a(int x, int y, int z, Block block) {
    }

    public NBTTagCompound getEntityData() {
        if (customEntityData == null) {
            customEntityData = new NBTTagCompound();
        }
        return customEntityData;
    }

    public ItemStack getPickedResult(MovingObjectPosition target) {
        return null;
    }

    /** Attaches the properties (saved and read with the entity) and lets them know their entity. */
    public String registerExtendedProperties(String identifier, IExtendedEntityProperties properties) {
        // A taken identifier is overwritten in this stub; Forge instead keeps both, giving the new
        // one a numbered identifier, which it returns.
        extendedProperties.put(identifier, properties);
        properties.init(this, field_70170_p);
        return identifier;
    }

    public IExtendedEntityProperties getExtendedProperties(String identifier) {
        return extendedProperties.get(identifier);
    }

    public boolean func_70104_M() {
        return false;
    }

    public float func_70079_am() {
        return 0.0F;
    }

    public void func_70034_d(float yaw) {
    }

    public boolean func_70055_a(Material material) {
        return false;
    }

    public void func_85030_a(String sound, float volume, float pitch) {
    }

    protected final String func_70022_Q() {
        return EntityList.func_75621_b(this);
    }

    protected boolean func_70041_e_() {
        return true;
    }

    public int func_82145_z() {
        return 0;
    }

    protected void func_145775_I() {
    }

    public void func_82142_c(boolean invisible) {
    }

    public boolean func_145774_a(Explosion explosion, World world, int x, int y, int z, Block block, float power) {
        return true;
    }
}
