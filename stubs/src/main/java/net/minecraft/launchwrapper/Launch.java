// Stand-in for LaunchWrapper: net.minecraft.launchwrapper.Launch (no registry serves it); only what this mod uses.
package net.minecraft.launchwrapper;

public class Launch {
}
