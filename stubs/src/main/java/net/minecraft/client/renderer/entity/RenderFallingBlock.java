// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.entity.RenderFallingBlock (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer.entity;

public class RenderFallingBlock extends Render {
}
