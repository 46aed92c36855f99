// Stand-in for Minecraft 1.7.10: net.minecraft.world.storage.SaveHandler (no registry serves it); only what this mod uses.
package net.minecraft.world.storage;

import java.io.File;

/** Names the folder of one world under a saves folder; it reads and writes nothing itself. */
public class SaveHandler implements ISaveHandler {
    private final File worldDirectory;

    public SaveHandler(File savesDirectory, String worldName, boolean storePlayerData) {
        this.worldDirectory = new File(savesDirectory, worldName);
        this.worldDirectory.mkdirs();
    }

    public File func_75765_b() {
        return worldDirectory;
    }
}
