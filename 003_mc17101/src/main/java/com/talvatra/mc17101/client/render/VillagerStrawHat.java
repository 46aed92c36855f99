package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.client.model.ModelStrawHat;
import com.talvatra.mc17101.handler.gameplay.StrawHatWearers;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.model.ModelVillager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.entity.passive.EntityVillager;
import net.minecraft.item.ItemDye;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Draws the straw hat on the heads of farmer villagers, tinted with the dye that
 * {@link StrawHatWearers} picks for each farmer.
 */
@SideOnly(Side.CLIENT)
public final class VillagerStrawHat {

    private static final ResourceLocation HAT = new ResourceLocation(
            "mc17101:textures/models/armor/straw_hat_layer_1.png");
    private static final ResourceLocation BAND = new ResourceLocation(
            "mc17101:textures/models/armor/straw_hat_layer_1_overlay.png");

    /** One model pixel. */
    private static final float PX = 0.0625F;

    /** Profession id of farmers. */
    private static final int FARMER = 0;

    private VillagerStrawHat() {}

    /**
     * Draw the straw hat on a farmer villager's head: the hat layer in the
     * farmer's dye colour, then the band overlay untinted.
     */
    public static void render(ModelVillager villagerModel, EntityVillager villager) {
        // Only farmers (profession 0) get a hat; every other villager returns here, before any GL
        // state is pushed or changed.
        if (villager.func_70946_n() != FARMER) {
            return;
        }

        // farmerDye must return a valid index into the dye colour table; the entry is a packed
        // 0xRRGGBB int.
        int rgb = ItemDye.field_150922_c[StrawHatWearers.farmerDye(villager.func_110124_au())];

        // Paired with the pop at the end; no return may come between them.
        GL11.glPushMatrix();

        // Follow the villager's head, then shift the hat two pixels on Y.
        ModelVillager villagerBody = villagerModel;
        villagerBody.field_78191_a.func_78794_c(PX);
        // -0.125 is two model pixels (2 × PX).
        GL11.glTranslatef(0, -0.125F, 0);

        GL11.glEnable(GL12.GL_RESCALE_NORMAL);

        // The hat's own head part is drawn untransformed, since the matrix already sits on the head.
        ModelRenderer head = ModelStrawHat.forWearer(villager).field_78116_c;
        // Zero the part's rotation and offset on every call, so no earlier pose is added on top of
        // the villager's head transform.
        head.field_78795_f = 0;
        head.field_78796_g = 0;
        head.field_78808_h = 0;
        head.field_78800_c = 0;
        head.field_78797_d = 0;
        head.field_78798_e = 0;

        TextureManager tm = Minecraft.func_71410_x().func_110434_K();
        tm.func_110577_a(HAT);
        // Unpack 0xRRGGBB into 0..1 channels, e.g. 0x336699 gives 0.2, 0.4, 0.6.
        GL11.glColor4f((rgb >> 16 & 0xff) / 255f, (rgb >> 8 & 0xff) / 255f,
                (rgb & 0xff) / 255f, 1f);
        head.func_78785_a(PX);

        tm.func_110577_a(BAND);
        // White, so the band keeps its own colours and the farmer's tint does not carry into later
        // drawing.
        GL11.glColor4f(1f, 1f, 1f, 1f);
        head.func_78785_a(PX);

        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glPopMatrix();
    }
}
