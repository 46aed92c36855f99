/*
 * Forge entry point that runs each lifecycle stage and delegates to the side-specific proxy at
 * every stage. preInit loads the shared config before anything reads it, then registers the items.
 * init adds the recipes, recipe edits and achievements, and registers the event handlers. postInit
 * applies the stack size changes, and serverStarting only forwards to the proxy.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import net.minecraftforge.common.MinecraftForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(modid = MyMod.MODID, version = Tags.VERSION, name = "Minecraft 1.7.10.4",
        acceptedMinecraftVersions = "[1.7.10]",
        guiFactory = "com.talvatra.mc17101.ModGuiFactory")

public class MyMod {

    /**
     * The mod id doubles as the config file name, logger name, asset domain and texture prefix.
     */
    public static final String MODID = "mc17101";
    public static final Logger LOG = LogManager.getLogger(MODID);

    /**
     * Forge fills this field with a ClientProxy on the client and a CommonProxy on a dedicated
     * server before preInit runs.
     */
    @SidedProxy(
            clientSide = "com.talvatra.mc17101.ClientProxy",
            serverSide = "com.talvatra.mc17101.CommonProxy"
    )
    public static CommonProxy proxy;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // One config for all sides
        ModConfig.load(event.getModConfigurationDirectory());

        // Proxy init
        proxy.preInit(event);
        // Items are registered in preInit so that the init stage's recipes can already reference
        // them.
        ModItems.init();
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        proxy.init(event);

        // Crafting recipes
        ModRecipes.init();

        // Recipe edits
        CrackedStoneBrickRecipe.init();

        // Achievements
        ModAchievements.init();

        // Event handlers
        AchievementEvents achEvents = new AchievementEvents();
        // One AchievementEvents instance goes on both the Forge bus and the FML bus, because each
        // bus delivers different kinds of event.
        MinecraftForge.EVENT_BUS.register(achEvents);
        FMLCommonHandler.instance().bus().register(achEvents);
        MinecraftForge.EVENT_BUS.register(new BaneBuffHandler());
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        proxy.postInit(event);
        // Running in postInit means every mod's init has finished before the door items are
        // changed.
        StackSizeTweaks.apply();
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        proxy.serverStarting(event);
    }
}
