/*
 * Client-side proxy that wires the mod's client features into the game during the two loading
 * phases and tears client state down on disconnect. preInit runs the modern-Java start check,
 * registers the dyed cauldron texture and installs the style pack and text overrides; init then
 * allocates block render ids, binds block, tile entity, entity and item renderers, registers key
 * bindings, and subscribes many singleton handlers to the FML bus and the Forge bus, some to both.
 * Registering this proxy on the FML bus during init is what lets onDisconnect fire. The two nested
 * handler classes react to item-frame rendering and title-screen layout.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.client.diag.RenderStats;
import com.talvatra.mc17101.client.gui.CapeMainMenuButton;
import com.talvatra.mc17101.client.gui.options.OptionsMenuButtons;
import com.talvatra.mc17101.client.modernjava.ModernJava;
import com.talvatra.mc17101.client.modernjava.ModernJavaNotices;
import com.talvatra.mc17101.client.music.MusicLibrary;
import com.talvatra.mc17101.client.music.MusicPlayer;
import com.talvatra.mc17101.client.recipebook.RecipeBookController;
import com.talvatra.mc17101.client.recipebook.RecipeIndex;
import com.talvatra.mc17101.client.render.CameraClient;
import com.talvatra.mc17101.client.render.CameraController;
import com.talvatra.mc17101.client.render.CanvasLists;
import com.talvatra.mc17101.client.render.CapeRidingFix;
import com.talvatra.mc17101.client.render.ClientBossBarHandler;
import com.talvatra.mc17101.client.render.ColoredSaddleTextures;
import com.talvatra.mc17101.client.render.FrameBodyLists;
import com.talvatra.mc17101.client.render.HangingCulling;
import com.talvatra.mc17101.client.render.ItemInspectController;
import com.talvatra.mc17101.client.render.MinecartHelmetRenderer;
import com.talvatra.mc17101.client.render.ShootingStarManager;
import com.talvatra.mc17101.client.render.StuckArrowRender;
import com.talvatra.mc17101.client.render.block.BetaChestRenderer;
import com.talvatra.mc17101.client.render.block.DyedCauldronRenderer;
import com.talvatra.mc17101.client.render.block.DyedCauldronTexture;
import com.talvatra.mc17101.client.render.block.LanternRenderer;
import com.talvatra.mc17101.client.render.block.LecternRenderer;
import com.talvatra.mc17101.client.render.block.ObserverRenderer;
import com.talvatra.mc17101.client.render.block.SlimeBlockRenderer;
import com.talvatra.mc17101.client.render.entity.RenderCamera;
import com.talvatra.mc17101.client.render.entity.RenderCanvas;
import com.talvatra.mc17101.client.render.entity.RenderCargoBoat;
import com.talvatra.mc17101.client.render.entity.RenderExplosiveArrow;
import com.talvatra.mc17101.client.render.entity.RenderSpawnProbe;
import com.talvatra.mc17101.client.render.entity.SpawnProbeTexture;
import com.talvatra.mc17101.client.render.item.RenderItemCamera;
import com.talvatra.mc17101.client.render.item.RenderItemEndermanHead;
import com.talvatra.mc17101.client.render.item.RenderItemPhoto;
import com.talvatra.mc17101.client.render.tileentity.RenderEndermanHead;
import com.talvatra.mc17101.client.render.tileentity.RenderLectern;
import com.talvatra.mc17101.client.render.tileentity.RenderScarecrow;
import com.talvatra.mc17101.client.sound.BetaSoundHandler;
import com.talvatra.mc17101.client.sound.CaveAmbientMixer;
import com.talvatra.mc17101.client.sound.ClassicExplosionSoundHandler;
import com.talvatra.mc17101.client.sound.MinecartRollSoundFix;
import com.talvatra.mc17101.client.sound.OceanAmbienceHandler;
import com.talvatra.mc17101.client.sound.RainSurfaceSounds;
import com.talvatra.mc17101.client.texture.ClassicFx;
import com.talvatra.mc17101.client.texture.ClassicLava;
import com.talvatra.mc17101.client.texture.ClassicTextureHandler;
import com.talvatra.mc17101.client.texture.OnePointSevenStylePack;
import com.talvatra.mc17101.client.texture.PumpkinFrame;
import com.talvatra.mc17101.client.texture.ScarecrowFace;
import com.talvatra.mc17101.client.weather.WeatherFx;
import com.talvatra.mc17101.command.CommandRenderStats;
import com.talvatra.mc17101.core.network.NetworkThreadUtil;
import com.talvatra.mc17101.core.proxy.CommonProxy;
import com.talvatra.mc17101.diag.EntitySpawnProbe;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveBoulder;
import com.talvatra.mc17101.entity.projectile.EntityFixedEgg;
import com.talvatra.mc17101.handler.achievement.ClientBiomeCache;
import com.talvatra.mc17101.handler.achievement.ClientDietCache;
import com.talvatra.mc17101.handler.achievement.ClientSkyCache;
import com.talvatra.mc17101.handler.bugfix.BookGuiReplacer;
import com.talvatra.mc17101.handler.bugfix.MinecartFix;
import com.talvatra.mc17101.handler.gameplay.ModPickBlockHandler;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.tileentity.TileEntityEndermanHead;
import com.talvatra.mc17101.tileentity.TileEntityLectern;
import com.talvatra.mc17101.tileentity.TileEntityScarecrow;
import com.talvatra.mc17101.voice.VoiceClientController;
import com.talvatra.mc17101.voice.VoicePauseMenuButton;
import com.talvatra.mc17101.voice.VoicePlayback;
import com.talvatra.mc17101.voice.VoicePlayerVolumes;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.client.registry.RenderingRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.renderer.entity.RenderFallingBlock;
import net.minecraft.client.renderer.entity.RenderSnowball;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderItemInFrameEvent;
import net.minecraftforge.common.MinecraftForge;

import paulscode.sound.SoundSystemConfig;

/**
 * Client-only side of the proxy.
 */
