// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiNewChat (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

public class GuiNewChat extends Gui {
    public void func_146231_a() {}
}
