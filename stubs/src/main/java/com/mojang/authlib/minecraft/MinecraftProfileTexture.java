// Stand-in for Mojang authlib: com.mojang.authlib.minecraft.MinecraftProfileTexture (no registry serves it); only what this mod uses.
package com.mojang.authlib.minecraft;

import java.util.Map;

/** A skin or cape texture of a profile: its URL and metadata. */
public class MinecraftProfileTexture {
    public static enum Type {
        SKIN, CAPE;
    }

    private String url;
    private Map<String, String> metadata;

    /** The last path part of the URL. */
    public String getHash() {
        int slash = url.lastIndexOf('/');
        return slash < 0 ? url : url.substring(slash + 1);
    }

    public String getMetadata(String key) {
        return metadata == null ? null : metadata.get(key);
    }
}
