// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.inventory.GuiContainer (no registry serves it); only what this mod uses.
package net.minecraft.client.gui.inventory;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;

/**
 * Nothing draws and the slot lookup always gives null; Minecraft draws slots and finds the one
 * under the mouse.
 */
public abstract class GuiContainer extends GuiScreen {
    public Container field_147002_h;
    protected int field_146999_f = 176;
    protected int field_147000_g = 166;
    protected int field_147003_i;
    protected int field_147009_r;

    public GuiContainer(Container container) {
        this.field_147002_h = container;
    }
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {}
    protected void func_146979_b(int mouseX, int mouseY) {}
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
    }
    private Slot field_147006_u;
    private boolean field_146995_H;
    private boolean field_146993_M;
    private long field_146997_J;
    private Slot field_146998_K;
    private int field_146992_L;

    private Slot func_146975_c(int mouseX, int mouseY) { return null; }
    protected void func_146984_a(Slot slot, int slotId, int mouseButton, int modifier) {}
}
