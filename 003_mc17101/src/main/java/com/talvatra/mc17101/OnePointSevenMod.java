package com.talvatra.mc17101;

import com.talvatra.mc17101.achievement.AchievementEvents;
import com.talvatra.mc17101.achievement.ModAchievements;
import com.talvatra.mc17101.areas.AreaService;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.canvas.CanvasRegistry;
import com.talvatra.mc17101.command.CommandAudit;
import com.talvatra.mc17101.command.CommandBtb;
import com.talvatra.mc17101.command.CommandCanvas;
import com.talvatra.mc17101.command.CommandDebugEntities;
import com.talvatra.mc17101.command.CommandG;
import com.talvatra.mc17101.command.CommandGriefLog;
import com.talvatra.mc17101.command.CommandHide;
import com.talvatra.mc17101.command.CommandKillChunk;
import com.talvatra.mc17101.command.CommandLogins;
import com.talvatra.mc17101.command.CommandMobs;
import com.talvatra.mc17101.command.CommandModList;
import com.talvatra.mc17101.command.CommandNameColor;
import com.talvatra.mc17101.command.CommandNick;
import com.talvatra.mc17101.command.CommandPyramids;
import com.talvatra.mc17101.command.CommandResourcePack;
import com.talvatra.mc17101.command.CommandSetJoinMsg;
import com.talvatra.mc17101.command.CommandSetLeaveMsg;
import com.talvatra.mc17101.command.CommandSpeed;
import com.talvatra.mc17101.command.CommandStar;
import com.talvatra.mc17101.command.CommandTps;
import com.talvatra.mc17101.command.CommandWikiStats;
import com.talvatra.mc17101.command.CommandWikiSync;
import com.talvatra.mc17101.command.SpeedHandler;
import com.talvatra.mc17101.core.BtbGuiHandler;
import com.talvatra.mc17101.core.NicknameRegistry;
import com.talvatra.mc17101.core.PlayerActionStats;
import com.talvatra.mc17101.core.ServerCanvasManager;
import com.talvatra.mc17101.core.ServerCapeManager;
import com.talvatra.mc17101.core.ServerPhotoManager;
import com.talvatra.mc17101.core.SupplementalStats;
import com.talvatra.mc17101.core.TrapDoorToggleSounds;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.core.config.NameColorManager;
import com.talvatra.mc17101.core.config.PlayerPerks;
import com.talvatra.mc17101.core.config.ServerMessageData;
import com.talvatra.mc17101.core.config.WikiStatsConfig;
import com.talvatra.mc17101.core.network.AdminQueryTracker;
import com.talvatra.mc17101.core.network.NetworkHandler;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.core.proxy.CommonProxy;
import com.talvatra.mc17101.crafting.CrackedNetherBrickRecipe;
import com.talvatra.mc17101.crafting.CrackedStoneBrickRecipe;
import com.talvatra.mc17101.crafting.ModRecipes;
import com.talvatra.mc17101.crafting.RecipeOrigins;
import com.talvatra.mc17101.creativetab.CreativeTabOnePointSeven;
import com.talvatra.mc17101.diag.AcousticTraces;
import com.talvatra.mc17101.diag.EntitySpawnProbe;
import com.talvatra.mc17101.diag.ReferenceSites;
import com.talvatra.mc17101.diag.SampleScheduler;
import com.talvatra.mc17101.entity.EntitySmartGiant;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveBoulder;
import com.talvatra.mc17101.entity.projectile.EntityFixedEgg;
import com.talvatra.mc17101.entity.projectile.StuckArrows;
import com.talvatra.mc17101.handler.achievement.BalancedDietHandler;
import com.talvatra.mc17101.handler.achievement.BetaRegionAchievementHandler;
import com.talvatra.mc17101.handler.achievement.HowDidWeGetHereHandler;
import com.talvatra.mc17101.handler.achievement.PlayTimeAchievementHandler;
import com.talvatra.mc17101.handler.achievement.RareBiomesHandler;
import com.talvatra.mc17101.handler.achievement.SkyAchievements;
import com.talvatra.mc17101.handler.admin.AdminLog;
import com.talvatra.mc17101.handler.admin.ClientModAudit;
import com.talvatra.mc17101.handler.admin.EndTrap;
import com.talvatra.mc17101.handler.admin.GriefLogger;
import com.talvatra.mc17101.handler.admin.LeftDiscordList;
import com.talvatra.mc17101.handler.admin.LoginLogger;
import com.talvatra.mc17101.handler.admin.PositionLogger;
import com.talvatra.mc17101.handler.admin.SecurityLog;
import com.talvatra.mc17101.handler.bugfix.BoatFixHandler;
import com.talvatra.mc17101.handler.bugfix.CreatureUnstickHandler;
import com.talvatra.mc17101.handler.bugfix.EggFixHandler;
import com.talvatra.mc17101.handler.bugfix.FastItemRand;
import com.talvatra.mc17101.handler.bugfix.ItemSplashFix;
import com.talvatra.mc17101.handler.bugfix.MinecartDismountFix;
import com.talvatra.mc17101.handler.bugfix.SlabBurnHandler;
import com.talvatra.mc17101.handler.bugfix.VanillaTweaks;
import com.talvatra.mc17101.handler.bugfix.portal.MountedPortalTravel;
import com.talvatra.mc17101.handler.bugfix.portal.PortalRegistryLoginSeeder;
import com.talvatra.mc17101.handler.entity.EntityDuplicateGuard;
import com.talvatra.mc17101.handler.entity.GiantSummonHandler;
import com.talvatra.mc17101.handler.entity.OcelotJockeyCleanup;
import com.talvatra.mc17101.handler.gameplay.AchievementXpHandler;
import com.talvatra.mc17101.handler.gameplay.ArmorSwapHandler;
import com.talvatra.mc17101.handler.gameplay.BaneBuffHandler;
import com.talvatra.mc17101.handler.gameplay.BlastProtBuffHandler;
import com.talvatra.mc17101.handler.gameplay.BlindnessMobHandler;
import com.talvatra.mc17101.handler.gameplay.BloodMoonHandler;
import com.talvatra.mc17101.handler.gameplay.CactusPunchHandler;
import com.talvatra.mc17101.handler.gameplay.CharcoalBlockFuelHandler;
import com.talvatra.mc17101.handler.gameplay.ChargedCreeperHeadDropHandler;
import com.talvatra.mc17101.handler.gameplay.ChargedCreeperPersistenceHandler;
import com.talvatra.mc17101.handler.gameplay.CreativeEnderPearlHandler;
import com.talvatra.mc17101.handler.gameplay.CreeperHangingGuard;
import com.talvatra.mc17101.handler.gameplay.DaylightDetectorToggleHandler;
import com.talvatra.mc17101.handler.gameplay.DeathDropsWait;
import com.talvatra.mc17101.handler.gameplay.EnderPearlSoundHandler;
import com.talvatra.mc17101.handler.gameplay.ExplosiveArrowHandler;
import com.talvatra.mc17101.handler.gameplay.FogWeather;
import com.talvatra.mc17101.handler.gameplay.FuelHandler;
import com.talvatra.mc17101.handler.gameplay.FurnaceMinecartTrainThrustHandler;
import com.talvatra.mc17101.handler.gameplay.GoldBuffHandler;
import com.talvatra.mc17101.handler.gameplay.HayBaleFallHandler;
import com.talvatra.mc17101.handler.gameplay.InfestedSilkTouchHandler;
import com.talvatra.mc17101.handler.gameplay.ItemTweaks;
import com.talvatra.mc17101.handler.gameplay.KnockbackStickHandler;
import com.talvatra.mc17101.handler.gameplay.LongestLifeHandler;
import com.talvatra.mc17101.handler.gameplay.LootHandler;
import com.talvatra.mc17101.handler.gameplay.MelonCarvingHandler;
import com.talvatra.mc17101.handler.gameplay.MinecartHelmetHandler;
import com.talvatra.mc17101.handler.gameplay.MinecartRescueHandler;
import com.talvatra.mc17101.handler.gameplay.PigFeedHandler;
import com.talvatra.mc17101.handler.gameplay.PigRidingSpeedHandler;
import com.talvatra.mc17101.handler.gameplay.PlayerConnectionHandler;
import com.talvatra.mc17101.handler.gameplay.PlayerNameEventHandler;
import com.talvatra.mc17101.handler.gameplay.ProjectileProtBuffHandler;
import com.talvatra.mc17101.handler.gameplay.RecordDropHandler;
import com.talvatra.mc17101.handler.gameplay.RidingMiningSpeedHandler;
import com.talvatra.mc17101.handler.gameplay.ShootingStarHandler;
import com.talvatra.mc17101.handler.gameplay.SignEditHandler;
import com.talvatra.mc17101.handler.gameplay.SilverfishDropHandler;
import com.talvatra.mc17101.handler.gameplay.SleepHandler;
import com.talvatra.mc17101.handler.gameplay.SpawnerEggHandler;
import com.talvatra.mc17101.handler.gameplay.SugarcaneBonemealHandler;
import com.talvatra.mc17101.handler.gameplay.WaterItemHandler;
import com.talvatra.mc17101.handler.gameplay.WitchAOEHandler;
import com.talvatra.mc17101.handler.gameplay.WitherBuffHandler;
import com.talvatra.mc17101.handler.server.ChatStatsHandler;
import com.talvatra.mc17101.handler.server.ServerDifficultyLock;
import com.talvatra.mc17101.handler.server.WorldBorderHandler;
import com.talvatra.mc17101.handler.server.wikistats.WikiStatsScheduler;
import com.talvatra.mc17101.handler.server.wikistats.WikiStatsSupplemental;
import com.talvatra.mc17101.handler.server.wikistats.WikiStatsUptime;
import com.talvatra.mc17101.history.HistoryCommand;
import com.talvatra.mc17101.history.HistoryStore;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.voice.VoiceServer;
import com.talvatra.mc17101.world.AntikensHusGenerator;
import com.talvatra.mc17101.world.BrickPyramidGenerator;
import com.talvatra.mc17101.world.CyanFlowerGenerator;
import com.talvatra.mc17101.world.GickFootstepGenerator;
import com.talvatra.mc17101.world.NetherMiningOutpostGenerator;
import com.talvatra.mc17101.world.beta.BetaBiomes;
import com.talvatra.mc17101.world.beta.BetaRegionSync;
import com.talvatra.mc17101.world.beta.BetaWorldGen;
import com.talvatra.mc17101.world.loot.LootChests;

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
import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.network.NetworkCheckHandler;
import cpw.mods.fml.common.network.NetworkRegistry;
import cpw.mods.fml.common.registry.EntityRegistry;
import cpw.mods.fml.common.registry.GameRegistry;
import cpw.mods.fml.relauncher.Side;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraftforge.common.BiomeDictionary;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.common.MinecraftForge;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(
    modid = OnePointSevenMod.MODID,
    version = "1.0.14",
    name = "BTB. Better Than Bountiful",
    acceptedMinecraftVersions = "[1.7.10]",
    dependencies = "required-after:gtnhlib@[0.11.27,)",
    guiFactory = "com.talvatra.mc17101.core.config.ModGuiFactory"
)
public final class OnePointSevenMod {

