// Stand-in for Minecraft 1.7.10: net.minecraft.world.storage.MapData (no registry serves it); only what this mod uses.
package net.minecraft.world.storage;

import net.minecraft.world.WorldSavedData;

public class MapData extends WorldSavedData {
}
