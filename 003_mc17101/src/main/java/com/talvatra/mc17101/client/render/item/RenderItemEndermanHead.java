package com.talvatra.mc17101.client.render.item;

import com.talvatra.mc17101.client.render.tileentity.RenderEndermanHead;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.IItemRenderer;

import org.lwjgl.opengl.GL11;

/**
 * The enderman head as an item: drawn with the head model of the placed block, and worn on the
 * head the way a vanilla mob head is.
 */
@SideOnly(Side.CLIENT)
public final class RenderItemEndermanHead implements IItemRenderer {

    /** A worn head is drawn this much larger than the wearer's head, as vanilla mob heads are. */
    private static final float HELMET_SCALE = 1.0625F;

    /** In a slot the head is enlarged so it fills about as much of the slot as a block does. */
    private static final float INVENTORY_SCALE = 1.5F;

    private final RenderEndermanHead head = new RenderEndermanHead();

    @Override
    public boolean handleRenderType(ItemStack item, ItemRenderType type) {
        return type == ItemRenderType.ENTITY || type == ItemRenderType.EQUIPPED
                || type == ItemRenderType.EQUIPPED_FIRST_PERSON || type == ItemRenderType.INVENTORY;
    }

    @Override
    public boolean shouldUseRenderHelper(ItemRenderType type, ItemStack item, ItemRendererHelper helper) {
        // BLOCK_3D is left out, so a worn head is drawn in the wearer's plain head space.
        return helper == ItemRendererHelper.ENTITY_ROTATION || helper == ItemRendererHelper.ENTITY_BOBBING
                || helper == ItemRendererHelper.INVENTORY_BLOCK || helper == ItemRendererHelper.EQUIPPED_BLOCK;
    }

    @Override
    public void renderItem(ItemRenderType type, ItemStack item, Object... data) {
        GL11.glPushMatrix();
        try {
            switch (type) {
                case EQUIPPED:
                case EQUIPPED_FIRST_PERSON:
                    // Undoes the equipped-block helper's move to the block's corner: a held head is
                    // drawn about the block's centre, a worn one about the wearer's neck.
                    GL11.glTranslatef(0.5F, 0.5F, 0.5F);
                    if (type == ItemRenderType.EQUIPPED && wornBy(data, item)) {
                        GL11.glScalef(HELMET_SCALE, -HELMET_SCALE, -HELMET_SCALE);
                        head.renderAsHelmet();
                        return;
                    }
                    break;
                case INVENTORY:
                    GL11.glScalef(INVENTORY_SCALE, INVENTORY_SCALE, INVENTORY_SCALE);
                    break;
                default:
                    break;
            }
            head.renderAsItem();
        } finally {
            GL11.glPopMatrix();
        }
    }

    /** Whether the stack drawn is the one in the holder's head slot. */
    private static boolean wornBy(Object[] data, ItemStack item) {
        return data.length > 1 && data[1] instanceof EntityLivingBase
                && ((EntityLivingBase) data[1]).func_71124_b(4) == item;
    }
}
