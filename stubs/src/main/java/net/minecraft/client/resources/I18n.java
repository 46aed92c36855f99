// Stand-in for Minecraft 1.7.10: net.minecraft.client.resources.I18n (no registry serves it); only what this mod uses.
package net.minecraft.client.resources;

public class I18n {
    public static String func_135052_a(String key, Object... args) { return key; }
}
