// Stand-in for Minecraft 1.7.10: net.minecraft.world.World (no registry serves it); only what this mod uses.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.command.IEntitySelector;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.scoreboard.Scoreboard;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.AxisAlignedBB;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.MovingObjectPosition;
import net.minecraft.util.Vec3;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.biome.WorldChunkManager;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.MapStorage;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ForgeDirection;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * A world that holds no simulation: the entity and player lists are plain lists, block reads give
 * air and block writes report success without storing anything.
 */
public abstract class World implements IBlockAccess {
    public boolean field_72995_K;
    public Random field_73012_v = new Random();
    public List field_72996_f = new ArrayList();
    public List field_73010_i = new ArrayList();
    public final WorldProvider field_73011_w;
    public MapStorage field_72988_C;
    public MapStorage perWorldStorage;
    public int field_73008_k;
    public int field_73016_r;
    protected Scoreboard field_96442_D = new Scoreboard();
    public EnumDifficulty field_73013_u = EnumDifficulty.NORMAL;
    protected WorldInfo field_72986_A;
    protected ISaveHandler field_73019_z;
    protected IChunkProvider field_73020_y;
    protected List<IWorldAccess> field_73021_x = new ArrayList<IWorldAccess>();

    protected World() {
        this(null, "world", WorldProvider.func_76570_a(0), new WorldSettings(0L, WorldSettings.GameType.SURVIVAL, true, false, WorldType.field_77137_b));
    }

    protected World(ISaveHandler saveHandler, String name, WorldProvider provider, WorldSettings settings) {
        this.field_73019_z = saveHandler;
        this.field_73011_w = provider;
        this.field_72986_A = new WorldInfo(settings, name);
        this.field_72988_C = new MapStorage(saveHandler);
        this.perWorldStorage = this.field_72988_C;
        provider.func_76558_a(this);
    }

    public Block func_147439_a(int x, int y, int z) {
        return Blocks.field_150350_a;
    }

    public int func_72805_g(int x, int y, int z) {
        return 0;
    }

    public TileEntity func_147438_o(int x, int y, int z) {
        return null;
    }

    public boolean func_147437_c(int x, int y, int z) {
        return func_147439_a(x, y, z).isAir(this, x, y, z);
    }

    /**
     * Always false; vanilla gives true where the block's chunk is loaded.
     */
    public boolean func_72899_e(int x, int y, int z) {
        return false;
    }

    public boolean func_72904_c(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return false;
    }

    public boolean func_147449_b(int x, int y, int z, Block block) {
        return func_147465_d(x, y, z, block, 0, 3);
    }

    public boolean func_147465_d(int x, int y, int z, Block block, int meta, int flags) {
        return true;
    }

    public boolean func_72921_c(int x, int y, int z, int meta, int flags) {
        return true;
    }

    public boolean func_147468_f(int x, int y, int z) {
        return func_147465_d(x, y, z, Blocks.field_150350_a, 0, 3);
    }

    public void func_147455_a(int x, int y, int z, TileEntity tile) {
    }

    public void func_147452_c(int x, int y, int z, Block block, int eventId, int eventParam) {
    }

    public boolean func_147480_a(int x, int y, int z, boolean drop) {
        return func_147468_f(x, y, z);
    }

    public void func_147471_g(int x, int y, int z) {
    }

    public void func_147453_f(int x, int y, int z, Block block) {
    }

    public void func_147459_d(int x, int y, int z, Block block) {
    }

    public void func_147441_b(int x, int y, int z, Block block, int exceptSide) {
    }

    public void func_147460_e(int x, int y, int z, Block block) {
    }

    public void func_147464_a(int x, int y, int z, Block block, int delay) {
    }

    public static boolean func_147466_a(IBlockAccess world, int x, int y, int z) {
        // Asks only whether the block is an opaque cube; vanilla also counts the flat tops of
        // upside-down slabs and stairs.
        return world.func_147439_a(x, y, z).func_149662_c();
    }

    public boolean isSideSolid(int x, int y, int z, ForgeDirection side) {
        return isSideSolid(x, y, z, side, false);
    }

