// Stand-in for Minecraft 1.7.10: net.minecraft.server.MinecraftServer (no registry serves it); only what this mod uses.
package net.minecraft.server;

import java.io.File;
import java.util.ArrayList;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;

import net.minecraft.command.CommandDifficulty;
import net.minecraft.command.CommandHandler;
import net.minecraft.command.CommandTime;
import net.minecraft.command.CommandWeather;
import net.minecraft.command.ICommandManager;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.server.CommandDeOp;
import net.minecraft.command.server.CommandOp;
import net.minecraft.command.server.CommandServerBan;
import net.minecraft.command.server.CommandServerPardon;
import net.minecraft.command.server.CommandSummon;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.server.management.PlayerProfileCache;
import net.minecraft.server.management.ServerConfigurationManager;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChunkCoordinates;
import net.minecraft.util.IChatComponent;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.storage.MapStorage;
import net.minecraft.world.storage.SaveHandler;
import net.minecraftforge.common.UsernameCache;

/**
 * A stand-in dedicated server over one world folder: its worlds (overworld, nether, end), the list of online
 * players, the command manager and the tick counter. It does no networking and no simulation; whoever runs it
 * calls func_71217_p() once a tick. As a command sender it is the console, and what is sent to it is printed.
 */
public class MinecraftServer implements ICommandSender {
    private static MinecraftServer field_71309_l;

    private final File field_71308_o;
    private final CommandHandler field_71321_q = new CommandHandler();
    private final ServerConfigurationManager field_71318_t;
    private final PlayerProfileCache field_152366_X;
    /** The worlds by index: 0 the overworld (dimension 0), 1 the nether (-1), 2 the end (1). */
    public WorldServer[] field_71305_c;
    /** The last 100 tick times in nanoseconds. */
    public final long[] field_71311_j = new long[100];
    private int field_71315_w;

    /** A server over the world folder; the server's own files (logs, config) sit beside it. */
    public MinecraftServer(File worldFolder) {
        field_71309_l = this;
        this.field_71308_o = worldFolder;
        this.field_152366_X = new PlayerProfileCache(this);
        UsernameCache.load(func_71209_f("usernamecache.json"));
        this.field_71318_t = new ServerConfigurationManager(this);
        field_71321_q.func_71560_a(new CommandWeather());
        field_71321_q.func_71560_a(new CommandTime());
        field_71321_q.func_71560_a(new CommandDifficulty());
        field_71321_q.func_71560_a(new CommandOp());
        field_71321_q.func_71560_a(new CommandDeOp());
        field_71321_q.func_71560_a(new CommandServerBan());
        field_71321_q.func_71560_a(new CommandServerPardon());
        field_71321_q.func_71560_a(new CommandSummon());
        File saves = worldFolder.getAbsoluteFile().getParentFile();
        SaveHandler save = new SaveHandler(saves, worldFolder.getName(), true);
        WorldSettings settings = new WorldSettings(0L, WorldSettings.GameType.SURVIVAL, true, false, WorldType.field_77137_b);
        this.field_71305_c = new WorldServer[] {
                new WorldServer(this, save, worldFolder.getName(), 0, settings),
                new WorldServer(this, save, worldFolder.getName(), -1, settings),
                new WorldServer(this, save, worldFolder.getName(), 1, settings)};
        // The worlds share the overworld's storage (WORLD/data); the nether's and the end's own storages keep their
        // data in DIM-1/data and DIM1/data.
        for (WorldServer world : new WorldServer[] {field_71305_c[1], field_71305_c[2]}) {
            world.field_72988_C = field_71305_c[0].field_72988_C;
            String folder = world.field_73011_w.getSaveFolder();
            world.perWorldStorage = new MapStorage(new SaveHandler(save.func_75765_b(), folder, true));
        }
    }

    public static MinecraftServer func_71276_C() {
        return field_71309_l;
    }

    public ServerConfigurationManager func_71203_ab() {
        return field_71318_t;
    }

    public ICommandManager func_71187_D() {
        return field_71321_q;
    }

    public PlayerProfileCache func_152358_ax() {
        return field_152366_X;
    }

    public WorldServer func_71218_a(int dimension) {
        return dimension == -1 ? field_71305_c[1] : dimension == 1 ? field_71305_c[2] : field_71305_c[0];
    }

    /** A file in the server's folder (the folder holding the world folder). */
    public File func_71209_f(String name) {
        return new File(field_71308_o.getAbsoluteFile().getParentFile(), name);
    }

    public boolean func_71262_S() {
        return true;
    }

    public String[] func_71213_z() {
        return field_71318_t.func_72369_d();
    }

    public boolean func_71255_r() {
        return true;
    }

    public int func_71259_af() {
        return field_71315_w;
    }

    /**
     * One server tick, timed: the server tick events around each world's tick events; inside a world's, its total
     * time and (while the doDaylightCycle rule is on) its time of day advance by one, each player's tick events
     * follow, and the dead entities (not players) leave their world. Whoever runs the server calls it.
     */
    public void func_71217_p() {
        long start = System.nanoTime();
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.START));
        field_71315_w++;
        for (WorldServer world : field_71305_c) {
            FMLCommonHandler.instance().bus().post(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.START, world));
            world.func_82738_a(world.func_82737_E() + 1L);
            if (world.func_82736_K().func_82766_b("doDaylightCycle")) world.func_72877_b(world.func_72820_D() + 1L);
            for (Object player : new ArrayList<Object>(world.field_73010_i)) {
                FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, (EntityPlayer) player));
                FMLCommonHandler.instance().bus().post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, (EntityPlayer) player));
            }
            world.field_72996_f.removeIf(e -> ((Entity) e).field_70128_L && !(e instanceof EntityPlayer));
            FMLCommonHandler.instance().bus().post(new TickEvent.WorldTickEvent(Side.SERVER, TickEvent.Phase.END, world));
        }
        FMLCommonHandler.instance().bus().post(new TickEvent.ServerTickEvent(TickEvent.Phase.END));
        field_71311_j[field_71315_w % field_71311_j.length] = System.nanoTime() - start;
    }

    public void func_71222_d() {
    }

    @Override
    public String func_70005_c_() {
        return "Server";
    }

    @Override
    public IChatComponent func_145748_c_() {
        return new ChatComponentText(func_70005_c_());
    }

    /** Prints the message on standard output. */
    @Override
    public void func_145747_a(IChatComponent message) {
        System.out.println(message == null ? "null" : message.func_150260_c());
    }

    @Override
    public boolean func_70003_b(int level, String command) {
        return true;
    }

    @Override
    public ChunkCoordinates func_82114_b() {
        return new ChunkCoordinates(0, 0, 0);
    }

    @Override
    public World func_130014_f_() {
        return field_71305_c[0];
    }
}
