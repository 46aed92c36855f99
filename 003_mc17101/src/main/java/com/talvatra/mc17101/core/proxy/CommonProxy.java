/*
 * Wires the mod's shared setup into the FML loading phases: preInit applies two sound fixes, init
 * attaches the gameplay, bug-fix, logging and history handlers, and postInit adjusts recipes and
 * stats after every mod has finished init. Each handler goes either to MinecraftForge.EVENT_BUS or
 * to the bus from FMLCommonHandler, and a few objects join both so one instance sees both kinds of
 * events. Most handlers are fresh objects, while the logging and guard classes are INSTANCE
 * singletons whose state lives in that one object. The camera, boss bar and lectern hooks at the
 * end do nothing in this class, and isCameraControlled always answers false.
 */
package com.talvatra.mc17101.core.proxy;

import com.talvatra.mc17101.behavior.DispenserBehaviors;
import com.talvatra.mc17101.client.sound.BedSoundFix;
import com.talvatra.mc17101.client.sound.ClassicBowSoundHandler;
import com.talvatra.mc17101.client.sound.DoorPlaceSoundFix;
import com.talvatra.mc17101.client.sound.HopperSoundFix;
import com.talvatra.mc17101.core.DyeOreIds;
import com.talvatra.mc17101.core.GourdTools;
import com.talvatra.mc17101.core.ModStatsFixer;
import com.talvatra.mc17101.crafting.ChiseledStoneRecipeFix;
import com.talvatra.mc17101.crafting.DoorRecipeOutputFix;
import com.talvatra.mc17101.crafting.MossyCobblestoneRecipeFix;
import com.talvatra.mc17101.crafting.MossyStoneBrickRecipeFix;
import com.talvatra.mc17101.crafting.PackedIceRecipeFix;
import com.talvatra.mc17101.crafting.RecipeOrigins;
import com.talvatra.mc17101.crafting.SmoothSandstoneRecipeFix;
import com.talvatra.mc17101.crafting.StairRecipeOutputFix;
import com.talvatra.mc17101.entity.bat.BatColonies;
import com.talvatra.mc17101.handler.admin.BlockBreakLogger;
import com.talvatra.mc17101.handler.admin.BossLogger;
import com.talvatra.mc17101.handler.admin.ClientModAudit;
import com.talvatra.mc17101.handler.admin.CommandLogger;
import com.talvatra.mc17101.handler.admin.DeathLogger;
import com.talvatra.mc17101.handler.admin.DiamondLogger;
import com.talvatra.mc17101.handler.admin.GriefLogger;
import com.talvatra.mc17101.handler.admin.LoginLogger;
import com.talvatra.mc17101.handler.admin.PositionLogger;
import com.talvatra.mc17101.handler.admin.XrayDetector;
import com.talvatra.mc17101.handler.bugfix.BedSpawnFix;
import com.talvatra.mc17101.handler.bugfix.ItemSplashFix;
import com.talvatra.mc17101.handler.bugfix.LadderAxeSpeedFix;
import com.talvatra.mc17101.handler.bugfix.MilkBabyFix;
import com.talvatra.mc17101.handler.bugfix.ThornsFix;
import com.talvatra.mc17101.handler.entity.ChickenEvents;
import com.talvatra.mc17101.handler.entity.EndermanDropHandler;
import com.talvatra.mc17101.handler.entity.EntityDuplicateGuard;
import com.talvatra.mc17101.handler.gameplay.CanvasHandler;
import com.talvatra.mc17101.handler.gameplay.FurnaceBoatFuelHandler;
import com.talvatra.mc17101.handler.gameplay.SaddleDyeHandler;
import com.talvatra.mc17101.handler.gameplay.Scarecrows;
import com.talvatra.mc17101.handler.gameplay.StrawHatWearers;
import com.talvatra.mc17101.history.HistoryEvents;
import com.talvatra.mc17101.history.HistoryInspector;
import com.talvatra.mc17101.tileentity.TileEntityLectern;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPostInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.event.FMLServerStartingEvent;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.common.MinecraftForge;

/**
 * Not final, and every hook is a public instance method, so a subclass can replace any phase or
 * client hook.
 */
public class CommonProxy {

    /**
     * Runs in the pre-initialization phase, so both sound fixes are applied before init attaches
     * any handler; these are static apply calls, not bus registrations.
     */
    public void preInit(FMLPreInitializationEvent e) {
        BedSoundFix.apply();
        HopperSoundFix.apply();
    }

