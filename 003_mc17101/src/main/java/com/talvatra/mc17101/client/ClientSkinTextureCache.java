/*
 * Maps each skin location to a DynamicTexture registered with the client TextureManager, so each
 * skin is uploaded once and reused on later calls. getOrCreate registers a new texture and then
 * drops the least recently used entries until both the entry count and the summed pixel area are
 * within their limits. clear deletes every cached texture and runs on each resource reload. The
 * map and the pixel total are only touched inside synchronized methods or code they call.
 */
package com.talvatra.mc17101.client;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;

/** Dynamic skin textures keyed by skin location; least recently used entries are evicted by count and pixel total. */
@SideOnly(Side.CLIENT)
public final class ClientSkinTextureCache implements IResourceManagerReloadListener {

    public static final ClientSkinTextureCache INSTANCE = new ClientSkinTextureCache();

    private static final int MAX_ENTRIES = 512;
    /**
     * 2 * 1024 * 1024 = 2,097,152 pixels, which is exactly 512 skins of 64 x 64 = 4,096 pixels, so
     * with skins of that size both limits are reached together.
     */
    private static final long MAX_PIXELS = 2L * 1024L * 1024L;

    /**
     * Access order is on, so every get moves an entry to the end and iteration starts at the least
     * recently used one; eviction depends on this.
     */
    private final LinkedHashMap<ResourceLocation, Entry> textures = new LinkedHashMap<ResourceLocation, Entry>(MAX_ENTRIES, 0.75f, true);
    private long cachedPixels;

    private ClientSkinTextureCache() {
    }

    /**
     * Returns null for a skin that is not cached; a hit counts as a use and moves the entry to the
     * end of the eviction order.
     */
    public synchronized ResourceLocation get(ResourceLocation skin) {
        Entry entry = textures.get(skin);
        return entry == null ? null : entry.location;
    }

    public synchronized ResourceLocation getOrCreate(ResourceLocation skin, BufferedImage image) {
        if (skin == null || image == null) {
            return null;
        }
        Entry entry = textures.get(skin);
        if (entry != null) {
            return entry.location;
        }
        // Computed in long so large dimensions cannot overflow; an empty image or one above
        // MAX_PIXELS is refused and nothing is cached.
        long pixels = (long) image.getWidth() * (long) image.getHeight();
        if (pixels <= 0L || pixels > MAX_PIXELS) {
            return null;
        }
        TextureManager textureManager = Minecraft.func_71410_x().func_110434_K();
        ResourceLocation location = textureManager.func_110578_a("btb_skin64",
                new DynamicTexture(image));
        textures.put(skin, new Entry(location, pixels));
        cachedPixels += pixels;
        // The new entry is last in iteration order and is never larger than MAX_PIXELS on its own,
        // so eviction stops before reaching it and the returned location stays valid.
        evictIfNeeded(textureManager);
        return location;
    }

    public synchronized void clear() {
        TextureManager textureManager = Minecraft.func_71410_x().func_110434_K();
        for (Entry entry : textures.values()) {
            ClientTextureUtil.deleteAndForget(textureManager, entry.location);
        }
        textures.clear();
        cachedPixels = 0L;
        // SkinSlimRegistry is emptied in the same call, so its data never outlives the textures.
        SkinSlimRegistry.clear();
    }

    @Override
    public void func_110549_a(IResourceManager resourceManager) {
        clear();
    }

    private void evictIfNeeded(TextureManager textureManager) {
        Iterator<Map.Entry<ResourceLocation, Entry>> iterator = textures.entrySet().iterator();
        // Removes entries starting from the least recently used until both limits hold; a 513th
        // small skin, for example, removes exactly the oldest one.
        while ((textures.size() > MAX_ENTRIES || cachedPixels > MAX_PIXELS) && iterator.hasNext()) {
            Entry eldest = iterator.next().getValue();
            iterator.remove();
            cachedPixels -= eldest.pixels;
            ClientTextureUtil.deleteAndForget(textureManager, eldest.location);
        }
    }

    private static final class Entry {
        final ResourceLocation location;
        final long pixels;

        Entry(ResourceLocation location, long pixels) {
            this.location = location;
            this.pixels = pixels;
        }
    }
}
