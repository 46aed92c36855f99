// Stand-in for Minecraft 1.7.10: net.minecraft.world.storage.ISaveHandler (no registry serves it); only what this mod uses.
package net.minecraft.world.storage;

import java.io.File;

public interface ISaveHandler {
    File func_75765_b();
}
