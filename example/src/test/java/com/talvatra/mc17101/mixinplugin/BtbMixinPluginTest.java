/*
 * Checks BtbMixinPlugin's shouldApplyMixin answers against the sets of other mods' class names
 * that the launch class path holds. pluginWith writes a file for each named class into a temporary
 * directory and points Launch.classLoader at that directory. It then loads a new copy of the
 * plugin class, so each test sees only the classes it names. applies then asks that copy about one
 * mixin. Launch.classLoader is static, so the original loader is put back after each test.
 */
package com.talvatra.mc17101.mixinplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * The mixin plugin stands mixins down, or lets them in, by which other mods' classes the launch class loader finds;
 * one test per rule. Each test asks a fresh copy of the plugin (it keeps its findings for the run) with a launch
 * class loader that holds just the named classes.
 */
class BtbMixinPluginTest {

    /**
     * JUnit creates this directory for each test; the named classes' files are written into it.
     */
    @TempDir
    File mods;

    /**
     * Captured when the test instance is built, before any pluginWith call replaces the static
     * loader.
     */
    private final LaunchClassLoader startLoader = Launch.classLoader;

    @AfterEach
    void restoreLaunchLoader() {
        Launch.classLoader = startLoader;
    }

    /** A fresh plugin, as Mixin makes it, with these other mods' classes on the launch class path. */
    private IMixinConfigPlugin pluginWith(String... classes) throws Exception {
        for (String name : classes) {
            // The class name becomes a path, so "jss.bugtorch.BugTorch" turns into
            // jss/bugtorch/BugTorch.class under the temporary directory.
            File file = new File(mods, name.replace('.', '/') + ".class");
            // Parent directories are made first, because Files.write does not create them.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[] {(byte) 0xCA, (byte) 0xFE});
        }
        // A new launch class loader whose only URL is the temporary directory holding the named
        // classes.
        Launch.classLoader = new LaunchClassLoader(new URL[] {mods.toURI().toURL()});
        // Every class except BtbMixinPlugin is left to the parent, so IMixinConfigPlugin is the
        // same type on both sides and the cast below works; only the plugin class itself is
        // defined anew, which gives it fresh static state.
        ClassLoader fresh = new ClassLoader(BtbMixinPluginTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(BtbMixinPlugin.class.getName())) return super.loadClass(name, resolve);
                // Holding the class loading lock and checking findLoadedClass first means a second
                // request returns the same class, instead of defining it twice, which defineClass
                // rejects.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> found = findLoadedClass(name);
                    if (found != null) return found;
                    // The plugin's bytes are read from the parent as a resource and defined in
                    // this loader.
                    try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException e) {
                        // A read failure is reported as ClassNotFoundException, the exception
                        // loadClass declares.
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) fresh.loadClass(BtbMixinPlugin.class.getName())
                .getDeclaredConstructor().newInstance();
        // onLoad is given the mixin package before any shouldApplyMixin call, as Mixin calls it.
        plugin.onLoad("com.talvatra.mc17101.mixin");
        return plugin;
    }

    private static boolean applies(IMixinConfigPlugin plugin, String mixin) {
        // The target class name is the same for every call, so the answers below turn only on the
        // mixin name and the classes present.
        return plugin.shouldApplyMixin("net.minecraft.Target", "com.talvatra.mc17101.mixin." + mixin);
    }

    @Test
    void bugTorchTakesOverTheFixesItAlsoShips() throws Exception {
        // With no other classes the fix applies; with jss.bugtorch.BugTorch present it stands
        // down, while an unrelated mixin still applies.
        assertTrue(applies(pluginWith(), "MixinWorldGenCanopyTreeFix"));
        IMixinConfigPlugin withBugTorch = pluginWith("jss.bugtorch.BugTorch");
        assertFalse(applies(withBugTorch, "MixinWorldGenCanopyTreeFix"));
        assertTrue(applies(withBugTorch, "MixinEntityPig"));
    }

    @Test
    void bugTorchShearsMarkerOnlyWithBugTorch() throws Exception {
        assertFalse(applies(pluginWith(), "MixinBugTorchItemShearsMarker"));
        // The opposite case: the marker applies only when BugTorchEarlyMixins is present.
        assertTrue(applies(pluginWith("jss.bugtorch.mixinplugin.BugTorchEarlyMixins"), "MixinBugTorchItemShearsMarker"));
    }

    @Test
    void hodgepodgeTakesOverItsOverlap() throws Exception {
        assertTrue(applies(pluginWith(), "MixinBlockFenceGateConnection"));
        assertFalse(applies(pluginWith("com.mitchej123.hodgepodge.Hodgepodge"), "MixinBlockFenceGateConnection"));
    }

    @Test
    void hodgepodgeFakePlayerGuardOnlyWithHodgepodge() throws Exception {
        assertFalse(applies(pluginWith(), "MixinHodgepodgeStatHandlerFakePlayer"));
        assertTrue(applies(pluginWith("com.mitchej123.hodgepodge.Hodgepodge"), "MixinHodgepodgeStatHandlerFakePlayer"));
    }

    @Test
    void distantHorizonsPassesNeedBothItsClassesOfOneLayout() throws Exception {
        // ForgeMain in the forge package alone is not enough; the two forge17 classes together let
        // both the sky and the fog mixins apply.
        assertFalse(applies(pluginWith("com.seibel.distanthorizons.forge.ForgeMain"), "MixinRenderGlobalDistantHorizonsSky"));
        IMixinConfigPlugin withDh = pluginWith("com.seibel.distanthorizons.forge17.ForgeMain",
                "com.seibel.distanthorizons.forge17.mixin.MixinRenderGlobal");
        assertTrue(applies(withDh, "MixinRenderGlobalDistantHorizonsSky"));
        assertTrue(applies(withDh, "MixinDistantHorizonsWeatherFog"));
    }

    @Test
    void archaicFixTakesOverTheChunkBiomeGuard() throws Exception {
        assertTrue(applies(pluginWith(), "MixinChunkBiomeNullGuard"));
        assertFalse(applies(pluginWith("org.embeddedt.archaicfix.ArchaicCore"), "MixinChunkBiomeNullGuard"));
    }

    @Test
    void itemPhysicTakesOverItemMovement() throws Exception {
        assertTrue(applies(pluginWith(), "MixinEntityItem"));
        assertFalse(applies(pluginWith("team.creative.itemphysic.ItemPhysic"), "MixinEntityItem"));
    }

    @Test
    void lwjgl3StandsDownTheBorderlessWindow() throws Exception {
        assertTrue(applies(pluginWith(), "MixinMinecraftBorderless"));
        assertFalse(applies(pluginWith("org.lwjgl.system.MemoryUtil"), "MixinMinecraftBorderless"));
    }

    @Test
    void lwjgl3ifySignTextNeedsItsMixinAndItsEvent() throws Exception {
        // MixinGuiEditSign alone gives false; adding the nested class, named in its binary form
        // InputEvents$TextEvent, gives true.
        assertFalse(applies(pluginWith("me.eigenraven.lwjgl3ify.mixins.early.game.MixinGuiEditSign"),
                "MixinGuiEditSignLwjgl3ifyText"));
        assertTrue(applies(pluginWith("me.eigenraven.lwjgl3ify.mixins.early.game.MixinGuiEditSign",
                "me.eigenraven.lwjgl3ify.api.InputEvents$TextEvent"), "MixinGuiEditSignLwjgl3ifyText"));
    }

    @Test
    void angelicaPassesOnlyWithAngelica() throws Exception {
        assertFalse(applies(pluginWith(), "MixinAngelicaLeafTint"));
        IMixinConfigPlugin withAngelica = pluginWith("com.gtnewhorizons.angelica.dynamiclights.DynamicLights");
        assertTrue(applies(withAngelica, "MixinAngelicaLeafTint"));
        assertTrue(applies(withAngelica, "MixinRenderBlocksLeafTint"));
    }

    @Test
    void betaDroppedItemsOnlyWithoutAngelica() throws Exception {
        // The reverse of the Angelica leaf tint: this mixin applies only while DynamicLights is
        // absent.
        assertTrue(applies(pluginWith(), "MixinRenderItemBetaDroppedItems"));
        assertFalse(applies(pluginWith("com.gtnewhorizons.angelica.dynamiclights.DynamicLights"),
                "MixinRenderItemBetaDroppedItems"));
    }
}