    public boolean isSideSolid(int x, int y, int z, ForgeDirection side, boolean fallback) {
        // Always the fallback; Forge asks the block whether that side is solid and uses the
        // fallback only where the chunk is missing or out of range.
        return fallback;
    }

    public MovingObjectPosition func_72933_a(Vec3 from, Vec3 to) {
        return func_72901_a(from, to, false);
    }

    public MovingObjectPosition func_72901_a(Vec3 from, Vec3 to, boolean stopOnLiquid) {
        return func_147447_a(from, to, stopOnLiquid, false, false);
    }

    /** The first block the segment enters, each block that is not air counted as a full cube; null when none. */
    public MovingObjectPosition func_147447_a(Vec3 from, Vec3 to, boolean stopOnLiquid, boolean ignoreNoBox, boolean returnLast) {
        Vec3 d = Vec3.func_72443_a(to.field_72450_a - from.field_72450_a, to.field_72448_b - from.field_72448_b,
                to.field_72449_c - from.field_72449_c);
        // stopOnLiquid, ignoreNoBox and returnLast are ignored, though vanilla honours each. The
        // segment is sampled 64 times per block of length, so a block it only clips between two
        // samples is passed over.
        int steps = (int) Math.ceil(d.func_72433_c() * 64);
        int[] last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.func_72441_c(d.field_72450_a * i / Math.max(1, steps), d.field_72448_b * i / Math.max(1, steps),
                    d.field_72449_c * i / Math.max(1, steps));
            int[] b = {(int) Math.floor(at.field_72450_a), (int) Math.floor(at.field_72448_b), (int) Math.floor(at.field_72449_c)};
            if (last != null && java.util.Arrays.equals(b, last)) continue;
            if (func_147439_a(b[0], b[1], b[2]).func_149688_o() != Material.field_151579_a) {
                // The face entered: top 1, bottom 0, south 3, north 2, east 5, west 4.
                int side = last == null ? 1 : b[1] != last[1] ? (b[1] < last[1] ? 1 : 0)
                        : b[2] != last[2] ? (b[2] < last[2] ? 3 : 2) : (b[0] < last[0] ? 5 : 4);
                return new MovingObjectPosition(b[0], b[1], b[2], side, at);
            }
            last = b;
        }
        return null;
    }

    public List func_147461_a(AxisAlignedBB box) {
        return new ArrayList();
    }

    public List func_72945_a(Entity entity, AxisAlignedBB box) {
        // Always empty; vanilla lists the collision boxes of the blocks and of other entities in
        // the box.
        return new ArrayList();
    }

    /** The loaded entities but the one given whose boxes meet the box. */
    public List func_72839_b(Entity except, AxisAlignedBB box) {
        List found = func_72872_a(Entity.class, box);
        found.remove(except);
        return found;
    }

    /** The loaded entities of the type whose boxes meet the box. */
    public List func_72872_a(Class type, AxisAlignedBB box) {
        List found = new ArrayList();
        for (Object o : field_72996_f) {
            AxisAlignedBB bounds = ((Entity) o).field_70121_D;
            if (type.isInstance(o) && bounds != null && bounds.func_72326_a(box)) found.add(o);
        }
        return found;
    }

    public List func_82733_a(Class type, AxisAlignedBB box, IEntitySelector selector) {
        // Always empty; vanilla gives the entities of the type in the box that the selector
        // accepts.
        return new ArrayList();
    }

    public boolean func_72855_b(AxisAlignedBB box) {
        // Always true; vanilla gives false when an entity that blocks spawning overlaps the box.
        return true;
    }

    public boolean func_72917_a(AxisAlignedBB box, Entity except) {
        return true;
    }

    public boolean func_72830_b(AxisAlignedBB box, Material material) {
        return false;
    }

    public boolean func_72953_d(AxisAlignedBB box) {
        return false;
    }

    public boolean func_147470_e(AxisAlignedBB box) {
        return false;
    }

    /** Adds the entity after Forge's join event; a cancelled event keeps all but a player out. */
    public boolean func_72838_d(Entity entity) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(entity, this)) && !(entity instanceof EntityPlayer)) {
            return false;
        }
        // Listeners in field_73021_x are not told; vanilla calls each one's func_72703_a for the
        // new entity.
        field_72996_f.add(entity);
        if (entity instanceof EntityPlayer) {
            field_73010_i.add(entity);
        }
        // The entity joins the chunk it stands in.
        entity.field_70175_ag = true;
        entity.field_70176_ah = (int) Math.floor(entity.field_70165_t / 16.0D);
        entity.field_70164_aj = (int) Math.floor(entity.field_70161_v / 16.0D);
        return true;
    }

    public boolean func_72942_c(Entity bolt) {
        // Stores nothing; vanilla keeps the bolt in its weather-effect list.
        return true;
    }

    public void func_72960_a(Entity entity, byte state) {
    }

    public EntityPlayer func_72890_a(Entity entity, double range) {
        return func_72977_a(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v, range);
    }

    /** The player nearest the spot within the range (a negative range: at any distance), or null. */
    public EntityPlayer func_72977_a(double x, double y, double z, double range) {
        EntityPlayer nearest = null;
        for (Object o : field_73010_i) {
            EntityPlayer player = (EntityPlayer) o;
            double d = player.func_70092_e(x, y, z);
            if ((range < 0 || d < range * range) && (nearest == null || d < nearest.func_70092_e(x, y, z))) nearest = player;
        }
        return nearest;
    }

    public void func_72900_e(Entity entity) {
        // Drops the entity from both lists at once and never marks it dead; vanilla marks it dead
        // and lets a later update take it off the loaded list.
        func_72973_f(entity);
    }

    public void func_72973_f(Entity entity) {
        field_72996_f.remove(entity);
        field_73010_i.remove(entity);
    }

    public Entity func_73045_a(int id) {
        for (Object o : field_72996_f) {
            if (((Entity) o).func_145782_y() == id) {
                return (Entity) o;
            }
        }
        return null;
    }

    public EntityPlayer func_152378_a(UUID id) {
        for (Object o : field_73010_i) {
            if (id.equals(((EntityPlayer) o).func_110124_au())) {
                return (EntityPlayer) o;
            }
        }
        return null;
    }

    public Explosion func_72876_a(Entity exploder, double x, double y, double z, float strength, boolean smoke) {
        return func_72885_a(exploder, x, y, z, strength, false, smoke);
    }

    public Explosion func_72885_a(Entity exploder, double x, double y, double z, float strength, boolean flaming, boolean smoke) {
        // Only builds the explosion, and flaming and smoke go unused; vanilla then runs
        // func_77278_a and func_77279_a on it.
        return new Explosion(this, exploder, x, y, z, strength);
    }

    /**
     * This and the next sound, particle and effect calls do nothing; vanilla passes each on to the
     * listeners in field_73021_x.
     */
    public void func_72956_a(Entity entity, String sound, float volume, float pitch) {
    }

    public void func_72908_a(double x, double y, double z, String sound, float volume, float pitch) {
    }

    public void func_72980_b(double x, double y, double z, String sound, float volume, float pitch, boolean distanceDelay) {
    }

    public void func_72869_a(String particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void func_72926_e(int type, int x, int y, int z, int data) {
    }

    public void func_72889_a(EntityPlayer except, int type, int x, int y, int z, int data) {
    }

    public void func_72954_a(IWorldAccess access) {
        field_73021_x.add(access);
    }

    public void func_72848_b(IWorldAccess access) {
        field_73021_x.remove(access);
    }

    public BiomeGenBase func_72807_a(int x, int z) {
        return func_72959_q().func_76935_a(x, z);
    }

    public WorldChunkManager func_72959_q() {
        return field_73011_w.field_76578_c;
    }

    public Chunk func_72938_d(int x, int z) {
        return func_72964_e(x >> 4, z >> 4);
    }

    public Chunk func_72964_e(int chunkX, int chunkZ) {
        return field_73020_y == null ? null : field_73020_y.func_73154_d(chunkX, chunkZ);
    }

    public IChunkProvider func_72863_F() {
        return field_73020_y;
    }

    public int func_72800_K() {
        return 256;
    }

    public int func_72940_L() {
        // Always 256; vanilla gives 128 for a provider with no sky.
        return 256;
    }

    public int func_72825_h(int x, int z) {
        // This and the next two height reads give a fixed 64 for every column; vanilla reads the
        // chunk.
        return 64;
    }

    public int func_72976_f(int x, int z) {
        return 64;
    }

    public int func_72874_g(int x, int z) {
        return 64;
    }

    public boolean func_72937_j(int x, int y, int z) {
        return true;
    }

    public int func_72957_l(int x, int y, int z) {
        return 15;
    }

    public int func_72802_i(int x, int y, int z, int minLight) {
        return 15 << 20 | 15 << 4;
    }

    public int func_72972_b(EnumSkyBlock type, int x, int y, int z) {
        return type.field_77198_c;
    }

    public void func_72915_b(EnumSkyBlock type, int x, int y, int z, int value) {
    }

    public boolean func_147463_c(EnumSkyBlock type, int x, int y, int z) {
        return false;
    }

    public boolean func_72864_z(int x, int y, int z) {
        return false;
    }

    public boolean func_72951_B(int x, int y, int z) {
        return false;
    }

    public long func_72905_C() {
        return field_72986_A.func_76063_b();
    }

    public long func_72820_D() {
        return field_72986_A.func_76073_f();
    }

    public void func_72877_b(long time) {
        field_72986_A.func_76068_b(time);
    }

    public long func_82737_E() {
        return field_72986_A.func_82573_f();
    }

    public void func_82738_a(long time) {
        field_72986_A.func_82572_b(time);
    }

    public Scoreboard func_96441_U() {
        return field_96442_D;
    }

    /** Daytime while the sky is bright (field_73008_k, the light the sky has lost, under 4). */
    public boolean func_72935_r() {
        return field_73008_k < 4;
    }

    public boolean func_72896_J() {
        return field_72986_A.func_76059_o();
    }

    public boolean func_72911_I() {
        return field_72986_A.func_76061_m();
    }

    public float func_72867_j(float partialTicks) {
        return 0.0F;
    }

    public float func_72819_i(float partialTicks) {
        return 0.0F;
    }

    public float func_72971_b(float partialTicks) {
        return 1.0F;
    }

    public void func_72894_k(float strength) {
    }

    public void func_147442_i(float strength) {
    }

    /** The sun's angle from the time of day, as a fraction of a turn: 0 at noon (6000), 0.25 at sunset, 0.75 at sunrise (0). */
    public float func_72826_c(float partialTicks) {
        // Linear in the time; vanilla's provider bends it with a cosine, so the two agree only at
        // 0 and 0.5. For 0.25 vanilla gives about 0.2155.
        float angle = (func_72820_D() % 24000L + partialTicks) / 24000.0F - 0.25F;
        return angle < 0.0F ? angle + 1.0F : angle;
    }

    public float func_72929_e(float partialTicks) {
        return func_72826_c(partialTicks) * (float) Math.PI * 2.0F;
    }

    public int func_72967_a(float partialTicks) {
        return field_73008_k;
    }

    public float func_130001_d() {
        return 1.0F;
    }

    public Calendar func_83015_S() {
        return Calendar.getInstance();
    }

    public WorldInfo func_72912_H() {
        return field_72986_A;
    }

    public GameRules func_82736_K() {
        return field_72986_A.func_82574_x();
    }

    public ISaveHandler func_72860_G() {
        return field_73019_z;
    }

    public void func_72823_a(String name, WorldSavedData data) {
        field_72988_C.func_75745_a(name, data);
    }

    public int func_72841_b(String prefix) {
        return field_72988_C.func_75743_a(prefix);
    }

    public void func_72950_A(int x, int y, int z) {
        field_72986_A.func_76081_a(x, y, z);
    }

    public ChunkCoordinates func_72861_E() {
        return new ChunkCoordinates(field_72986_A.func_76079_c(), field_72986_A.func_76075_d(), field_72986_A.func_76074_e());
    }
}
