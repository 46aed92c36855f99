/*
 * Checks that the client proxy's setup, once the fixture has booted it, registered what the mod
 * needs on the client. That means key bindings, entity, tile entity, item and block renderers,
 * resource reload listeners, and event handlers on the Forge and FML buses. It reads the
 * registries of ClientRegistry, RenderingRegistry and MinecraftForgeClient, the resource manager's
 * listeners and both EventBus instances. Most checks test membership, so extra registrations never
 * fail it. The entity renderer checks, though, require an exact class.
 */
package com.talvatra.mc17101.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.client.canvas.ClientCanvasManager;
import com.talvatra.mc17101.client.diag.RenderStats;
import com.talvatra.mc17101.client.gui.CapeMainMenuButton;
import com.talvatra.mc17101.client.gui.options.OptionsMenuButtons;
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
import com.talvatra.mc17101.client.render.block.DyedCauldronTexture;
import com.talvatra.mc17101.client.render.entity.RenderCamera;
import com.talvatra.mc17101.client.render.entity.RenderCanvas;
import com.talvatra.mc17101.client.render.entity.RenderCargoBoat;
import com.talvatra.mc17101.client.render.entity.RenderExplosiveArrow;
import com.talvatra.mc17101.client.render.entity.RenderSpawnProbe;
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
import com.talvatra.mc17101.diag.EntitySpawnProbe;
import com.talvatra.mc17101.entity.item.EntityCanvas;
import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;
import com.talvatra.mc17101.entity.passive.EntityCamera;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;
import com.talvatra.mc17101.entity.projectile.EntityExplosiveBoulder;
import com.talvatra.mc17101.entity.projectile.EntityFixedEgg;
import com.talvatra.mc17101.example.ClientFixture;
import com.talvatra.mc17101.handler.bugfix.BookGuiReplacer;
import com.talvatra.mc17101.handler.bugfix.MinecartFix;
import com.talvatra.mc17101.handler.gameplay.ModPickBlockHandler;
import com.talvatra.mc17101.item.ModItems;
import com.talvatra.mc17101.tileentity.TileEntityEndermanHead;
import com.talvatra.mc17101.tileentity.TileEntityLectern;
import com.talvatra.mc17101.tileentity.TileEntityScarecrow;
import com.talvatra.mc17101.voice.VoiceClientController;
import com.talvatra.mc17101.voice.VoicePauseMenuButton;
import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.client.registry.RenderingRegistry;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.EventBus;
import java.util.Arrays;
import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderFallingBlock;
import net.minecraft.client.renderer.entity.RenderSnowball;
import net.minecraft.client.resources.SimpleReloadableResourceManager;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.item.Item;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client proxy's preInit, init and postInit, as {@code --client} boots it, register what it names. */
class ClientProxyClientTest {

    @BeforeAll
    static void boot() {
        // Touching the fixture's folder triggers its client setup before any check, and only that
        // side effect matters here.
        ClientFixture.folder();
    }

