package com.talvatra.mc17101.example;

import com.mojang.authlib.GameProfile;
import com.talvatra.mc17101.OnePointSevenMod;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerAboutToStartEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.event.FMLServerStoppedEvent;
import cpw.mods.fml.common.event.FMLServerStoppingEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent;
import cpw.mods.fml.relauncher.Side;
import dynmap.StandInDynmap;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.command.ICommandSender;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.StringTranslate;
import net.minecraft.server.management.ItemInWorldManager;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.world.WorldEvent;
import org.dynmap.DynmapCommonAPIListener;

/**
 * The host's part for the mod, run by {@link ForgeStart} inside its mixin-applying class loader: does what Forge
 * Mod Loader would, and no more. It fills the
 * {@code @Mod.Instance} and {@code @SidedProxy} fields, calls the {@code @Mod.EventHandler} methods in FML's order,
 * then runs a stand-in server over a world folder as a console: each line on standard input is a command, run as
 * the console, or {@code as NAME <command>} as the online player NAME (logged in on first use), or {@code quit
 * NAME} to log the player out. Every line is one server tick. At the end of input the server stops.
 *
 * <p>Arguments: {@code [--client] [WORLD_FOLDER]}; with {@code --client} the client proxy is loaded and only
 * preInit, init and postInit run.
 */
public final class ConsoleServer {

    private final Object mod;
    private final MinecraftServer server;

