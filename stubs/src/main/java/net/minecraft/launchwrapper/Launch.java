// Stand-in for LaunchWrapper: net.minecraft.launchwrapper.Launch (no registry serves it); only what this mod uses.
package net.minecraft.launchwrapper;

/** The launcher; the stand-in start runs without it, so classLoader stays null unless someone sets it. */
public class Launch {
    public static LaunchClassLoader classLoader;
}
