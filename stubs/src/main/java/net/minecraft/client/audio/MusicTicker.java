// Stand-in for Minecraft 1.7.10: net.minecraft.client.audio.MusicTicker (no registry serves it); only what this mod uses.
package net.minecraft.client.audio;

public class MusicTicker {
    public static enum MusicType {
        CREATIVE, END_BOSS, GAME, MENU, NETHER;
    }

}
