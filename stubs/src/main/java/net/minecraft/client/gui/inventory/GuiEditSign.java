// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.inventory.GuiEditSign (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.tileentity.TileEntitySign;

public class GuiEditSign extends GuiScreen {
    private TileEntitySign field_146848_f;
    private int field_146851_h;

    public GuiEditSign(TileEntitySign sign) {
        this.field_146848_f = sign;
    }
}
