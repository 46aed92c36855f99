/*
 * Puts a "BTB" icon button at the top-left of the pause menu and the vanilla options screen, and
 * opens GuiBtbOptions when it is pressed. Both event handlers check the screen with applies, so
 * the button is added to and answered on those two screens only. The init handler adds the button
 * with BUTTON_ID, and the action handler recognises it by that id and passes the current screen as
 * the new screen's parent.
 */
package com.talvatra.mc17101.client.gui.options;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiOptions;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.GuiScreenEvent;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Adds a BTB button to the pause menu and the vanilla options screen; it opens the
 *  BTB options. */
@SideOnly(Side.CLIENT)
public final class OptionsMenuButtons {

    public static final OptionsMenuButtons INSTANCE = new OptionsMenuButtons();

    /**
     * The add and click handlers match on this id alone, so another button on these screens with
     * the same id would also open the BTB options.
     */
    private static final int BUTTON_ID = 9714;

    private OptionsMenuButtons() {}

    private static boolean applies(Object gui) {
        return gui instanceof GuiIngameMenu || gui instanceof GuiOptions;
    }

    @SubscribeEvent
    public void onInitGui(GuiScreenEvent.InitGuiEvent.Post event) {
        if (!applies(event.gui)) return;
        // top-left corner of the screen
        event.buttonList.add(new IconButton(BUTTON_ID, 6, 6));
    }

    @SubscribeEvent
    public void onActionPerformed(GuiScreenEvent.ActionPerformedEvent.Pre event) {
        // A null button or a foreign screen is left to normal handling.
        if (!applies(event.gui) || event.button == null) return;
        if (event.button.field_146127_k != BUTTON_ID) return;
        Minecraft.func_71410_x().func_147108_a(new GuiBtbOptions(event.gui));
        event.setCanceled(true); // keep the screen itself from handling the click
    }

    /** An ordinary button that draws an item icon before its label. */
    private static final class IconButton extends GuiButton {
        /**
         * One renderer and one icon stack serve every IconButton.
         */
        private static final RenderItem ITEMS = new RenderItem();
        private static final ItemStack ICON = new ItemStack(Items.field_151153_ao, 1, 1);

        IconButton(int id, int x, int y) { super(id, x, y, 50, 20, "BTB"); }

        @Override
        public void func_146112_a(Minecraft mc, int mx, int my) {
            if (!field_146125_m) return;
            // draw the frame without its text, then the icon and the label beside it
            String label = field_146126_j;
            // The label is blanked so the inherited drawing paints only the frame, then restored
            // so the field keeps its text for the next frame.
            field_146126_j = "";
            super.func_146112_a(mc, mx, my);
            field_146126_j = label;
            GL11.glPushMatrix();
            GL11.glEnable(GL12.GL_RESCALE_NORMAL);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            RenderHelper.func_74520_c();
            ITEMS.func_82406_b(mc.field_71466_p, mc.func_110434_K(), ICON,
                field_146128_h + 4, field_146129_i + 2);
            RenderHelper.func_74518_a();
            // Switching lighting and depth test off again keeps the item state from affecting the
            // label and later GUI drawing.
            GL11.glDisable(GL12.GL_RESCALE_NORMAL);
            GL11.glDisable(GL11.GL_LIGHTING);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glPopMatrix();
            int color = field_146123_n ? 0xFFFFA0 : 0xE0E0E0;
            // The label starts at x+23, to the right of the icon drawn at x+4.
            mc.field_71466_p.func_78261_a(label, field_146128_h + 23, field_146129_i + 6, color);
        }
    }
}
