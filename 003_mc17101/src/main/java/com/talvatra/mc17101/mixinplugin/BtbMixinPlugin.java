package com.talvatra.mc17101.mixinplugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.launchwrapper.Launch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.spongepowered.asm.lib.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Decides per mixin whether it applies, based on which other mods' classes can be found on the
 * launch classpath.
 */
public final class BtbMixinPlugin implements IMixinConfigPlugin {

    private static final Logger LOG = LogManager.getLogger("mc17101");

    /**
     * Mixins that duplicate a fix BugTorch (jss.bugtorch) also ships. When
     * BugTorch is present both mods would patch the same code, so we stand
     * these down and let BugTorch be the fixer; everything not listed here
     * keeps working alongside it.
     */
    private static final Set<String> BUGTORCH_OVERLAP = new HashSet<>(Arrays.asList(
            "MixinWorldGenCanopyTreeFix",
            "MixinBlockPressurePlatePlacement",
            "MixinBlockPumpkinPlacement",
            "MixinStructureStartMineshaftOffset",
            "MixinStructureMineshaftRoomOffset",
            "MixinBlockFenceTorchTop",
            "MixinBlockWallTorchTop",
            "MixinNettyWriteLeakFix",
            "MixinEntityExtPropsSpam",
            "MixinBlockLeavesDecayRange",
            "MixinBlockLeavesShearDupe",
            "MixinBlockTallGrassShearDupe",
            "MixinItemShearsBlockDamage",
            "MixinBlockSilverfishSingleSpawn",
            "MixinItemLilyPadGhostFix",
            "MixinEntityLeashKnotSurface",
            "MixinVillageSiegeFix",
            "MixinStructureComponentGen",
            "MixinVillagePathClear",
            "MixinVillageWellMaterial",
            "MixinWorldTopSolidLogs",
            "MixinBlockWebShearable",
            "MixinBlockDeadBushSticks",
            "MixinItemEnderPearlCreative",
            "MixinEntityMinecartTNTFireArrow",
            "MixinRecipeArmorDyesAnyDye",
            "MixinEntityFastRandom",
            "MixinMinecraftServerFastRandom",
            "MixinEntityItemFullStackSkip",
            "MixinBlockAirIdLookup",
            "MixinBlockSnowBlockNoTick",
            "MixinSoundTypeAnvilStep",
            "MixinBlockLiquidLavaHiss",
            "MixinSoundManagerReloadPause",
            "MixinNetHandlerSignSpam",
            "MixinEffectRendererFastRandom",
            "MixinRenderItemFastRandom",
            "MixinMinecraftServerSkipInitialLoad"));

    /**
     * Mixins whose default-on Hodgepodge rule already performs the same safety
     * fix. We stand these down rather than shipping a second, overlapping copy.
     */
    private static final Set<String> HODGEPODGE_OVERLAP = new HashSet<>(Arrays.asList(
            "MixinBlockAirIdLookup",
            "MixinBlockFenceGateConnection"));

    /**
     * These stay null until their first probe. Each probe then runs and logs once, and later calls
     * reuse the cached answer.
     */
    private static Boolean bugTorchPresent;
    private static Boolean hodgepodgePresent;
    private static Boolean distantHorizonsPresent;
    private static Boolean angelicaPresent;
    private static Boolean lwjgl3Present;
    private static Boolean archaicFixPresent;
    private static Boolean itemPhysicPresent;
    private static Boolean lwjgl3ifySignTextPresent;

    /**
     * Both the lwjgl3ify sign mixin and its text event class must exist. Either one alone counts
     * as absent.
     */
    private static boolean isLwjgl3ifySignTextPresent() {
        if (lwjgl3ifySignTextPresent == null) {
            lwjgl3ifySignTextPresent = classExists("me.eigenraven.lwjgl3ify.mixins.early.game.MixinGuiEditSign")
                    && classExists("me.eigenraven.lwjgl3ify.api.InputEvents$TextEvent");
            if (lwjgl3ifySignTextPresent) {
                LOG.info("lwjgl3ify sign text input detected - raising its sign line limit to match.");
            }
        }
        return lwjgl3ifySignTextPresent;
    }

    private static boolean isArchaicFixPresent() {
        if (archaicFixPresent == null) {
            archaicFixPresent = classExists("org.embeddedt.archaicfix.ArchaicFix")
                    || classExists("org.embeddedt.archaicfix.ArchaicCore");
            if (archaicFixPresent) {
                LOG.info("ArchaicFix detected - standing down the chunk-biome null guard; "
                        + "ArchaicFix patches the same method and covers the same crash.");
            }
        }
        return archaicFixPresent;
    }

    private static boolean isItemPhysicPresent() {
        if (itemPhysicPresent == null) {
            itemPhysicPresent = classExists("com.creativemd.itemphysic.ItemPhysic")
                    || classExists("com.creativemd.itemphysic.ItemPhysicCore")
                    || classExists("team.creative.itemphysic.ItemPhysic");
            if (itemPhysicPresent) {
                LOG.info("ItemPhysic detected - standing down the item water-physics mixin; "
                        + "ItemPhysic owns item movement in this pack.");
            }
        }
        return itemPhysicPresent;
    }

    private static boolean isBugTorchPresent() {
        if (bugTorchPresent == null) {
            bugTorchPresent = classExists("jss.bugtorch.BugTorch")
                    || classExists("jss.bugtorch.mixinplugin.BugTorchEarlyMixins");
            if (bugTorchPresent) {
                LOG.warn("BugTorch jar detected - standing down {} ported mixins so both mods don't "
                        + "patch the same code. Remove the BugTorch jar to activate the built-in ports.",
                        BUGTORCH_OVERLAP.size());
            }
        }
        return bugTorchPresent;
    }

