package com.talvatra.mc17101.client.render.item;

import com.talvatra.mc17101.client.model.ModelCamera;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.IItemRenderer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * The camera item held or dropped: the camera entity's body, without its legs, with the entity's
 * texture. In a slot the item keeps its flat icon.
 */
@SideOnly(Side.CLIENT)
public final class RenderItemCamera implements IItemRenderer {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("mc17101", "textures/entity/camera.png");

    /** Model units are pixels. */
    private static final float PIXEL = 0.0625F;

    private final ModelCamera model = new ModelCamera();

    @Override
    public boolean handleRenderType(ItemStack item, ItemRenderType type) {
        return type == ItemRenderType.EQUIPPED || type == ItemRenderType.EQUIPPED_FIRST_PERSON
                || type == ItemRenderType.ENTITY;
    }

    @Override
    public boolean shouldUseRenderHelper(ItemRenderType type, ItemStack item, ItemRendererHelper helper) {
        return helper == ItemRendererHelper.ENTITY_ROTATION || helper == ItemRendererHelper.ENTITY_BOBBING;
    }

    @Override
    public void renderItem(ItemRenderType type, ItemStack item, Object... data) {
        GL11.glPushMatrix();
        GL11.glPushAttrib(GL11.GL_ENABLE_BIT | GL11.GL_TEXTURE_BIT);
        try {
            GL11.glEnable(GL12.GL_RESCALE_NORMAL);
            // A held item is drawn in its 1 x 1 square, so the body goes to the square's centre; a
            // dropped one stands on its origin.
            if (type != ItemRenderType.ENTITY) {
                GL11.glTranslatef(0.5F, 0.25F, 0.0F);
            }
            // Model space has y pointing down.
            GL11.glScalef(-1.0F, -1.0F, 1.0F);
            Minecraft.func_71410_x().field_71446_o.func_110577_a(TEXTURE);
            model.renderBodyOnly(PIXEL);
        } finally {
            GL11.glPopAttrib();
            GL11.glPopMatrix();
        }
    }
}
