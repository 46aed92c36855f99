// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiScreenBook (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class GuiScreenBook extends GuiScreen {
    private final EntityPlayer field_146468_g;
    private final ItemStack field_146474_h;
    private final boolean field_146475_i;

    public GuiScreenBook(EntityPlayer player, ItemStack book, boolean editable) {
        this.field_146468_g = player;
        this.field_146474_h = book;
        this.field_146475_i = editable;
    }
}
