// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.tileentity.RenderItemFrame (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.tileentity;

import net.minecraft.client.renderer.entity.Render;

public class RenderItemFrame extends Render {
}
