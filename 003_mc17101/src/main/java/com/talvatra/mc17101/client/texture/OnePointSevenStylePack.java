/*
 * Serves files bundled under ROOT as a resource pack for the minecraft domain, one option flag per
 * group of files. func_110589_b first checks the domain and the flag from partOn, then looks the
 * classpath resource up once and caches the result in present. func_110590_a opens only what
 * func_110589_b accepts. Because flags are read on every call and only file presence is cached,
 * flipping an option followed by a resource reload is enough to change what is served. Static
 * helpers check the player's selected packs and the server pack, and onJoin uses shadowingOldPack
 * to show a one-time chat hint.
 */
package com.talvatra.mc17101.client.texture;

import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.ResourcePackRepository;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;
import net.minecraft.util.ChatComponentTranslation;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

/**
 * Built-in resource pack serving the mod's onepointseven files for the
 * minecraft domain. Added to the default pack list, so player packs still
 * take precedence; each file is served only while the option behind it is on.
 */
@SideOnly(Side.CLIENT)
public final class OnePointSevenStylePack implements IResourcePack {

    /**
     * Example: minecraft:textures/blocks/lapis_block.png maps to
     * /assets/mc17101/onepointseven/minecraft/textures/blocks/lapis_block.png.
     */
    private static final String ROOT = "/assets/mc17101/onepointseven/";
    private static final Set<String> DOMAINS = Collections.singleton("minecraft");
    /** The lava animation file looked for in an old style pack. */
    private static final ResourceLocation RECORDED_LAVA =
            new ResourceLocation("minecraft", "textures/blocks/lava_still.png.mcmeta");

    public static final OnePointSevenStylePack INSTANCE = new OnePointSevenStylePack();

    /**
     * Keyed by full classpath path. It holds only whether the bundled file exists and is never
     * cleared; option flags are not stored here.
     */
    private final Map<String, Boolean> present = new ConcurrentHashMap<String, Boolean>();

    private OnePointSevenStylePack() {
    }

    public static void install() {
        // The private pack list is reached by its readable and its SRG field name. The contains
        // check keeps repeated install calls from adding the pack twice.
        List<IResourcePack> packs = ReflectionHelper.getPrivateValue(
                Minecraft.class, Minecraft.func_71410_x(), "defaultResourcePacks", "field_110449_ao");
        if (!packs.contains(INSTANCE)) {
            packs.add(INSTANCE);
        }
    }

    /**
     * Whether a resource pack the player selected, or the server pack, has this file.
     */
    public static boolean playerPackHas(ResourceLocation file) {
        ResourcePackRepository repository = Minecraft.func_71410_x().func_110438_M();
        // Selected packs are checked first and the method returns at the first one that has the
        // file. The server pack, if any, is checked last.
        for (Object entry : repository.func_110613_c()) {
            if (((ResourcePackRepository.Entry) entry).func_110514_c().func_110589_b(file)) {
                return true;
            }
        }
        IResourcePack server = repository.func_148530_e();
        return server != null && server.func_110589_b(file);
    }

    /**
     * Name of a selected pack whose name starts with "onepointseven" and that
     * has the lava animation file, or null. Only checked while the lava style is on.
     */
    public static String shadowingOldPack() {
        // Returns null at once when the lava style is off, so no pack scan happens then.
        if (!ModConfig.styleLavaEnabled) {
            return null;
        }
        for (Object entry : Minecraft.func_71410_x().func_110438_M().func_110613_c()) {
            ResourcePackRepository.Entry pack = (ResourcePackRepository.Entry) entry;
            // The prefix test ignores case through Locale.ROOT, so a pack named OnePointSeven_Old
            // matches. The name is returned in its original case.
            if (pack.func_110515_d().toLowerCase(Locale.ROOT).startsWith("onepointseven")
                    && pack.func_110514_c().func_110589_b(RECORDED_LAVA)) {
                return pack.func_110515_d();
            }
        }
        return null;
    }

    @SubscribeEvent
    public void onJoin(EntityJoinWorldEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Only the join of the local player into the client world goes on, so other entities
        // joining do not trigger the check.
        if (!event.world.field_72995_K || event.entity != mc.field_71439_g) {
            return;
        }
        String pack = shadowingOldPack();
        // The pack check comes first, and && stops evaluation early, so the one-shot flag is used
        // up only when a hint is actually sent.
        if (pack != null && ModConfig.consumeOneShotFlag("oldStylePackHintShownV1")) {
            mc.field_71439_g.func_145747_a(new ChatComponentTranslation("mc17101.style.old_pack_hint", pack));
        }
    }

