// Stand-in for Minecraft 1.7.10: net.minecraft.client.multiplayer.WorldClient (no registry serves it); only what this mod uses.
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;

public class WorldClient extends World {
    public void func_72882_A() {}
}