    // Registered entity IDs for EntityRegistry. Saved worlds depend on these numeric
    // IDs, so an existing entity's ID must never be renumbered.
    private static final int ENTITY_ID_SMART_GIANT = 0;
    private static final int ENTITY_ID_EXPLOSIVE_BOULDER = 1;
    private static final int ENTITY_ID_FIXED_EGG = 2;
    private static final int ENTITY_ID_CAMERA = 3;
    private static final int ENTITY_ID_EXPLOSIVE_ARROW = 4;
    private static final int ENTITY_ID_SPAWN_PROBE = 5;
    /**
     * The chest and furnace boats share the boat tracking constants below.
     */
    private static final int ENTITY_ID_CHEST_BOAT = 6;
    private static final int ENTITY_ID_FURNACE_BOAT = 7;
    private static final int ENTITY_ID_CANVAS = 8;

    // Chest/furnace boats: 80-block tracking range, 3-tick update frequency and
    // velocity updates enabled.
    private static final int TRACKING_RANGE_BOAT = 80;
    private static final int UPDATE_FREQ_BOAT = 3;

    // Canvases: a huge update frequency so re-sends effectively never happen, and
    // no velocity updates.
    private static final int TRACKING_RANGE_CANVAS = 160;
    private static final int UPDATE_FREQ_CANVAS = Integer.MAX_VALUE;

