// Stand-in for Minecraft 1.7.10: net.minecraft.server.management.PlayerManager (no registry serves it); only what this mod uses.
package net.minecraft.server.management;

public class PlayerManager {
}
