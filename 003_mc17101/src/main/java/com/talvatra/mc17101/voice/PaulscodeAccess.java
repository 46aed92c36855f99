package com.talvatra.mc17101.voice;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundHandler;

import paulscode.sound.SoundSystem;

/**
 * Reflective access to the non-public paulscode {@link SoundSystem} instance
 * held by Minecraft's sound manager.
 *
 * <p>Fields are looked up by MCP name with the SRG name as fallback. If the
 * lookup fails once, the error is logged and every later call returns
 * {@code null}, so a failure means "no voice audio" instead of a crash.</p>
 */
@SideOnly(Side.CLIENT)
public final class PaulscodeAccess {

    private static Field sndManagerField;
    private static Field sndSystemField;
    private static boolean resolveFailed;

    private PaulscodeAccess() {}

    /** @return the paulscode sound system, or {@code null} if it is unavailable. */
    public static SoundSystem getSoundSystem() {
        // After one failure every later call returns null without retrying.
        if (resolveFailed) return null;
        try {
            final SoundHandler handler = Minecraft.func_71410_x().func_147118_V();
            if (handler == null) return null;
            // Fields are cached statically after the first lookup and reused for every later
            // handler and manager.
            if (sndManagerField == null) {
                sndManagerField = findField(handler.getClass(), "sndManager", "field_147694_f");
            }
            final Object manager = sndManagerField.get(handler);
            // A null manager returns null without setting resolveFailed, so the next call tries
            // again.
            if (manager == null) return null;
            if (sndSystemField == null) {
                sndSystemField = findField(manager.getClass(), "sndSystem", "field_148620_e");
            }
            final Object system = sndSystemField.get(manager);
            return system instanceof SoundSystem ? (SoundSystem) system : null;
        } catch (Exception e) {
            // Any exception, including a failed lookup or access, disables lookups for the rest of
            // the session.
            resolveFailed = true;
            OnePointSevenMod.LOG.error("Could not reach the sound system; voice playback disabled", e);
            return null;
        }
    }

    /** Declared-field lookup by MCP name, SRG name as fallback, walking up the hierarchy. */
    private static Field findField(Class<?> type, String mcpName, String srgName) throws NoSuchFieldException {
        // getDeclaredField sees only the class's own fields, so superclasses are searched as well.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (String name : new String[] {mcpName, srgName}) {
                try {
                    final Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    // try the next name or the superclass
                }
            }
        }
        // Reached only when neither name is found on any class in the hierarchy.
        throw new NoSuchFieldException(mcpName + "/" + srgName + " on " + type.getName());
    }
}