    private static String path(ResourceLocation location) {
        return ROOT + location.func_110624_b() + "/" + location.func_110623_a();
    }

    @Override
    public InputStream func_110590_a(ResourceLocation location) throws IOException {
        // A file the pack refuses and a file missing from the classpath both end in
        // FileNotFoundException, never a null return.
        InputStream in = func_110589_b(location)
                ? OnePointSevenStylePack.class.getResourceAsStream(path(location)) : null;
        if (in == null) {
            throw new FileNotFoundException(location.toString());
        }
        return in;
    }

    /** Whether the feature behind this file is on. Files not listed are never served. */
    static boolean partOn(String path) {
        // The first matching prefix decides. Example: textures/items/dye_powder_brown.png follows
        // classicCocoaEnabled, and sounds/liquid/splash.ogg follows styleLiquidSoundsEnabled.
        if (path.startsWith("sounds/")) {
            return ModConfig.styleLiquidSoundsEnabled;
        } else if (path.startsWith("textures/blocks/lava_")) {
            return ModConfig.styleLavaEnabled;
        } else if (path.startsWith("textures/blocks/lapis_block")
                || path.startsWith("textures/blocks/flower_rose")
                || path.startsWith("textures/blocks/dispenser_front_")
                || path.startsWith("textures/blocks/mob_spawner")) {
            return ModConfig.styleBlocksEnabled;
        } else if (path.startsWith("textures/items/apple") || path.startsWith("textures/items/bread")
                || path.startsWith("textures/items/egg") || path.startsWith("textures/items/porkchop_")
                || path.startsWith("textures/items/beef_") || path.startsWith("textures/items/chicken_")) {
            return ModConfig.styleFoodEnabled;
        } else if (path.startsWith("textures/items/boat") || path.startsWith("textures/items/brewing_stand")) {
            return ModConfig.styleBoatBrewingEnabled;
        } else if (path.startsWith("textures/models/armor/diamond_")) {
            return ModConfig.styleDiamondArmorEnabled;
        } else if (path.startsWith("textures/painting/")) {
            return ModConfig.stylePaintingsEnabled;
        } else if (path.startsWith("textures/misc/pumpkinblur")) {
            return ModConfig.styleNoPumpkinBlurEnabled;
        } else if (path.startsWith("textures/blocks/iron_block")) {
            return ModConfig.classicIronBlockEnabled;
        } else if (path.startsWith("textures/items/dye_powder_brown")) {
            return ModConfig.classicCocoaEnabled;
        } else if (path.startsWith("textures/blocks/wool_colored_")) {
            return ModConfig.classicWoolEnabled;
        } else if (path.startsWith("textures/blocks/water_")) {
            return ModConfig.classicWaterEnabled;
        } else if (path.startsWith("textures/blocks/fire_layer_")) {
            return ModConfig.classicFireEnabled;
        } else if (path.startsWith("textures/blocks/portal")) {
            return ModConfig.classicPortalEnabled;
        }
        return false;
    }

    @Override
    public boolean func_110589_b(ResourceLocation location) {
        // A refused domain or a switched-off part returns false before the cache is touched, so
        // switched-off files add no entries.
        if (!DOMAINS.contains(location.func_110624_b()) || !partOn(location.func_110623_a())) {
            return false;
        }
        String path = path(location);
        Boolean known = present.get(path);
        if (known == null) {
            // The first request for a path does the classpath lookup; later requests reuse the
            // stored true or false.
            known = OnePointSevenStylePack.class.getResource(path) != null;
            present.put(path, known);
        }
        return known;
    }

    @Override
    public Set func_110587_b() {
        return DOMAINS;
    }

    @Override
    public IMetadataSection func_135058_a(IMetadataSerializer serializer, String section) {
        // No metadata section is ever provided.
        return null;
    }

    @Override
    public BufferedImage func_110586_a() throws IOException {
        // The pack has no icon.
        throw new FileNotFoundException("pack.png");
    }

    @Override
    public String func_130077_b() {
        return "Better Than Bountiful: One Point Seven style";
    }
}
