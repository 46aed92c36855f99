// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiPlayerInfo (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

public class GuiPlayerInfo {
    public String field_78831_a;
}