    /**
     * The giant is tracked farther than the other entities here (128) and is updated every tick
     * with velocity.
     */
    private static final int TRACKING_RANGE_GIANT = 128;
    private static final int TRACKING_RANGE_BOULDER = 80;

    private static final int TRACKING_RANGE_EGG = 64;
    private static final int TRACKING_RANGE_CAMERA = 64;
    private static final int TRACKING_RANGE_EXPLOSIVE_ARROW = 64;
    private static final int UPDATE_FREQ_GIANT = 1;     // every tick
    private static final int UPDATE_FREQ_BOULDER = 3;
    private static final int UPDATE_FREQ_EGG = 10;
    private static final int UPDATE_FREQ_CAMERA = 3;
    private static final int UPDATE_FREQ_EXPLOSIVE_ARROW = 10;

    // EntitySpawnProbe is a diagnostic entity, not gameplay.
    private static final int TRACKING_RANGE_SPAWN_PROBE = 64;
    private static final int UPDATE_FREQ_SPAWN_PROBE = 3;

    // Natural spawn settings for the smart giant: weight 1, always alone.
    private static final int GIANT_SPAWN_WEIGHT = 1;
    private static final int GIANT_MIN_GROUP_SIZE = 1;
    private static final int GIANT_MAX_GROUP_SIZE = 1;

