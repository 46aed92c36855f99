// Stand-in for Minecraft 1.7.10: net.minecraft.world.storage.SaveHandler (no registry serves it); only what this mod uses.
package net.minecraft.world.storage;

import java.io.File;

/** Names the folder of one world under a saves folder; it reads and writes nothing itself. */
public class SaveHandler implements ISaveHandler {
    private final File worldDirectory;
    private final String worldName;

    public SaveHandler(File savesDirectory, String worldName, boolean storePlayerData) {
        this.worldDirectory = new File(savesDirectory, worldName);
        this.worldName = worldName;
        this.worldDirectory.mkdirs();
    }

    public File func_75765_b() {
        return worldDirectory;
    }

    public String func_75760_g() {
        return worldName;
    }

    public File func_75758_b(String name) {
        return new File(new File(worldDirectory, "data"), name + ".dat");
    }
}
