package com.talvatra.mc17101.client.render.entity;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.renderer.entity.RenderArrow;

/**
 * Draws the explosive arrow, in flight and stuck, with the vanilla arrow's model and texture.
 */
@SideOnly(Side.CLIENT)
public final class RenderExplosiveArrow extends RenderArrow {
}