    private ConsoleServer(Object mod, MinecraftServer server) {
        this.mod = mod;
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        boolean client = false;
        File world = new File("run/world");
        for (String arg : args) {
            if (arg.equals("--client")) client = true;
            else world = new File(arg);
        }
        ConsoleServer console = start(world, client);
        if (console == null) return;
        System.out.println("[start] server started over " + world.getAbsolutePath()
                + "; type commands, \"as NAME <command or chat line>\", \"web NAME message\" or \"quit NAME\"");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            console.run(line);
            console.tick();
        }
        console.stop();
    }

    /**
     * Loads the mod and starts it as FML does, over the world folder (the config folder sits beside it). With
     * {@code client} the client proxy is loaded, only preInit, init and postInit run, and null is returned; else
     * the started server's console.
     */
    public static ConsoleServer start(File world, boolean client) throws Exception {
        world = world.getAbsoluteFile();
        File config = new File(world.getParentFile(), "config");
        world.mkdirs();
        config.mkdirs();
        FMLCommonHandler.instance().side = client ? Side.CLIENT : Side.SERVER;

        // FML loads each mod's lang files into the translation table.
        StringTranslate.inject(ConsoleServer.class.getResourceAsStream("/assets/mc17101/lang/en_US.lang"));
        Object mod = load(OnePointSevenMod.class, client);
        fire(mod, new FMLPreInitializationEvent(config, OnePointSevenMod.MODID));
        fire(mod, new FMLInitializationEvent());
        fire(mod, new FMLPostInitializationEvent());
        System.out.println("[start] " + (client ? "client" : "server") + " proxy: preInit, init and postInit done");
        if (client) return null;

        MinecraftServer server = new MinecraftServer(world);
        DimensionManager.saveRootDirectory = world;
        fire(mod, new FMLServerAboutToStartEvent(server));
        for (WorldServer loaded : server.field_71305_c) MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(loaded));
        fire(mod, new FMLServerStartingEvent(server));
        // Dynmap's core comes up once the server has started, as on a server with Dynmap installed.
        DynmapCommonAPIListener.apiInitialized(new StandInDynmap(server.func_71209_f("dynmap")));
        return new ConsoleServer(mod, server);
    }

    /** Creates the mod object and fills its instance and proxy fields, as FML does before preInit. */
    private static Object load(Class<?> modClass, boolean client) throws Exception {
        Object mod = modClass.getDeclaredConstructor().newInstance();
        for (Field field : modClass.getDeclaredFields()) {
            field.setAccessible(true);
            Object target = java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : mod;
            if (field.isAnnotationPresent(Mod.Instance.class)) {
                field.set(target, mod);
            }
            SidedProxy proxy = field.getAnnotation(SidedProxy.class);
            if (proxy != null) {
                String name = client ? proxy.clientSide() : proxy.serverSide();
                field.set(target, Class.forName(name).getDeclaredConstructor().newInstance());
            }
        }
        return mod;
    }

    /** Calls the mod's {@code @Mod.EventHandler} methods that take this event. */
    private static void fire(Object mod, Object event) throws Exception {
        for (Method method : mod.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(Mod.EventHandler.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                method.setAccessible(true);
                method.invoke(mod, event);
            }
        }
    }

    /**
     * One input line: {@code quit NAME} logs the player out; {@code as NAME <command>} runs the command as the
     * online player NAME, and {@code as NAME text} (not beginning with "/") is the player's chat line; {@code web
     * NAME message} is a line typed in Dynmap's web chat by NAME; any other line is a command run as the console.
     */
    public void run(String line) {
        line = line.trim();
        ICommandSender sender = server;
        if (line.startsWith("quit ")) {
            EntityPlayerMP player = server.func_71203_ab().func_152612_a(line.substring(5).trim());
            if (player != null) server.func_71203_ab().func_72367_e(player);
            return;
        }
        if (line.startsWith("web ")) {
            // A line typed in Dynmap's web chat by NAME; one that the listeners let pass is shown to everyone.
            String[] parts = line.split("\\s+", 3);
            String message = parts.length > 2 ? parts[2] : "";
            if (DynmapCommonAPIListener.fireWebChatEvent("web", parts[1], message)) {
                server.func_71203_ab().func_148539_a(new ChatComponentText("[WEB] " + parts[1] + ": " + message));
            }
            return;
        }
        if (line.startsWith("as ")) {
            String[] parts = line.split("\\s+", 3);
            sender = player(parts[1]);
            line = parts.length > 2 ? parts[2] : "";
            if (!line.isEmpty() && !line.startsWith("/")) {
                chat((EntityPlayerMP) sender, line);
                return;
            }
        }
        if (!line.isEmpty()) {
            System.out.println("> " + sender.func_70005_c_() + ": " + line);
            server.func_71187_D().func_71556_a(sender, line);
        }
    }

    /**
     * Stops the server: Dynmap's core, serverStopping, the players' data saved, the worlds' data saved, each world
     * unloaded, then serverStopped.
     */
    public void stop() throws Exception {
        DynmapCommonAPIListener.apiTerminated(DynmapCommonAPIListener.dynmapapi);
        fire(mod, new FMLServerStoppingEvent());
        server.func_71203_ab().func_72389_g();
        for (WorldServer world : server.field_71305_c) {
            world.field_72988_C.func_75744_a();
            world.perWorldStorage.func_75744_a();
        }
        for (WorldServer world : server.field_71305_c) MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(world));
        fire(mod, new FMLServerStoppedEvent());
        System.out.println("[start] server stopped");
    }

    /** The online player of that name; the first use logs the player in. */
    public EntityPlayerMP player(String name) {
        EntityPlayerMP player = server.func_71203_ab().func_152612_a(name);
        if (player == null) {
            WorldServer world = server.func_71218_a(0);
            GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            player = new EntityPlayerMP(server, world, profile, new ItemInWorldManager(world));
            new NetHandlerPlayServer(server, new NetworkManager(), player);
            server.func_71203_ab().func_72377_c(player);
            FMLCommonHandler.instance().bus().post(new PlayerEvent.PlayerLoggedInEvent(player));
        }
        return player;
    }

    /** A chat line from the player: ServerChatEvent, then, unless a handler cancels it, "<NAME> text" to all. */
    private void chat(EntityPlayerMP player, String text) {
        if (MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, text))) return;
        server.func_71203_ab().func_148539_a(new ChatComponentText("<" + player.getDisplayName() + "> " + text));
    }

    /** One server tick. */
    public void tick() {
        server.func_71217_p();
    }

    public MinecraftServer server() {
        return server;
    }
}
