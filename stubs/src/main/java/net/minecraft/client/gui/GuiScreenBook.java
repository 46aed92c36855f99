// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiScreenBook (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class GuiScreenBook extends GuiScreen {
    private EntityPlayer field_146468_g;
    private ItemStack field_146474_h;
    private boolean field_146475_i;
}
