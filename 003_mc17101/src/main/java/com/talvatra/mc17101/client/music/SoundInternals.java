package com.talvatra.mc17101.client.music;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.ISoundEventAccessor;
import net.minecraft.client.audio.SoundEventAccessorComposite;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.audio.SoundManager;
import net.minecraft.client.audio.SoundRegistry;
import net.minecraft.util.ResourceLocation;

import paulscode.sound.SoundSystem;

/**
 * Reflective access to the private parts of the vanilla sound engine that the music player reads:
 * the sound registry, the pool of a sound event, the sound manager, its sound system and the
 * source each playing sound got.
 *
 * <p>Fields are looked up once, by MCP name with the SRG name as fallback. If any lookup fails,
 * the failure is logged and {@link #available()} stays false, so the vanilla music is left in
 * charge.</p>
 */
@SideOnly(Side.CLIENT)
final class SoundInternals {

    private static final Field REGISTRY;
    private static final Field POOL;
    private static final Field MANAGER;
    private static final Field LOADED;
    private static final Field SYSTEM;
    private static final Field SOURCES;

    static {
        Field registry = null, pool = null, manager = null, loaded = null, system = null, sources = null;
        try {
            registry = field(SoundHandler.class, "sndRegistry", "field_147697_e");
            pool = field(SoundEventAccessorComposite.class, "soundPool", "field_148736_a");
            manager = field(SoundHandler.class, "sndManager", "field_147694_f");
            loaded = field(SoundManager.class, "loaded", "field_148617_f");
            system = field(SoundManager.class, "sndSystem", "field_148620_e");
            sources = field(SoundManager.class, "invPlayingSounds", "field_148630_i");
        } catch (NoSuchFieldException e) {
            OnePointSevenMod.LOG.error("Music player: sound engine internals not found; vanilla music stays", e);
            registry = null;
        }
        REGISTRY = registry;
        POOL = pool;
        MANAGER = manager;
        LOADED = loaded;
        SYSTEM = system;
        SOURCES = sources;
    }

    private SoundInternals() {
    }

    private static Field field(Class<?> owner, String mcpName, String srgName) throws NoSuchFieldException {
        for (String name : new String[] {mcpName, srgName}) {
            try {
                Field f = owner.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // try the other name
            }
        }
        throw new NoSuchFieldException(mcpName + "/" + srgName + " on " + owner.getName());
    }

    private static Object get(Field f, Object owner) {
        if (owner == null) return null;
        try {
            return f.get(owner);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /** Whether every field was found. */
    static boolean available() {
        return REGISTRY != null;
    }

    static SoundRegistry registry(SoundHandler handler) {
        return (SoundRegistry) get(REGISTRY, handler);
    }

    /** The accessors a sound event draws from; empty when it has none. */
    @SuppressWarnings("unchecked")
    static Iterable<ISoundEventAccessor> pool(SoundEventAccessorComposite composite) {
        Object list = get(POOL, composite);
        return list instanceof List ? (List<ISoundEventAccessor>) list : Collections.<ISoundEventAccessor>emptyList();
    }

    /**
     * The event an accessor of the "event" kind stands for. The sound handler builds these as
     * small classes that hold the event's location, so the first location field found is it; null
     * for any other accessor.
     */
    static ResourceLocation referencedEvent(ISoundEventAccessor accessor) {
        for (Field f : accessor.getClass().getDeclaredFields()) {
            if (f.getType() != ResourceLocation.class) continue;
            try {
                f.setAccessible(true);
                return (ResourceLocation) f.get(accessor);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    static SoundManager manager(SoundHandler handler) {
        return (SoundManager) get(MANAGER, handler);
    }

    /** Whether the sound manager has its sound system up. */
    static boolean loaded(SoundManager manager) {
        return Boolean.TRUE.equals(get(LOADED, manager));
    }

    static SoundSystem system(SoundManager manager) {
        Object system = get(SYSTEM, manager);
        return system instanceof SoundSystem ? (SoundSystem) system : null;
    }

    /** The sound system's source name for a playing sound; null once it is not playing. */
    static String sourceOf(SoundManager manager, ISound sound) {
        Object sources = get(SOURCES, manager);
        return sources instanceof Map ? (String) ((Map<?, ?>) sources).get(sound) : null;
    }
}
