package com.talvatra.mc17101.core;

/**
 * The version string shown for the mod.
 */
public final class ModInfo {

    /**
     * The displayed version: the Minecraft version (1.7.10) plus the patch level of the
     * mod version.
     */
    public static final String DISPLAY_VERSION = "Minecraft 1.7.10." + patchOf("1.0.14");

    // PATCH is the segment after the final dot; a versionless token passes through intact.
    private static String patchOf(String full) {
        int dot = full.lastIndexOf('.');
        return dot >= 0 ? full.substring(dot + 1) : full;
    }

    private ModInfo() {}
}
