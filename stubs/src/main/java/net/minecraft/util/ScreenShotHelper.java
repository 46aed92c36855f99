// Stand-in for Minecraft 1.7.10: net.minecraft.util.ScreenShotHelper (no registry serves it); only what this mod uses.
package net.minecraft.util;

public class ScreenShotHelper {
}
