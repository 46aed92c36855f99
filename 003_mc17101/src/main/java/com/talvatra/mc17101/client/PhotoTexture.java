package com.talvatra.mc17101.client;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.resources.IResourceManager;

/**
 * A decoded photo as a texture. The image is uploaded on the first load and then let go, so the
 * photo cache keeps no second copy of the pixels beside the one on the card. A later load, such as
 * a resource reload, keeps the texture that is already uploaded.
 */
@SideOnly(Side.CLIENT)
final class PhotoTexture extends AbstractTexture {

    private BufferedImage image;

    PhotoTexture(BufferedImage image) {
        this.image = image;
    }

    @Override
    public void func_110551_a(IResourceManager resourceManager) {
        BufferedImage pending = this.image;
        if (pending == null) return;
        TextureUtil.func_110989_a(func_110552_b(), pending, false, false);
        this.image = null;
    }
}
