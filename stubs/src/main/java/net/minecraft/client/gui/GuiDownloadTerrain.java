// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiDownloadTerrain (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

import net.minecraft.client.network.NetHandlerPlayClient;

public class GuiDownloadTerrain extends GuiScreen {
    public GuiDownloadTerrain(NetHandlerPlayClient handler) {}
}