    /**
     * Calls run in the order written. A handler passed to EVENT_BUS receives Forge events, and one
     * passed to the FMLCommonHandler bus receives FML's own events, so a handler only hears events
     * posted on the bus it was registered with.
     */
    public void init(FMLInitializationEvent e) {
        ItemSplashFix.register();
        BedSpawnFix.register();
        DispenserBehaviors.register();
        MinecraftForge.EVENT_BUS.register(new MilkBabyFix());
        MinecraftForge.EVENT_BUS.register(new ChickenEvents());
        MinecraftForge.EVENT_BUS.register(new EndermanDropHandler());
        MinecraftForge.EVENT_BUS.register(new SaddleDyeHandler());
        MinecraftForge.EVENT_BUS.register(new Scarecrows.SpawnGuard());
        MinecraftForge.EVENT_BUS.register(new StrawHatWearers());
        MinecraftForge.EVENT_BUS.register(new BatColonies.DespawnGuard());
        MinecraftForge.EVENT_BUS.register(new FurnaceBoatFuelHandler());
        // The canvas handler listens on both the Forge and the FML bus.
        CanvasHandler canvasHandler = new CanvasHandler();
        MinecraftForge.EVENT_BUS.register(canvasHandler);
        FMLCommonHandler.instance().bus().register(canvasHandler);
        PackedIceRecipeFix.register();
        LadderAxeSpeedFix.apply();
        GourdTools.register();
        ThornsFix.register();
        DoorPlaceSoundFix.register();
        MinecraftForge.EVENT_BUS.register(new ClassicBowSoundHandler());
        // From here on the handlers are shared INSTANCE singletons rather than new objects, so
        // every registration of one refers to the same object and its state.
        MinecraftForge.EVENT_BUS.register(GriefLogger.INSTANCE);
        // LoginLogger is registered only on the FML bus, as are ClientModAudit and PositionLogger
        // further down.
        FMLCommonHandler.instance().bus().register(LoginLogger.INSTANCE);
        MinecraftForge.EVENT_BUS.register(DiamondLogger.INSTANCE);
        MinecraftForge.EVENT_BUS.register(DeathLogger.INSTANCE);
        MinecraftForge.EVENT_BUS.register(BossLogger.INSTANCE);
        // The same INSTANCE goes on both buses, so its Forge and FML handler methods share one set
        // of fields; registering two new objects instead would split that state.
        MinecraftForge.EVENT_BUS.register(EntityDuplicateGuard.INSTANCE);
        FMLCommonHandler.instance().bus().register(EntityDuplicateGuard.INSTANCE);
        MinecraftForge.EVENT_BUS.register(XrayDetector.INSTANCE);
        FMLCommonHandler.instance().bus().register(ClientModAudit.INSTANCE);
        MinecraftForge.EVENT_BUS.register(BlockBreakLogger.INSTANCE);
        MinecraftForge.EVENT_BUS.register(CommandLogger.INSTANCE);
        FMLCommonHandler.instance().bus().register(PositionLogger.INSTANCE);
        MinecraftForge.EVENT_BUS.register(HistoryEvents.INSTANCE);
        // HistoryEvents is likewise one object on both buses, while HistoryInspector below is on
        // EVENT_BUS only.
        FMLCommonHandler.instance().bus().register(HistoryEvents.INSTANCE);
        MinecraftForge.EVENT_BUS.register(HistoryInspector.INSTANCE);
    }

    /**
     * FML calls this after every mod's init, so the recipe fixes below see recipes added during
     * init by this and other mods; DyeOreIds.init runs before the tracked block starts.
     */
    public void postInit(FMLPostInitializationEvent e) {
        DyeOreIds.init();
        // Recipe fixes applied between these two calls are tracked by RecipeOrigins.
        RecipeOrigins.beginBtb();
        SmoothSandstoneRecipeFix.apply();
        ChiseledStoneRecipeFix.apply();
        DoorRecipeOutputFix.apply();
        StairRecipeOutputFix.apply();
        // PackedIceRecipeFix already had register called in init; here only apply runs, inside the
        // tracked block.
        PackedIceRecipeFix.apply();
        MossyCobblestoneRecipeFix.apply();
        MossyStoneBrickRecipeFix.apply();
        RecipeOrigins.endBtb();

        // Runs last and outside the RecipeOrigins bracket, so it is not tracked with the recipe
        // fixes above.
        ModStatsFixer.fixStats();
    }

    /**
     * Does nothing, so no work in this class is tied to a server starting.
     */
    public void serverStarting(FMLServerStartingEvent event) {
    }

    /** Client-only: update the boss bar for the given boss entity. No-op here. */
    public void updateBossBar(EntityLivingBase boss, boolean visible) {
    }

    /** Client-only: start camera freecam for the given entity ID. No-op here. */
    public void startCameraFreecam(int entityId) {
    }

    /** Client-only: returns whether the given entity ID is being controlled via camera mode. Always false here. */
    public boolean isCameraControlled(int entityId) {
        return false;
    }

    /** Client-only: stop any active camera freecam. No-op here. */
    public void stopCameraFreecam() {
    }

    /** Client-only: open the lectern GUI. No-op here. */
    public void openLecternGui(EntityPlayer player, TileEntityLectern te) {
    }
}