    /**
     * This is the total for all shutdown flushes together, not a per-queue limit.
     */
    private static final long SERVER_IO_FLUSH_TIMEOUT_MS = 5000L;

    public static final String MODID = "mc17101";
    public static final Logger LOG = LogManager.getLogger(MODID);

    /**
     * FML injects this field before any event handler runs. init() passes it to the GUI handler
     * registration.
     */
    @Mod.Instance(MODID)
    public static OnePointSevenMod instance;

    /**
     * FML fills this field with the client class or the server class according to the physical
     * side.
     */
    @SidedProxy(
        clientSide = "com.talvatra.mc17101.client.ClientProxy",
        serverSide = "com.talvatra.mc17101.core.proxy.CommonProxy"
    )
    public static CommonProxy proxy;

    /**
     * Decides whether a connecting peer is accepted. If the peer sends no mod list, or a list
     * without this mod, the connection is accepted only when the remote side is a server. So a
     * client may join a server that lacks the mod, but a server refuses a client that lacks it.
     */
    @NetworkCheckHandler
    public boolean checkRemoteVersions(Map<String, String> remoteVersions, Side remoteSide) {
        // A null map is treated the same as a map that has no entry for this mod.
        if (remoteVersions == null) return remoteSide == Side.SERVER;
        String remote = remoteVersions.get(MODID);
        if (remote == null) return remoteSide == Side.SERVER;
        // The exact string must match, with no range or prefix check, so "1.0.14" only matches
        // "1.0.14". Keep this literal in step with the version in the @Mod annotation, or every
        // peer running the new build is rejected.
        return "1.0.14".equals(remote);
    }

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        File configDir = event.getModConfigurationDirectory();
        // Must run first, because BetaBiomes.register below reads ModConfig.betaBiomeIdStart.
        ModConfig.load(configDir);
        // Registers the beta biomes starting at the configured id.
        BetaBiomes.register(ModConfig.betaBiomeIdStart);
        NameColorManager.init(configDir);
        PlayerPerks.init(configDir);
        // The proxy's preInit runs after config and player data are loaded and before items,
        // blocks and networking are initialised.
        proxy.preInit(event);

