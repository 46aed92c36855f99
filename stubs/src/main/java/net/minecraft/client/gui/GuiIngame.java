// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiIngame (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

public class GuiIngame extends Gui {
    private final GuiNewChat field_73840_e = new GuiNewChat();

    public GuiNewChat func_146158_b() { return field_73840_e; }
}