    @Test
    void registersKeysRenderersReloadListenersAndHandlers() {
        // containsAll passes when all eight keys are present, whatever else is registered. On
        // failure the message lists every registered binding.
        assertTrue(ClientRegistry.KEY_BINDINGS.containsAll(Arrays.asList(CameraController.FILTER_KEY,
                CameraController.WALK_KEY, ItemInspectController.INSPECT_KEY, VoiceClientController.TALK_KEY,
                VoiceClientController.SETTINGS_KEY, VoiceClientController.MUTE_KEY, VoiceClientController.DEAFEN_KEY,
                AchievementsShortcut.ACHIEVEMENTS_KEY)), ClientRegistry.KEY_BINDINGS.toString());

        // Entity renderers must match the class exactly, so a subclass would fail. Both cargo
        // boats share one renderer, the minecart uses MinecartFix, and two projectiles use vanilla
        // renderers.
        assertRenderer(EntityCamera.class, RenderCamera.class);
        assertRenderer(EntitySpawnProbe.class, RenderSpawnProbe.class);
        assertRenderer(EntityChestBoat.class, RenderCargoBoat.class);
        assertRenderer(EntityFurnaceBoat.class, RenderCargoBoat.class);
        assertRenderer(EntityCanvas.class, RenderCanvas.class);
        assertRenderer(EntityMinecart.class, MinecartFix.class);
        assertRenderer(EntityExplosiveBoulder.class, RenderFallingBlock.class);
        assertRenderer(EntityFixedEgg.class, RenderSnowball.class);
        assertRenderer(EntityExplosiveArrow.class, RenderExplosiveArrow.class);

        // Tile entity and item renderers are checked with instanceof, so subclasses pass.
        assertTrue(ClientRegistry.TILE_RENDERERS.get(TileEntityLectern.class) instanceof RenderLectern);
        assertTrue(ClientRegistry.TILE_RENDERERS.get(TileEntityEndermanHead.class) instanceof RenderEndermanHead);
        assertTrue(ClientRegistry.TILE_RENDERERS.get(TileEntityScarecrow.class) instanceof RenderScarecrow);

        assertTrue(MinecraftForgeClient.ITEM_RENDERERS.get(ModItems.CAMERA_ITEM) instanceof RenderItemCamera);
        assertTrue(MinecraftForgeClient.ITEM_RENDERERS.get(ModItems.PHOTO_ITEM) instanceof RenderItemPhoto);
        // The Enderman head's item renderer is looked up by the item found through its block.
        assertTrue(MinecraftForgeClient.ITEM_RENDERERS.get(Item.func_150898_a(ModBlocks.ENDERMAN_HEAD))
                instanceof RenderItemEndermanHead);

        // Each block with its own render type is drawn by the handler registered under that type.
        for (Block block : new Block[] {ModBlocks.DYED_CAULDRON, ModBlocks.LANTERN, ModBlocks.SLIME_BLOCK,
                ModBlocks.OBSERVER, ModBlocks.LECTERN}) {
            // The render type is read from each block, so the check holds whatever number the
            // block was given. The message names the block and its type.
            int type = block.func_149645_b();
            assertTrue(RenderingRegistry.BLOCK_HANDLERS.containsKey(type), block + " render type " + type);
        }
        // The chest renderer is matched by class among all registered block handlers, since none
        // of the blocks listed here gives its type.
        assertTrue(RenderingRegistry.BLOCK_HANDLERS.values().stream().anyMatch(h -> h instanceof BetaChestRenderer));

        // The resource manager is cast to its simple reloadable type to reach its listeners, and
        // the six singletons must be among them.
        assertTrue(((SimpleReloadableResourceManager) Minecraft.func_71410_x().func_110442_L()).listeners()
                .containsAll(Arrays.asList(ScarecrowFace.INSTANCE, PumpkinFrame.INSTANCE,
                        ClientSkinTextureCache.INSTANCE, ColoredSaddleTextures.INSTANCE, RecipeIndex.RELOAD_LISTENER,
                        MusicLibrary.INSTANCE)));

        EventBus forge = MinecraftForge.EVENT_BUS;
        // isRegistered is asked by class, including classes nested in ClientProxy. A class that
        // appears in both lists, such as ClassicLava or CapeClientHandler, must be registered on
        // each bus.
        for (Class<?> handler : new Class<?>[] {DyedCauldronTexture.class, BetaChestRenderer.class,
                ChestBoatInventoryKey.class, ClientProxy.RealmsRelayoutHandler.class,
                ClientProxy.PhotoFrameRenderHandler.class, FrameBodyLists.class, CapeRidingFix.class,
                MinecartRollSoundFix.class, CameraController.class, VoicePauseMenuButton.class,
                VoiceClientController.class, OptionsMenuButtons.class, ModernJavaNotices.class,
                RecipeBookController.class, AchievementsShortcut.class, BookGuiReplacer.class,
                ClientBossBarHandler.class, ModPickBlockHandler.class, ClassicTextureHandler.class,
                ClassicLava.class, ClassicFx.class, OnePointSevenStylePack.class, MinecartHelmetRenderer.class,
                MountedPortalArrival.class, WeatherFx.class, ClassicExplosionSoundHandler.class,
                BetaSoundHandler.class, CaveAmbientMixer.class, ShootingStarManager.class, CapeClientHandler.class,
                CapeMainMenuButton.class}) {
            assertTrue(forge.isRegistered(handler), handler + " on the Forge bus");
        }
        // The FML bus is reached through FMLCommonHandler. ClientProxy itself and the Ticker
        // nested in StuckArrowRender are expected there.
        EventBus fml = FMLCommonHandler.instance().bus();
        for (Class<?> handler : new Class<?>[] {ClientProxy.class, CameraClient.class, ClientCanvasManager.class,
                CanvasLists.class, RenderStats.class, HangingCulling.class, BorderlessStartupHandler.class,
                MinecartRollSoundFix.class, CameraController.class, ItemInspectController.class,
                ModernJavaNotices.class, KeybindDefaultsMigration.class, VoiceClientController.class,
                AchievementsShortcut.class, ClientBossBarHandler.class, ClassicLava.class, ClassicFx.class,
                OceanAmbienceHandler.class, MountedPortalArrival.class, WeatherFx.class, BetaDarkness.class,
                RainSurfaceSounds.class, ClientPhotoManager.class, ShootingStarManager.class,
                ClientCapeManager.class, MusicPlayer.class, StuckArrowRender.Ticker.class,
                CapeClientHandler.class}) {
            assertTrue(fml.isRegistered(handler), handler + " on the FML bus");
        }
    }

    private static void assertRenderer(Class<?> entity, Class<?> renderer) {
        // Compares the exact class of the renderer registered for the entity and names the entity
        // on failure. If get gives null, getClass throws instead of failing the assertion.
        assertEquals(renderer, RenderingRegistry.ENTITY_RENDERERS.get(entity).getClass(), entity.getName());
    }
}