    private static boolean isHodgepodgePresent() {
        if (hodgepodgePresent == null) {
            hodgepodgePresent = classExists("com.mitchej123.hodgepodge.Hodgepodge");
            if (hodgepodgePresent) {
                LOG.info("Hodgepodge detected - standing down {} mixin(s) its default-on fixes already own.",
                        HODGEPODGE_OVERLAP.size());
            }
        }
        return hodgepodgePresent;
    }

    private static boolean isDistantHorizonsPresent() {
        if (distantHorizonsPresent == null) {
            // Either package layout is accepted. Each layout needs both its ForgeMain and its
            // RenderGlobal mixin, so a partial install is not detected.
            distantHorizonsPresent =
                    (classExists("com.seibel.distanthorizons.forge.ForgeMain")
                            && classExists("com.seibel.distanthorizons.mixin.MixinRenderGlobal"))
                    || (classExists("com.seibel.distanthorizons.forge17.ForgeMain")
                            && classExists("com.seibel.distanthorizons.forge17.mixin.MixinRenderGlobal"));
            if (distantHorizonsPresent) {
                LOG.info("Distant Horizons detected - enabling the early custom-sky compatibility pass.");
            }
        }
        return distantHorizonsPresent;
    }

    private static boolean isAngelicaPresent() {
        if (angelicaPresent == null) {
            angelicaPresent = classExists("com.gtnewhorizons.angelica.dynamiclights.DynamicLights");
            if (angelicaPresent) {
                LOG.info("Angelica detected - enabling item and entity dynamic-light compatibility.");
            }
        }
        return angelicaPresent;
    }

    /**
     * True when LWJGL 3 (lwjgl3ify) is on the classpath. The borderless-fullscreen
     * port relies on an LWJGL 2 window trick, so it stands down there; lwjgl3ify
     * has its own {@code borderless} window option for this case.
     */
    private static boolean isLwjgl3Present() {
        if (lwjgl3Present == null) {
            lwjgl3Present = classExists("org.lwjgl.system.MemoryUtil");
            if (lwjgl3Present) {
                LOG.info("LWJGL 3 (lwjgl3ify) detected - standing down the borderless-fullscreen port; "
                        + "its LWJGL 2 window trick does not apply here. Enable lwjgl3ify's "
                        + "own 'borderless' window option in config/lwjgl3ify.cfg instead.");
            }
        }
        return lwjgl3Present;
    }

    /**
     * getClassBytes only reads the class bytes, so probing does not define the class. Any
     * exception while reading counts as "not present".
     */
    private static boolean classExists(String name) {
        try {
            return Launch.classLoader.getClassBytes(name) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Null means the config's own refmap setting is used.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Rules match on the simple name only. A mixin class name with no dot is used whole,
        // because lastIndexOf returns -1 and the +1 makes it 0.
        String simpleName = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        // Set membership is tested first, so a presence probe and its log line only run when a
        // listed mixin is asked about.
        if (BUGTORCH_OVERLAP.contains(simpleName) && isBugTorchPresent()) {
            return false;
        }
        // This one is only meaningful alongside BugTorch, so it stays gated on its presence.
        if (simpleName.equals("MixinBugTorchItemShearsMarker") && !isBugTorchPresent()) {
            return false;
        }
        // MixinBlockAirIdLookup is in both overlap sets, so either BugTorch or Hodgepodge being
        // present stands it down.
        if (HODGEPODGE_OVERLAP.contains(simpleName) && isHodgepodgePresent()) {
            return false;
        }
        // Applies only with Hodgepodge, the mirror image of the overlap rule just above.
        if (simpleName.equals("MixinHodgepodgeStatHandlerFakePlayer") && !isHodgepodgePresent()) {
            return false;
        }
        // The Distant Horizons sky/fog passes only apply when its client mixins are present.
        if (simpleName.equals("MixinRenderGlobalDistantHorizonsSky") && !isDistantHorizonsPresent()) {
            return false;
        }
        if (simpleName.equals("MixinDistantHorizonsWeatherFog") && !isDistantHorizonsPresent()) {
            return false;
        }
        // ArchaicFix patches the same method and covers the same crash we guard;
        // let it be the fix rather than stacking two patches into the same method.
        if (simpleName.equals("MixinChunkBiomeNullGuard") && isArchaicFixPresent()) {
            return false;
        }
        // ItemPhysic owns entity-item movement; don't stack our water-physics mixin on it.
        if (simpleName.equals("MixinEntityItem") && isItemPhysicPresent()) {
            return false;
        }
        // The borderless port uses an LWJGL 2 window trick that does not apply under LWJGL 3.
        if (simpleName.equals("MixinMinecraftBorderless") && isLwjgl3Present()) {
            return false;
        }
        // Only needed with lwjgl3ify's sign text input; raises its sign line limit to match.
        if (simpleName.equals("MixinGuiEditSignLwjgl3ifyText") && !isLwjgl3ifySignTextPresent()) {
            return false;
        }
        // These passes hook into Angelica and only apply when it is present.
        if ((simpleName.equals("MixinAngelicaDynamicLightsItems")
                || simpleName.equals("MixinAngelicaFurnaceMinecartTick")
                || simpleName.equals("MixinAngelicaLeafTint")
                || simpleName.equals("MixinRenderBlocksLeafTint")) && !isAngelicaPresent()) {
            return false;
        }
        // The dropped-item model fallback is for non-Angelica stacks only.
        if (simpleName.equals("MixinRenderItemBetaDroppedItems") && isAngelicaPresent()) {
            return false;
        }
        // Any mixin not named by a rule above always applies.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
