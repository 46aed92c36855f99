/*
 * After the hotbar overlay has drawn, draws one extra 24x2 strip from widgets.png under the
 * selected slot, at a position taken from the screen size and the selected slot index, with GL
 * attributes and the z level saved and restored around the draw.
 */
package com.talvatra.mc17101.handler.bugfix;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import org.lwjgl.opengl.GL11;

/**
 * Draws the bottom strip of the hotbar selection box that vanilla leaves out
 */
@SideOnly(Side.CLIENT)
public final class HotbarSelectionFix extends Gui {

    private static final ResourceLocation WIDGETS = new ResourceLocation("textures/gui/widgets.png");

    /**
     * Source rows in widgets.png start at v 44 with u 0, as passed to func_73729_b below.
     */
    private static final int STRIP_V = 44;
    private static final int STRIP_WIDTH = 24;
    private static final int STRIP_HEIGHT = 2;

    @SubscribeEvent
    public void onRenderGameOverlayPost(RenderGameOverlayEvent.Post event) {
        if (event.type != RenderGameOverlayEvent.ElementType.HOTBAR) return;

        final Minecraft mc = Minecraft.func_71410_x();
        final int screenWidth = event.resolution.func_78326_a();
        final int screenHeight = event.resolution.func_78328_b();

        // Slots are 20 pixels apart; for example a screen width of 427 and slot 3 give 213 - 91 -
        // 1 + 60 = 181.
        final int x = screenWidth / 2 - 91 - 1 + mc.field_71439_g.field_71071_by.field_70461_c * 20;
        // The -22 and +22 cancel, so y equals the screen height; for example 240 gives 240.
        final int y = screenHeight - 22 - 1 + 22;

        final float oldZLevel = this.field_73735_i;

        GL11.glPushAttrib(
              GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT | GL11.GL_TEXTURE_BIT
            | GL11.GL_CURRENT_BIT
        );

        // The finally block restores field_73735_i and pops the pushed attributes even if drawing
        // throws, so later overlay drawing does not inherit the blend, color, texture state or the
        // -90 level.
        try {
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glColor4f(1, 1, 1, 1);

            mc.field_71446_o.func_110577_a(WIDGETS);
            field_73735_i = -90;

            func_73729_b(x, y, 0, STRIP_V, STRIP_WIDTH, STRIP_HEIGHT);
        } finally {
            this.field_73735_i = oldZLevel;
            GL11.glPopAttrib();
        }
    }
}
