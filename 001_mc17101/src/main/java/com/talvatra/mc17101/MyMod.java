/*
 * Entry point of the mod: Forge calls preInit, init, postInit and serverStarting at those
 * lifecycle stages, and each one first or also forwards to the sided proxy. preInit loads the
 * config and creates items. init adds recipes, achievements, event handlers and entity types.
 * postInit applies the vanilla item tweaks after all of that.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;
import cpw.mods.fml.common.registry.EntityRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.MinecraftForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(
        modid = MyMod.MODID,
        version = "1.0.5",
        name = "Minecraft 1.7.10.5",
        acceptedMinecraftVersions = "[1.7.10]",
        guiFactory = "com.talvatra.mc17101.ModGuiFactory"
)
public class MyMod {
    public static final String MODID = "mc17101";
    public static final Logger LOG = LogManager.getLogger(MODID);

    /**
     * Forge fills this with a ClientProxy on the client and a CommonProxy on a dedicated server.
     */
    @SidedProxy(
            clientSide = "com.talvatra.mc17101.ClientProxy",
            serverSide = "com.talvatra.mc17101.CommonProxy"
    )
    public static CommonProxy proxy;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // Config is loaded first so the proxy and later steps see the loaded values.
        ModConfig.load(event.getModConfigurationDirectory());
        proxy.preInit(event);
        // Items are created here so that init's recipes and achievements can reference them.
        ModItems.init();
        NetworkHandler.init();
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        proxy.init(event);
        ModRecipes.init(); // This now handles recipes AND removal
        CrackedStoneBrickRecipe.init(); // Add cracked stone brick recipe
        // Built after ModItems.init and before the handlers below, such as GiantSummonHandler,
        // which awards GIANT_SUMMON.
        ModAchievements.init();

        // Register regular event handlers
        AchievementEvents achievementEvents = new AchievementEvents();
        MinecraftForge.EVENT_BUS.register(achievementEvents);
        // The same object goes on both the Forge bus and the FML bus, so its handler methods can
        // receive events posted on either one.
        FMLCommonHandler.instance().bus().register(achievementEvents);
        MinecraftForge.EVENT_BUS.register(new BaneBuffHandler());
        MinecraftForge.EVENT_BUS.register(new HayBaleFallHandler());
        
        // Sleep handler, registered on both buses
        SleepHandler sleepHandler = new SleepHandler();
        MinecraftForge.EVENT_BUS.register(sleepHandler);
        FMLCommonHandler.instance().bus().register(sleepHandler);

        // A free global id is taken first. The entity also gets mod-local id 0, tracking range
        // 128, update interval 1 and velocity updates.
        int giantId = EntityRegistry.findGlobalUniqueEntityId();
        EntityRegistry.registerGlobalEntityID(EntitySmartGiant.class, "smart_giant", giantId);
        EntityRegistry.registerModEntity(EntitySmartGiant.class, "smart_giant", 0, this, 128, 1, true);
        
        // Register natural spawning for Smart Giant in all biomes
        List<BiomeGenBase> biomeList = new ArrayList<BiomeGenBase>();
        for (BiomeGenBase biome : BiomeGenBase.func_150565_n()) {
            // Null slots in the biome array are skipped so only real biomes go to addSpawn.
            if (biome != null) biomeList.add(biome);
        }
        // Spawn weight 1 and group size 1 to 1 in the monster category, across every collected
        // biome.
        EntityRegistry.addSpawn(EntitySmartGiant.class, 1, 1, 1, EnumCreatureType.monster, biomeList.toArray(new BiomeGenBase[0]));
        
        // Register Explosive Boulder
        int boulderId = EntityRegistry.findGlobalUniqueEntityId();
        EntityRegistry.registerGlobalEntityID(EntityExplosiveBoulder.class, "explosive_boulder", boulderId);
        // The boulder uses mod-local id 1, range 80 and update interval 3, because each mod entity
        // needs a distinct local id.
        EntityRegistry.registerModEntity(EntityExplosiveBoulder.class, "explosive_boulder", 1, this, 80, 3, true);

        BoatFixHandler boatFixer = new BoatFixHandler();
        FMLCommonHandler.instance().bus().register(boatFixer);
        MinecraftForge.EVENT_BUS.register(boatFixer);
        MinecraftForge.EVENT_BUS.register(new ArmorSwapHandler());
        MinecraftForge.EVENT_BUS.register(new SilverfishDropHandler());
        MinecraftForge.EVENT_BUS.register(new CreativeEnderPearlHandler());
        MinecraftForge.EVENT_BUS.register(new WitherBuffHandler());
        MinecraftForge.EVENT_BUS.register(new GiantSummonHandler());
        
        // Charged creeper head drop
        MinecraftForge.EVENT_BUS.register(new ChargedCreeperHeadDropHandler());

        // Only register Ocean Ambience on Client Side
        if (event.getSide().isClient()) {
            // The ambience handler goes on the FML bus only on the client side.
            FMLCommonHandler.instance().bus().register(new OceanAmbienceHandler());
        }
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        proxy.postInit(event);
        // Runs in post-initialization, after every registration done in init.
        ItemTweaks.apply(); // Apply item stack size and durability tweaks
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // Server startup work is left entirely to the proxy.
        proxy.serverStarting(event);
    }
}
