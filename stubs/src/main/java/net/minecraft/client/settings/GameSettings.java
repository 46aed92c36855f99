// Stand-in for Minecraft 1.7.10: net.minecraft.client.settings.GameSettings (no registry serves it); only what this mod uses.
package net.minecraft.client.settings;

public class GameSettings {
    public static enum Options {
        DIFFICULTY;
    }

}