public final class ClientProxy extends CommonProxy {

    @Override
    public void preInit(FMLPreInitializationEvent event) {
        // The common proxy's pre-init runs first, so any shared setup it does is in place before
        // the client-only steps below.
        super.preInit(event);
        // Any Throwable from the start check is caught and logged as a warning, so a failure here
        // never aborts pre-initialisation and the lines after it still run.
        try {
            ModernJava.get().onClientStart();
        } catch (Throwable t) {
            OnePointSevenMod.LOG.warn("Nyare Java: start check failed", t);
        }
        DevTests.call("afterClientStart");
        // Subscribed in pre-init, earlier than every handler registered in init.
        MinecraftForge.EVENT_BUS.register(DyedCauldronTexture.INSTANCE);
        OnePointSevenStylePack.install();
        VanillaTextOverrides.install();
    }

    /** Drop client network and world render state when disconnecting from a server. */
    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // These invalidation calls run directly inside the disconnect event, before the deferred
        // clearing below.
        NetworkThreadUtil.resetClientIngress();
        CameraClient.invalidateSession();
        ClientCapeManager.INSTANCE.invalidateSession();
        ClientPhotoManager.invalidateSession();
        ClientCanvasManager.invalidateSession();
        // The rest of the teardown is not run inline; it is passed as a method reference to
        // func_152344_a on the Minecraft instance.
        Minecraft.func_71410_x().func_152344_a(ClientProxy::clearDisconnectedClientState);
    }

    /**
     * Empties client-side caches and per-world state: camera, voice, sky, diet and biome caches,
     * shooting stars, capes, spawn-probe texture, beta climate and edge data, stuck arrows,
     * photos, canvases, skin textures and the recipe book. Each call is independent of the others,
     * so a new cache needing per-server reset belongs here or in onDisconnect.
     */
    private static void clearDisconnectedClientState() {
        CameraClient.clearAfterDisconnect();
        VoiceClientController.onDisconnect();
        ClientSkyCache.clear();
        ShootingStarManager.INSTANCE.onLeaveWorld();
        ClientDietCache.clear();
        ClientBiomeCache.clear();
        ClientCapeManager.INSTANCE.onLeaveWorld();
        SpawnProbeTexture.reset();
        BetaClimateClient.clear();
        BetaEdgeClient.clear();
        StuckArrowRender.clear();
        ClientPhotoManager.clear();
        ClientCanvasManager.clear();
        ClientSkinTextureCache.INSTANCE.clear();
        RecipeBookController.onLeaveWorld();
    }

    @Override
    public void startCameraFreecam(int cameraEntityId) {
        CameraClient.startFreecam(cameraEntityId);
    }

    /**
     * True only when the given id equals the entity id CameraClient reports for the active
     * freecam.
     */
    @Override
    public boolean isCameraControlled(int cameraEntityId) {
        return CameraClient.freecamEntityId() == cameraEntityId;
    }

    @Override
    public void stopCameraFreecam() {
        CameraClient.stopFreecam();
    }

    /** Draws photos in item frames in place of the vanilla item render. */
    public static final class PhotoFrameRenderHandler {

        /**
         * Subscribed to the Forge bus in init; runs for every item drawn in an item frame.
         */
        @SubscribeEvent
        public void onRenderItemInFrame(RenderItemInFrameEvent event) {
            // Null items and any item other than the photo return early without cancelling,
            // leaving the vanilla frame render untouched.
            if (event.item == null || event.item.func_77973_b() != ModItems.PHOTO_ITEM) return;
            // Cancelling stops the vanilla item render, so the photo renderer below is the only
            // thing drawn for this frame.
            event.setCanceled(true);
            RenderItemPhoto.renderPhotoForItemFrame(event.entityItemFrame, event.item);
        }
    }

    /**
     * Removes the Realms button from the title screen and moves the mods button into its place.
     */
    public static final class RealmsRelayoutHandler {

        /**
         * Button ids matched against field_146127_k; singleplayer and multiplayer only supply
         * reference geometry, the mods id finds the button to move and the Realms id is one of
         * three removal tests.
         */
        private static final int SINGLEPLAYER_BUTTON_ID = 1;
        private static final int MULTIPLAYER_BUTTON_ID = 2;
        private static final int MODS_BUTTON_ID = 6;
        private static final int REALMS_BUTTON_ID = 14;
        /**
         * Two of these steps are added to the reference button's field_146129_i when no Realms
         * slot was found.
         */
        private static final int BUTTON_VERTICAL_SPACING = 24;
        private static final int DEFAULT_BUTTON_WIDTH = 200;
        private static final int DEFAULT_BUTTON_HEIGHT = 20;
        /**
         * The fallback y is field_146295_m divided by this plus FALLBACK_Y_OFFSET; the fallback x
         * is field_146294_l halved minus FALLBACK_X_OFFSET.
         */
        private static final int FALLBACK_Y_DIVISOR = 4;
        private static final int FALLBACK_Y_OFFSET = 96;
        private static final int FALLBACK_X_OFFSET = 100;

        @SubscribeEvent
        public void onInitGui(GuiScreenEvent.InitGuiEvent.Post ev) {
            // Every other screen passes through unchanged.
            if (!(ev.gui instanceof GuiMainMenu)) return;

            // Realms: id 14, or class/text matches realms.
            Integer ry = null;
            // Walks the list from the end so removing index i never shifts an element that has not
            // been visited yet.
            for (int i = ev.buttonList.size() - 1; i >= 0; i--) {
                GuiButton b = (GuiButton) ev.buttonList.get(i);
                String cls = b.getClass().getSimpleName().toLowerCase(Locale.ROOT);
                String txt = (b.field_146126_j == null ? "" : b.field_146126_j).toLowerCase(Locale.ROOT);
                // A button is removed when its class name or its text contains "realms" in
                // lowercase, or its id is 14; null text counts as empty, so it can only match by
                // class or id.
                if (cls.contains("realms") || txt.contains("realms") || b.field_146127_k == REALMS_BUTTON_ID) {
                    // With several matches the loop keeps overwriting ry, so the value that
                    // survives belongs to the matching button nearest the start of the list.
                    ry = b.field_146129_i;
                    ev.buttonList.remove(i);
                }
            }

            // The mods button is found by id first; the first id-6 button in list order wins.
            GuiButton mods = null;
            for (Object o : ev.buttonList) {
                GuiButton b = (GuiButton) o;
                if (b.field_146127_k == MODS_BUTTON_ID) {
                    mods = b;
                    break;
                }
            }
            // Only when no id 6 exists does a lowercase search for "mods" in the text pick the
            // first match.
            if (mods == null) {
                for (Object o : ev.buttonList) {
                    GuiButton b = (GuiButton) o;
                    String txt = (b.field_146126_j == null ? "" : b.field_146126_j).toLowerCase(Locale.ROOT);
                    if (txt.contains("mods")) {
                        mods = b;
                        break;
                    }
                }
            }
            // With no mods button the handler stops here, after any Realms button has already been
            // removed, leaving that slot empty.
            if (mods == null) return;

            // Anchor on vanilla singleplayer/multiplayer geometry when present.
            GuiButton refBig = null;
            // The first singleplayer or multiplayer button in list order becomes the reference for
            // size and x.
            for (Object o : ev.buttonList) {
                GuiButton b = (GuiButton) o;
                if (b.field_146127_k == SINGLEPLAYER_BUTTON_ID || b.field_146127_k == MULTIPLAYER_BUTTON_ID) {
                    refBig = b;
                    break;
                }
            }

            // Target y priority: the removed Realms button's field_146129_i, then the reference
            // button two spacings lower, then a value derived from screen size.
            int targetY;
            if (ry != null) {
                targetY = ry;
            } else if (refBig != null) {
                // Example: a reference button at field_146129_i 120 gives 120 + 2 × 24 = 168.
                targetY = refBig.field_146129_i + 2 * BUTTON_VERTICAL_SPACING;
            } else {
                // Example: field_146295_m of 240 gives 240 / 4 + 96 = 156, using integer division.
                targetY = ev.gui.field_146295_m / FALLBACK_Y_DIVISOR + FALLBACK_Y_OFFSET;
            }

            // Copies width, height and x from the reference button so the moved mods button lines
            // up with the full-width buttons above it.
            if (refBig != null) {
                mods.field_146120_f = refBig.field_146120_f;
                mods.field_146121_g = refBig.field_146121_g;
                mods.field_146128_h = refBig.field_146128_h;
            } else {
                mods.field_146120_f = DEFAULT_BUTTON_WIDTH;
                mods.field_146121_g = DEFAULT_BUTTON_HEIGHT;
                // Example: field_146294_l of 427 gives 427 / 2 − 100 = 113, with 200 × 20 as the
                // size.
                mods.field_146128_h = ev.gui.field_146294_l / 2 - FALLBACK_X_OFFSET;
            }
            // y is set after both branches, so the Realms slot or fallback y always applies even
            // when the geometry came from the reference button.
            mods.field_146129_i = targetY;
        }
    }

    @Override
    public void init(FMLInitializationEvent event) {
        // Common initialisation runs before any client renderer or handler is registered.
        super.init(event);

        // The FML bus is kept in a local; objects registered on both it and
        // MinecraftForge.EVENT_BUS receive events posted to each of the two buses.
        EventBus fml = FMLCommonHandler.instance().bus();

        // Dyed cauldron gets its own render id.
        int dyedCauldronRenderId = RenderingRegistry.getNextAvailableRenderId();
        // Each render id is fetched once and given to both the block and its handler, so the
        // block's render type and the handler that draws it agree; a mismatch would leave the
        // block without its custom drawing.
        ModBlocks.DYED_CAULDRON.setDyedRenderType(dyedCauldronRenderId);
        RenderingRegistry.registerBlockHandler(new DyedCauldronRenderer(dyedCauldronRenderId));

        int lanternRenderId = RenderingRegistry.getNextAvailableRenderId();
        ModBlocks.LANTERN.setRenderType(lanternRenderId);
        RenderingRegistry.registerBlockHandler(new LanternRenderer(lanternRenderId));
        int slimeRenderId = RenderingRegistry.getNextAvailableRenderId();
        ModBlocks.SLIME_BLOCK.setRenderType(slimeRenderId);
        RenderingRegistry.registerBlockHandler(new SlimeBlockRenderer(slimeRenderId));

        int observerRenderId = RenderingRegistry.getNextAvailableRenderId();
        ModBlocks.OBSERVER.setRenderType(observerRenderId);
        RenderingRegistry.registerBlockHandler(new ObserverRenderer(observerRenderId));

        // Lectern: block renderer plus tile entity renderer.
        int lecternRenderId = RenderingRegistry.getNextAvailableRenderId();
        ModBlocks.LECTERN.setRenderType(lecternRenderId);
        RenderingRegistry.registerBlockHandler(new LecternRenderer(lecternRenderId));
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityLectern.class, new RenderLectern());

        // The beta chest renderer is both a block render handler and a Forge-bus subscriber, so
        // the same instance serves both roles.
        BetaChestRenderer betaChests = new BetaChestRenderer(RenderingRegistry.getNextAvailableRenderId());
        RenderingRegistry.registerBlockHandler(betaChests);
        MinecraftForge.EVENT_BUS.register(betaChests);

        // Registering the proxy itself is what makes onDisconnect receive disconnection events.
        fml.register(this);
        fml.register(CameraClient.INSTANCE);

        RenderingRegistry.registerEntityRenderingHandler(EntityCamera.class, new RenderCamera());

        RenderingRegistry.registerEntityRenderingHandler(EntitySpawnProbe.class, new RenderSpawnProbe());
        // Supplies the local entity id to EntitySpawnProbe: 0 when field_71439_g is null,
        // otherwise that object's func_145782_y result.
        EntitySpawnProbe.localViewer = () -> {
            Minecraft mc = Minecraft.func_71410_x();
            return mc.field_71439_g == null ? 0 : mc.field_71439_g.func_145782_y();
        };

        // Item renderers for camera and photo.
        MinecraftForgeClient.registerItemRenderer(ModItems.CAMERA_ITEM, new RenderItemCamera());
        MinecraftForgeClient.registerItemRenderer(ModItems.PHOTO_ITEM, new RenderItemPhoto());

        // Enderman head: tile entity and item renderers.
        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityEndermanHead.class, new RenderEndermanHead());
        // The enderman head item renderer is keyed on the Item that func_150898_a yields for the
        // block.
        MinecraftForgeClient.registerItemRenderer(Item.func_150898_a(ModBlocks.ENDERMAN_HEAD), new RenderItemEndermanHead());

        // Chest and furnace boats share one renderer.
        RenderingRegistry.registerEntityRenderingHandler(EntityChestBoat.class, new RenderCargoBoat());
        RenderingRegistry.registerEntityRenderingHandler(EntityFurnaceBoat.class, new RenderCargoBoat());
        MinecraftForge.EVENT_BUS.register(ChestBoatInventoryKey.INSTANCE);

        RenderingRegistry.registerEntityRenderingHandler(EntityCanvas.class, new RenderCanvas());
        fml.register(ClientCanvasManager.INSTANCE);
        fml.register(CanvasLists.INSTANCE);
        fml.register(RenderStats.INSTANCE);
        fml.register(HangingCulling.INSTANCE);
        // Adds the render-stats command to the client command handler, alongside the RenderStats
        // subscriber registered just above.
        ClientCommandHandler.instance.func_71560_a(new CommandRenderStats());

        ClientRegistry.bindTileEntitySpecialRenderer(TileEntityScarecrow.class, new RenderScarecrow());

        // Scarecrow face texture reloads with resources.
        ((IReloadableResourceManager) Minecraft.func_71410_x().func_110442_L())
                .func_110542_a(ScarecrowFace.INSTANCE);

        // Applies configured client features partway through init, so handlers registered below
        // this line are already subscribed by the time it runs.
        ClientFeatures.applyFromConfig();

        // Title screen: remove Realms, move the mods button into its place.
        MinecraftForge.EVENT_BUS.register(new RealmsRelayoutHandler());

        MinecraftForge.EVENT_BUS.register(new PhotoFrameRenderHandler());

        MinecraftForge.EVENT_BUS.register(FrameBodyLists.INSTANCE);

        MinecraftForge.EVENT_BUS.register(new CapeRidingFix());

        fml.register(new BorderlessStartupHandler());

        // The same minecart sound fix instance listens on both buses.
        MinecraftForge.EVENT_BUS.register(MinecartRollSoundFix.INSTANCE);
        fml.register(MinecartRollSoundFix.INSTANCE);

        // Camera and item inspect keys and handlers.
        ClientRegistry.registerKeyBinding(CameraController.FILTER_KEY);
        ClientRegistry.registerKeyBinding(CameraController.WALK_KEY);
        ClientRegistry.registerKeyBinding(ItemInspectController.INSPECT_KEY);
        MinecraftForge.EVENT_BUS.register(CameraController.INSTANCE);
        fml.register(CameraController.INSTANCE);
        fml.register(ItemInspectController.INSTANCE);

        // Voice chat keys and handlers.
        ClientRegistry.registerKeyBinding(VoiceClientController.TALK_KEY);
        ClientRegistry.registerKeyBinding(VoiceClientController.SETTINGS_KEY);
        ClientRegistry.registerKeyBinding(VoiceClientController.MUTE_KEY);
        ClientRegistry.registerKeyBinding(VoiceClientController.DEAFEN_KEY);
        MinecraftForge.EVENT_BUS.register(VoicePauseMenuButton.INSTANCE);
        MinecraftForge.EVENT_BUS.register(VoiceClientController.INSTANCE);
        MinecraftForge.EVENT_BUS.register(OptionsMenuButtons.INSTANCE);
        fml.register(ModernJavaNotices.INSTANCE);
        MinecraftForge.EVENT_BUS.register(ModernJavaNotices.INSTANCE);
        fml.register(new KeybindDefaultsMigration());
        fml.register(VoiceClientController.INSTANCE);

        // Raises the paulscode streaming channel count to 12 only when it is lower; a higher
        // existing value is left alone.
        if (SoundSystemConfig.getNumberStreamingChannels() < 12) {
            SoundSystemConfig.setNumberStreamingChannels(12);
            OnePointSevenMod.LOG.info("Raised paulscode streaming channels to 12 for voice chat");
        }
        // Saved per-player voice volumes are loaded before playback warm-up starts in the
        // background.
        VoicePlayerVolumes.load();
        VoicePlayback.warmUpAsync();

        MinecraftForge.EVENT_BUS.register(RecipeBookController.INSTANCE);
        DevTests.call("registerIfRequested");

        ClientRegistry.registerKeyBinding(AchievementsShortcut.ACHIEVEMENTS_KEY);
        fml.register(AchievementsShortcut.INSTANCE);
        MinecraftForge.EVENT_BUS.register(AchievementsShortcut.INSTANCE);

        // Minecarts are drawn by MinecartFix in place of the default entity renderer for the
        // EntityMinecart class.
        RenderingRegistry.registerEntityRenderingHandler(EntityMinecart.class, new MinecartFix());

        MinecraftForge.EVENT_BUS.register(new BookGuiReplacer());

        RenderingRegistry.registerEntityRenderingHandler(EntityExplosiveBoulder.class, new RenderFallingBlock());

        // Fixed eggs reuse the vanilla snowball-style renderer with Items.field_151110_aK as the
        // item it draws.
        RenderingRegistry.registerEntityRenderingHandler(EntityFixedEgg.class, new RenderSnowball(Items.field_151110_aK));

        RenderingRegistry.registerEntityRenderingHandler(
                EntityExplosiveArrow.class,
                new RenderExplosiveArrow());

        MinecraftForge.EVENT_BUS.register(ClientBossBarHandler.instance);
        fml.register(ClientBossBarHandler.instance);

        MinecraftForge.EVENT_BUS.register(new ModPickBlockHandler());

        MinecraftForge.EVENT_BUS.register(ClassicTextureHandler.instance);

        MinecraftForge.EVENT_BUS.register(ClassicLava.INSTANCE);
        fml.register(ClassicLava.INSTANCE);

        MinecraftForge.EVENT_BUS.register(ClassicFx.INSTANCE);
        fml.register(ClassicFx.INSTANCE);

        MinecraftForge.EVENT_BUS.register(OnePointSevenStylePack.INSTANCE);

        ((IReloadableResourceManager) Minecraft.func_71410_x().func_110442_L())
                .func_110542_a(PumpkinFrame.INSTANCE);

        MinecraftForge.EVENT_BUS.register(new MinecartHelmetRenderer());

        fml.register(new OceanAmbienceHandler());

        fml.register(MountedPortalArrival.INSTANCE);
        MinecraftForge.EVENT_BUS.register(MountedPortalArrival.INSTANCE);

        fml.register(WeatherFx.INSTANCE);
        MinecraftForge.EVENT_BUS.register(WeatherFx.INSTANCE);

        fml.register(BetaDarkness.INSTANCE);

        fml.register(RainSurfaceSounds.INSTANCE);

        MinecraftForge.EVENT_BUS.register(new ClassicExplosionSoundHandler());

        MinecraftForge.EVENT_BUS.register(BetaSoundHandler.INSTANCE);
        MinecraftForge.EVENT_BUS.register(CaveAmbientMixer.INSTANCE);

        fml.register(new ClientPhotoManager());
        fml.register(ShootingStarManager.INSTANCE);
        MinecraftForge.EVENT_BUS.register(ShootingStarManager.INSTANCE);
        fml.register(ClientCapeManager.INSTANCE);
        // Resource reload listeners for skins, saddle textures, recipes and music.
        {
            // The four listeners below are added only when the resource manager is reloadable;
            // otherwise none of them is registered and skins, saddle textures, recipe index and
            // music do not reload with resources.
            IResourceManager resourceManager = Minecraft.func_71410_x().func_110442_L();
            if (resourceManager instanceof IReloadableResourceManager) {
                ((IReloadableResourceManager) resourceManager)
                        .func_110542_a(ClientSkinTextureCache.INSTANCE);
                ((IReloadableResourceManager) resourceManager)
                        .func_110542_a(ColoredSaddleTextures.INSTANCE);
                ((IReloadableResourceManager) resourceManager)
                        .func_110542_a(RecipeIndex.RELOAD_LISTENER);
                ((IReloadableResourceManager) resourceManager)
                        .func_110542_a(MusicLibrary.INSTANCE);
            }
        }
        // Music playback, stuck-arrow ticking and cape handling subscribe last; the cape handler
        // listens on both buses and the main-menu cape button on the Forge bus.
        fml.register(MusicPlayer.INSTANCE);
        fml.register(new StuckArrowRender.Ticker());
        fml.register(CapeClientHandler.INSTANCE);
        MinecraftForge.EVENT_BUS.register(CapeClientHandler.INSTANCE);
        MinecraftForge.EVENT_BUS.register(CapeMainMenuButton.INSTANCE);
    }

    @Override
    public void updateBossBar(EntityLivingBase boss, boolean visible) {
        // Delegates to the boss bar handler's static setter, so the visibility decision is applied
        // on the client.
        ClientBossBarHandler.setBossStatus(boss, visible);
    }

    @Override
    public void openLecternGui(EntityPlayer player, TileEntityLectern lectern) {
        // Opens the lectern screen on the client through LecternClient for the given player and
        // tile entity.
        LecternClient.open(player, lectern);
    }
}
