// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.achievement.GuiAchievements (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.achievement;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.stats.StatFileWriter;

public class GuiAchievements extends GuiScreen {
    private StatFileWriter field_146556_E;
    protected float field_146570_r = 1.0F;
    protected double field_146569_s;
    protected double field_146568_t;
    protected double field_146567_u;
    protected double field_146566_v;
    protected double field_146565_w;
    protected double field_146573_x;

    /**
     * Drops the parent screen, which Minecraft keeps to return to.
     */
    public GuiAchievements(GuiScreen parent, StatFileWriter stats) {
        this.field_146556_E = stats;
    }

    public void func_146509_g() {}
}
