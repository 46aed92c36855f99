/*
 * Runs the lifecycle steps shared by client and server. preInit applies two sound adjustments,
 * init registers the gameplay handlers, and postInit applies five recipe fixes after the earlier
 * stages. Three handlers are registered here on MinecraftForge.EVENT_BUS and AnvilCostFix on the
 * FML bus from FMLCommonHandler. The rest register themselves through their static register
 * methods. ClientProxy overrides init and calls this version first.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import net.minecraftforge.common.MinecraftForge;

/** Common proxy that can be safely loaded on either side. */
public class CommonProxy {

    public void preInit(FMLPreInitializationEvent e) {
        // Client-visible sound behavior tweaks during early init.
       BedSoundFix.apply();
       HopperSoundFix.apply();
    }

    public void init(FMLInitializationEvent e) {
        ItemSplashFix.register();
        BedSpawnFix.register();
        MinecraftForge.EVENT_BUS.register(new MilkBabyFix());
        MinecraftForge.EVENT_BUS.register(new ChickenEvents());
        PackedIceRecipeFix.register();
        MinecraftForge.EVENT_BUS.register(new LadderAxeSpeedFix());
        FMLCommonHandler.instance().bus().register(new AnvilCostFix());
        ThornsFix.register();
        DoorPlaceSoundFix.register();
    }
    
    /**
     * PackedIceRecipeFix takes part in two stages: register runs during init and apply runs here.
     */
    public void postInit(FMLPostInitializationEvent e) {
        SmoothSandstoneRecipeFix.apply();
        ChiseledStoneRecipeFix.apply();
        PackedIceRecipeFix.apply();
        MossyCobblestoneRecipeFix.apply();
        MossyStoneBrickRecipeFix.apply();
    }

    public void serverStarting(FMLServerStartingEvent event) {
    }
}