        ModItems.init();
        ModBlocks.init();
        CreativeTabOnePointSeven.init();
        NetworkHandler.init();
        VanillaTweaks.apply();
        FastItemRand.apply();
    }

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        proxy.init(event);
        NetworkRegistry.INSTANCE.registerGuiHandler(instance, new BtbGuiHandler());

        // FML bus for tick and player events; some handlers also go on the Forge bus.
        EventBus fml = FMLCommonHandler.instance().bus();

        // An object registered on only one of the two buses gets only that bus's events. Handlers
        // that need both are registered on both, as below.
        SupplementalStats.init();
        MinecraftForge.EVENT_BUS.register(SupplementalStats.INSTANCE);
        fml.register(SupplementalStats.INSTANCE);
        PlayerActionStats.init();

        // Registered on both the terrain-gen bus and the main Forge bus.
        MinecraftForge.TERRAIN_GEN_BUS.register(BetaWorldGen.INSTANCE);
        MinecraftForge.EVENT_BUS.register(BetaWorldGen.INSTANCE);

        // Everything registered between beginBtb and endBtb falls inside the same bracket,
        // including the fuel handlers. New mod recipes belong inside it.
        RecipeOrigins.beginBtb();
        ModRecipes.init();
        GameRegistry.registerFuelHandler(new CharcoalBlockFuelHandler());
        GameRegistry.registerFuelHandler(new FuelHandler());
        CrackedStoneBrickRecipe.init();
        CrackedNetherBrickRecipe.init();
        // Closes the bracket opened by beginBtb. Recipes registered after this point, including
        // the achievement setup below, are outside it.
        RecipeOrigins.endBtb();

        // Achievements
        ModAchievements.init();
        AchievementEvents achievementEvents = new AchievementEvents();
        MinecraftForge.EVENT_BUS.register(achievementEvents);
        fml.register(achievementEvents);
        fml.register(new AchievementXpHandler());
        fml.register(MountedPortalTravel.INSTANCE);
        fml.register(new PlayerConnectionHandler());
        MinecraftForge.EVENT_BUS.register(new ChatStatsHandler());
        fml.register(new PortalRegistryLoginSeeder());
        fml.register(WikiStatsScheduler.INSTANCE);
        fml.register(new PlayTimeAchievementHandler());
        fml.register(new BetaRegionAchievementHandler());
        fml.register(new RareBiomesHandler());
        fml.register(new SpeedHandler());
        fml.register(EndTrap.INSTANCE);
        fml.register(SecurityLog.INSTANCE);
        fml.register(new HowDidWeGetHereHandler());
        LongestLifeHandler longestLife = new LongestLifeHandler();
        MinecraftForge.EVENT_BUS.register(longestLife);
        fml.register(longestLife);
        fml.register(BetaRegionSync.INSTANCE);

        BalancedDietHandler balancedDiet = new BalancedDietHandler();
        MinecraftForge.EVENT_BUS.register(balancedDiet);
        fml.register(balancedDiet);
        fml.register(new SkyAchievements());

        MinecraftForge.EVENT_BUS.register(new BaneBuffHandler());
        MinecraftForge.EVENT_BUS.register(new BlindnessMobHandler());
        MinecraftForge.EVENT_BUS.register(new SignEditHandler());
        MinecraftForge.EVENT_BUS.register(NicknameRegistry.INSTANCE);
        fml.register(TrapDoorToggleSounds.INSTANCE);
        MinecraftForge.EVENT_BUS.register(TrapDoorToggleSounds.INSTANCE);
        fml.register(new LootChests.TickEnd());

        BlastProtBuffHandler blastProtBuff = new BlastProtBuffHandler();
        MinecraftForge.EVENT_BUS.register(blastProtBuff);
        fml.register(blastProtBuff);
        MinecraftForge.EVENT_BUS.register(new ProjectileProtBuffHandler());
        MinecraftForge.EVENT_BUS.register(new WitchAOEHandler());
        MinecraftForge.EVENT_BUS.register(new HayBaleFallHandler());
        MinecraftForge.EVENT_BUS.register(new KnockbackStickHandler());
        MinecraftForge.EVENT_BUS.register(new InfestedSilkTouchHandler());
        MinecraftForge.EVENT_BUS.register(CactusPunchHandler.create());
        WaterItemHandler waterItemHandler = WaterItemHandler.create();
        MinecraftForge.EVENT_BUS.register(waterItemHandler);
        fml.register(waterItemHandler);
        SleepHandler sleepHandler = new SleepHandler();
        MinecraftForge.EVENT_BUS.register(sleepHandler);
        fml.register(sleepHandler);
        fml.register(new ShootingStarHandler());
        BloodMoonHandler bloodMoon = new BloodMoonHandler();
        fml.register(bloodMoon);
        MinecraftForge.EVENT_BUS.register(bloodMoon);
        fml.register(FogWeather.INSTANCE);
        MinecraftForge.EVENT_BUS.register(FogWeather.INSTANCE);

        // Entities
        EntityRegistry.registerModEntity(
            EntitySmartGiant.class, "smart_giant", ENTITY_ID_SMART_GIANT, this,
            TRACKING_RANGE_GIANT, UPDATE_FREQ_GIANT, true
        );
        // Smart giants spawn naturally as monsters in every biome that is neither
        // Nether nor End.
        EntityRegistry.addSpawn(
            EntitySmartGiant.class, GIANT_SPAWN_WEIGHT, GIANT_MIN_GROUP_SIZE,
            GIANT_MAX_GROUP_SIZE, EnumCreatureType.monster, giantSpawnBiomes()
        );
        // The last argument turns velocity updates on. Only the canvas and the spawn probe
        // register with it off.
        EntityRegistry.registerModEntity(
            EntityExplosiveBoulder.class, "explosive_boulder", ENTITY_ID_EXPLOSIVE_BOULDER, this,
            TRACKING_RANGE_BOULDER, UPDATE_FREQ_BOULDER, true
        );
        EntityRegistry.registerModEntity(
            EntityFixedEgg.class, "fixed_egg", ENTITY_ID_FIXED_EGG, this,
            TRACKING_RANGE_EGG, UPDATE_FREQ_EGG, true
        );
        EntityRegistry.registerModEntity(
            EntityCamera.class, "camera", ENTITY_ID_CAMERA, this,
            TRACKING_RANGE_CAMERA, UPDATE_FREQ_CAMERA, true
        );
        EntityRegistry.registerModEntity(
            EntityExplosiveArrow.class, "explosive_arrow", ENTITY_ID_EXPLOSIVE_ARROW, this,
            TRACKING_RANGE_EXPLOSIVE_ARROW, UPDATE_FREQ_EXPLOSIVE_ARROW, true
        );
        EntityRegistry.registerModEntity(
            EntityChestBoat.class, "chest_boat", ENTITY_ID_CHEST_BOAT, this,
            TRACKING_RANGE_BOAT, UPDATE_FREQ_BOAT, true
        );
        EntityRegistry.registerModEntity(
            EntityFurnaceBoat.class, "furnace_boat", ENTITY_ID_FURNACE_BOAT, this,
            TRACKING_RANGE_BOAT, UPDATE_FREQ_BOAT, true
        );
        EntityRegistry.registerModEntity(
            EntityCanvas.class, "canvas", ENTITY_ID_CANVAS, this,
            TRACKING_RANGE_CANVAS, UPDATE_FREQ_CANVAS, false
        );
        // This is registered last but keeps ID 5. Only the ID, not the call order, must stay
        // stable for saved worlds.
        EntityRegistry.registerModEntity(
            EntitySpawnProbe.class, "spawn_probe", ENTITY_ID_SPAWN_PROBE, this,
            TRACKING_RANGE_SPAWN_PROBE, UPDATE_FREQ_SPAWN_PROBE, false
        );

        fml.register(SampleScheduler.INSTANCE);
        fml.register(AcousticTraces.INSTANCE);
        MinecraftForge.EVENT_BUS.register(ReferenceSites.HANDLER);
        MinecraftForge.EVENT_BUS.register(StuckArrows.INSTANCE);
        MinecraftForge.EVENT_BUS.register(ServerDifficultyLock.INSTANCE);
        BoatFixHandler boatFixer = new BoatFixHandler();
        fml.register(boatFixer);
        MinecraftForge.EVENT_BUS.register(boatFixer);
        MinecraftForge.EVENT_BUS.register(new ArmorSwapHandler());
        MelonCarvingHandler melonCarving = new MelonCarvingHandler();
        MinecraftForge.EVENT_BUS.register(melonCarving);
        fml.register(melonCarving);
        MinecraftForge.EVENT_BUS.register(new SilverfishDropHandler());
        MinecartHelmetHandler minecartHelmet = new MinecartHelmetHandler();
        MinecraftForge.EVENT_BUS.register(minecartHelmet);
        fml.register(minecartHelmet);
        fml.register(new WorldBorderHandler());
        MinecraftForge.EVENT_BUS.register(new EnderPearlSoundHandler());
        MinecraftForge.EVENT_BUS.register(new CreativeEnderPearlHandler());
        MinecraftForge.EVENT_BUS.register(new ExplosiveArrowHandler());
        fml.register(new FurnaceMinecartTrainThrustHandler());
        MinecraftForge.EVENT_BUS.register(new PigFeedHandler());
        MinecraftForge.EVENT_BUS.register(new PigRidingSpeedHandler());
        MinecraftForge.EVENT_BUS.register(new WitherBuffHandler());
        MinecraftForge.EVENT_BUS.register(new GiantSummonHandler());
        MinecraftForge.EVENT_BUS.register(new OcelotJockeyCleanup());
        MinecraftForge.EVENT_BUS.register(new CreatureUnstickHandler());
        MinecraftForge.EVENT_BUS.register(new ChargedCreeperHeadDropHandler());
        MinecraftForge.EVENT_BUS.register(new RecordDropHandler());
        MinecraftForge.EVENT_BUS.register(new ChargedCreeperPersistenceHandler());
        MinecraftForge.EVENT_BUS.register(new MinecartDismountFix());
        MinecraftForge.EVENT_BUS.register(new EggFixHandler());
        MinecraftForge.EVENT_BUS.register(new SlabBurnHandler());
        MinecraftForge.EVENT_BUS.register(new CreeperHangingGuard());
        // Pending death drops: registered on both buses.
        MinecraftForge.EVENT_BUS.register(DeathDropsWait.INSTANCE);
        // This is the same FML bus held in the local fml.
        FMLCommonHandler.instance().bus().register(DeathDropsWait.INSTANCE);
        // All generators use weight 0, so none is ordered ahead of the others by weight.
        GameRegistry.registerWorldGenerator(new CyanFlowerGenerator(), 0);
        GameRegistry.registerWorldGenerator(new GickFootstepGenerator(), 0);
        GameRegistry.registerWorldGenerator(new AntikensHusGenerator(), 0);
        GameRegistry.registerWorldGenerator(new BrickPyramidGenerator(), 0);
        GameRegistry.registerWorldGenerator(new NetherMiningOutpostGenerator(), 0);
        LootHandler.init();
        MinecraftForge.EVENT_BUS.register(new DaylightDetectorToggleHandler());
        MinecraftForge.EVENT_BUS.register(new SpawnerEggHandler());
        MinecraftForge.EVENT_BUS.register(new RidingMiningSpeedHandler());
        MinecraftForge.EVENT_BUS.register(new SugarcaneBonemealHandler());
        MinecraftForge.EVENT_BUS.register(new PlayerNameEventHandler());
        MinecraftForge.EVENT_BUS.register(new MinecartRescueHandler());
    }

    /**
     * Builds the biome list for natural giant spawns. It runs in init, so biomes registered in
     * preInit, such as the beta biomes, are already in the array.
     */
    private static BiomeGenBase[] giantSpawnBiomes() {
        List<BiomeGenBase> biomes =
                new ArrayList<BiomeGenBase>();
        // The global biome array holds nulls in unused ID slots, and those are skipped.
        for (BiomeGenBase biome : BiomeGenBase.func_150565_n()) {
            // Only the NETHER and END dictionary types are excluded. Every other type is kept.
            if (biome != null
                    && !BiomeDictionary.isBiomeOfType(biome, BiomeDictionary.Type.NETHER)
                    && !BiomeDictionary.isBiomeOfType(biome, BiomeDictionary.Type.END)) {
                biomes.add(biome);
            }
        }
        // If no biome qualifies, this is an empty array and addSpawn adds the giant to no biome.
        return biomes.toArray(new BiomeGenBase[biomes.size()]);
    }

    @Mod.EventHandler
    public void postInit(FMLPostInitializationEvent event) {
        proxy.postInit(event);
        // Runs in postInit, after the recipes registered during init.
        ItemTweaks.apply();
        // Runs in postInit after ItemTweaks.apply, once init has finished registering everything.
        GoldBuffHandler.applyBuffs();
    }

    @Mod.EventHandler
    public void serverAboutToStart(FMLServerAboutToStartEvent event) {
        // Clears anything left from a previous server in this JVM before the new one starts. This
        // also covers the case where the previous shutdown never reached serverStopped.
        resetServerSessionState();
    }

    @Mod.EventHandler
    public void serverStarting(FMLServerStartingEvent event) {
        // This can be null. That is only logged, and the null root is passed on unchanged to every
        // session below.
        File worldRoot = DimensionManager.getCurrentSaveRootDirectory();
        if (worldRoot == null) {
            LOG.error("Could not resolve the active world directory; cape/photo persistence is disabled");
        }
        WikiStatsConfig.load(event.getServer().func_71209_f("config"));
        WikiStatsUptime.beginSession(event.getServer());
        WikiStatsSupplemental.beginSession(event.getServer(),
                worldRoot == null ? null : new File(worldRoot, "stats"));
        ServerPhotoManager.beginSession(worldRoot);
        ServerCapeManager.beginSession(worldRoot);
        CanvasRegistry.beginSession(event.getServer());
        ServerCanvasManager.beginSession(worldRoot);
        HistoryStore.beginSession(worldRoot);
        AreaService.beginSession(worldRoot);
        proxy.serverStarting(event);
        event.registerServerCommand(new CommandBtb());
        event.registerServerCommand(new CommandG());
        event.registerServerCommand(new CommandDebugEntities());
        event.registerServerCommand(new CommandNameColor());
        event.registerServerCommand(new CommandNick());
        event.registerServerCommand(new CommandSetJoinMsg());
        event.registerServerCommand(new CommandSetLeaveMsg());
        event.registerServerCommand(new CommandTps());
        event.registerServerCommand(new CommandHide());
        event.registerServerCommand(new CommandGriefLog());
        event.registerServerCommand(new CommandAudit());
        event.registerServerCommand(new CommandPyramids());
        event.registerServerCommand(new CommandStar());
        event.registerServerCommand(new CommandLogins());
        event.registerServerCommand(new CommandResourcePack());
        event.registerServerCommand(new CommandModList());
        event.registerServerCommand(new CommandKillChunk());
        event.registerServerCommand(new CommandMobs());
        event.registerServerCommand(new CommandWikiStats());
        event.registerServerCommand(new CommandWikiSync());
        event.registerServerCommand(new CommandCanvas());
        event.registerServerCommand(new CommandSpeed());
        // Message data and logs are loaded after the commands are registered. They are all still
        // loaded within server starting.
        ServerMessageData.load(event.getServer());
        LoginLogger.INSTANCE.loadFromFile();
        // Old admin-log entries are pruned before GriefLogger loads from the admin log, so pruned
        // entries are never reloaded.
        AdminLog.pruneOldEntries();
        GriefLogger.INSTANCE.loadFromAdminLog();
    }

    /**
     * Runs before serverStopped. These managers stop taking new work here, and whatever they
     * already queued is flushed in serverStopped.
     */
    @Mod.EventHandler
    public void serverStopping(FMLServerStoppingEvent event) {
        WikiStatsUptime.endSession();
        ServerPhotoManager.stopAccepting();
        ServerCapeManager.stopAccepting();
        ServerCanvasManager.stopAccepting();
        HistoryStore.stopAccepting();
        SecurityLog.closeAll();
        AreaService.endSession();
    }

    /**
     * All the flushes share one budget of SERVER_IO_FLUSH_TIMEOUT_MS. Each call takes what the
     * earlier ones left over.
     */
    @Mod.EventHandler
    public void serverStopped(FMLServerStoppedEvent event) {
        // System.nanoTime is used so the deadline is unaffected by wall-clock changes during
        // shutdown.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS
                .toNanos(SERVER_IO_FLUSH_TIMEOUT_MS);
        boolean flushed = true;
        // The non-short-circuit &= makes every flush run even after an earlier one has failed.
        // Only the combined result is reported.
        flushed &= ServerPhotoManager.endSession(remainingFlushMillis(deadline));
        flushed &= ServerCapeManager.endSession(remainingFlushMillis(deadline));
        flushed &= ServerCanvasManager.endSession(remainingFlushMillis(deadline));
        flushed &= HistoryStore
                .endSession(remainingFlushMillis(deadline));
        // CanvasRegistry.endSession takes no timeout and is not part of the flushed result. It
        // runs after ServerCanvasManager has ended its session.
        CanvasRegistry.endSession();
        flushed &= LoginLogger.flush(remainingFlushMillis(deadline));
        flushed &= AdminLog.flush(remainingFlushMillis(deadline));
        flushed &= NameColorManager.flush(remainingFlushMillis(deadline));
        flushed &= PlayerPerks.flush(remainingFlushMillis(deadline));
        // A flush that runs out of time produces only this warning. Shutdown continues and the
        // session state is reset anyway.
        if (!flushed) {
            LOG.warn("One or more server data queues did not flush before the shutdown timeout");
        }
        // Session state is cleared after the flushes, so those flushes still see this server's
        // data.
        resetServerSessionState();
    }

    /**
     * Gives each flush whatever is left of the shared deadline, but never less than 1 ms. For
     * example, 4,200,000 ns left gives 4 ms. 500,000 ns left truncates to 0 and is raised to 1. A
     * deadline already 3 ms past also gives 1. Later flushes therefore still run with a token
     * timeout instead of zero or a negative value.
     */
    private static long remainingFlushMillis(long deadlineNanos) {
        long remaining = deadlineNanos - System.nanoTime();
        return Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining));
    }

    // Reset server-lifecycle state so a later server in the same JVM (e.g. switching
    // singleplayer worlds) does not carry stale state over from the previous one.
    private static void resetServerSessionState() {
        ServerMessageData.resetSession();
        NicknameRegistry.resetSession();
        LoginLogger.INSTANCE.resetSession();
        AdminLog.resetSession();
        GriefLogger.INSTANCE.resetSession();
        PositionLogger.INSTANCE.resetSession();
        ItemSplashFix.resetSession();
        EntityDuplicateGuard.resetSession();
        BrickPyramidGenerator.clearCache();
        AdminQueryTracker.resetSession();
        ClientModAudit.resetSession();
        LeftDiscordList.resetSession();
        EndTrap.resetSession();
        SecurityLog.resetSession();
        NetworkThreadUtil.resetSession();
        WikiStatsScheduler.INSTANCE.resetSession();
        VoiceServer.resetSession();
        HistoryStore.resetSession();
        HistoryCommand.resetSession();
    }
}
