/*
 * Serves text override files in place of vanilla lang files by acting as a resource pack that
 * answers only for the minecraft domain. install appends the single INSTANCE to Minecraft's
 * private default pack list; path maps a minecraft:lang/<name>.lang location onto a classpath file
 * under ROOT, and both the existence check and the stream opener go through it. Existence answers
 * are cached per mapped path, and the pack supplies no metadata and no image.
 */
package com.talvatra.mc17101.client;

import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.IResourcePack;
import net.minecraft.client.resources.data.IMetadataSection;
import net.minecraft.client.resources.data.IMetadataSerializer;
import net.minecraft.util.ResourceLocation;

/**
 * A default resource pack that shadows vanilla's {@code lang/*.lang} with the text
 * overrides in {@code /assets/mc17101/lang_vanilla/}. Only top-level
 * {@code minecraft:lang/} paths are answered; everything else is left to other packs.
 */
@SideOnly(Side.CLIENT)
public final class VanillaTextOverrides implements IResourcePack {

    /**
     * The leading slash makes Class.getResource resolve from the classpath root rather than this
     * class's package.
     */
    private static final String ROOT = "/assets/mc17101/lang_vanilla/";

    private static final java.util.Set<String> DOMAINS = Collections.singleton("minecraft");

    public static final VanillaTextOverrides INSTANCE = new VanillaTextOverrides();

    /**
     * Remembers per mapped path whether the classpath file exists, so the class loader is asked
     * once per path, including for missing files.
     */
    private final Map<String, Boolean> present = new ConcurrentHashMap<>();

    private VanillaTextOverrides() {
    }

    /** Appends this pack to Minecraft's default resource packs, once. */
    @SuppressWarnings("unchecked")
    public static void install() {
        // The list is read under either field name and changed in place; the contains check keeps
        // repeated install calls from adding the pack twice.
        List<IResourcePack> packs = (List<IResourcePack>) ReflectionHelper.getPrivateValue(
                Minecraft.class, Minecraft.func_71410_x(), "defaultResourcePacks", "field_110449_ao");
        if (!packs.contains(INSTANCE)) {
            packs.add(INSTANCE);
        }
    }

    /** Overrides only top-level {@code minecraft:lang/<locale>.lang} paths, nothing else. */
    private static String path(ResourceLocation location) {
        String file = location.func_110623_a();
        if (!"minecraft".equals(location.func_110624_b())
                || !file.startsWith("lang/") || !file.endsWith(".lang")
                || file.indexOf('/', 5) >= 0) {
            return null;
        }
        // Strips lang/, so lang/en_US.lang maps to ROOT followed by en_US.lang.
        return ROOT + file.substring(5);
    }

    @Override
    public InputStream func_110590_a(ResourceLocation location) throws IOException {
        String path = path(location);
        InputStream in = path == null ? null : VanillaTextOverrides.class.getResourceAsStream(path);
        if (in == null) {
            // Thrown both for locations path rejects and for mapped files missing from the
            // classpath.
            throw new FileNotFoundException(location.toString());
        }
        return in;
    }

    @Override
    public boolean func_110589_b(ResourceLocation location) {
        String path = path(location);
        if (path == null) {
            return false;
        }
        Boolean known = present.get(path);
        if (known == null) {
            known = VanillaTextOverrides.class.getResource(path) != null;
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
        // No metadata section is ever supplied, whatever section is asked for.
        return null;
    }

    @Override
    public BufferedImage func_110586_a() throws IOException {
        throw new FileNotFoundException("pack.png");
    }

    @Override
    public String func_130077_b() {
        return "Better Than Bountiful: vanilla text";
    }
}
