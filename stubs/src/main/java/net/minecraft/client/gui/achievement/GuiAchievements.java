// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.achievement.GuiAchievements (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.achievement;

import net.minecraft.client.gui.GuiScreen;

public class GuiAchievements extends GuiScreen {
}
