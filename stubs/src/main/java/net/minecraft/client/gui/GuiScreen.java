// Stand-in for Minecraft 1.7.10: net.minecraft.client.gui.GuiScreen (no registry serves it); only what this mod uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderItem;

public class GuiScreen extends Gui {
    protected static RenderItem field_146296_j = new RenderItem();
    public Minecraft field_146297_k;
    public int field_146294_l;
    public int field_146295_m;
    protected List field_146292_n = new ArrayList();
    protected FontRenderer field_146289_q;

    /**
     * Ctrl and Shift always read as up and the clipboard as empty here; Minecraft queries the
     * keyboard and system clipboard.
     */
    public static boolean func_146271_m() { return false; }
    public static boolean func_146272_n() { return false; }
    public static String func_146277_j() { return ""; }

    public void func_146280_a(Minecraft mc, int width, int height) {
        this.field_146297_k = mc;
        this.field_146289_q = mc.field_71466_p;
        this.field_146294_l = width;
        this.field_146295_m = height;
        this.field_146292_n.clear();
        func_73866_w_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.client.event.GuiScreenEvent.InitGuiEvent.Post(this, field_146292_n));
    }
    public void func_73866_w_() {}
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {}
    protected void func_146284_a(GuiButton button) {}
    protected void func_73869_a(char c, int key) {}
    /** A left click on a button: Forge's ActionPerformedEvent.Pre may take it, else the screen's actionPerformed. */
    protected void func_73864_a(int mouseX, int mouseY, int button) {
        if (button != 0) return;
        for (Object o : new ArrayList<Object>(field_146292_n)) {
            GuiButton b = (GuiButton) o;
            if (!b.func_146116_c(field_146297_k, mouseX, mouseY)) continue;
            net.minecraftforge.client.event.GuiScreenEvent.ActionPerformedEvent.Pre event =
                    new net.minecraftforge.client.event.GuiScreenEvent.ActionPerformedEvent.Pre(this, b, field_146292_n);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) break;
            // Unlike Forge, no click sound plays, no selected button is kept and no
            // ActionPerformedEvent.Post follows.
            func_146284_a(event.button);
        }
    }
    protected void func_146286_b(int mouseX, int mouseY, int state) {}
    protected void func_146273_a(int mouseX, int mouseY, int button, long time) {}
    public void func_146274_d() {}
    public void func_73876_c() {}
    public void func_146281_b() {}
    public boolean func_73868_f() { return true; }
    public void func_146276_q_() {}
    protected void drawHoveringText(List lines, int x, int y, FontRenderer font) {}
}
