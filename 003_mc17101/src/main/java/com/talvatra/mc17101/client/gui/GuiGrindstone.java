/*
 * Client screen for ContainerGrindstone that paints its own bevelled panel, slot recesses and two
 * furnace arrows rather than using one background texture. On top of that it draws a faint preview
 * of the bottles to be produced, a pulsing experience orb and a hover tooltip. previewBottles,
 * looseXp and status all require slot 0 to hold an item, then compare the two counts from
 * container.bottles(): index 0 against index 1. The background pass stores partialTicks so that
 * the orb, drawn later in the foreground pass of the same frame, can animate smoothly.
 */
package com.talvatra.mc17101.client.gui;

import com.talvatra.mc17101.inventory.ContainerGrindstone;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Collections;

import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.resources.I18n;
import net.minecraft.init.Items;
import net.minecraft.inventory.Slot;
import net.minecraft.util.IIcon;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

@SideOnly(Side.CLIENT)
public final class GuiGrindstone extends GuiContainer {

    private static final ResourceLocation FURNACE =
            new ResourceLocation("textures/gui/container/furnace.png");
    private static final ResourceLocation XP_ORB =
            new ResourceLocation("textures/entity/experience_orb.png");

    // GUI palette (layered flat panel: fill + top/left light + bottom/right shadow + 1px outline)
    private static final int PANEL     = 0xFFC6C6C6; // main fill
    private static final int LIGHT     = 0xFFFFFFFF; // top/left highlight
    private static final int SHADOW    = 0xFF555555; // bottom/right shadow
    private static final int OUTLINE   = 0xFF000000; // hard 1px edge
    private static final int SLOT      = 0xFF8B8B8B;
    private static final int SLOT_DARK = 0xFF373737;
    private static final int TEXT      = 0x404040;
    private static final int GHOST_COUNT = 0xFFE0E0E0; // light grey count for the preview bottles

    private static final int ICON = 16;
    private static final int ORB_X = 138, ORB_Y = 51;
    private static final int ORB_FRAME = 3;
    private static final int ARROW_X = 79, ARROW_U = 79, ARROW_V = 34, ARROW_W = 24, ARROW_H = 17;

    private final ContainerGrindstone container;
    /**
     * Written at the start of each background pass and read only by orb.
     */
    private float partialTicks; // actual tick fraction, for smooth orb animation

    public GuiGrindstone(ContainerGrindstone container) {
        super(container);
        this.container = container;
        // With this height the inventory label in the foreground pass sits at 176-96+2=82.
        this.field_147000_g = 176;
    }

    @Override
    protected void func_146979_b(int mouseX, int mouseY) {
        String title = I18n.func_135052_a("tile.grindstone.name");
        field_146289_q.func_78276_b(title, (field_146999_f - field_146289_q.func_78256_a(title)) / 2, 6, TEXT);
        field_146289_q.func_78276_b(I18n.func_135052_a("container.inventory"), 8, field_147000_g - 96 + 2, TEXT);

        // The preview needs slot 0 filled and filledBottles() to be null. The number is drawn only
        // for two or more bottles, so a single bottle shows just the faint icon.
        if (previewBottles() > 0) {
            faintIcon(Items.field_151062_by.func_77617_a(0), 116, 51); // what you'd get
            if (previewBottles() > 1) count(String.valueOf(previewBottles()), 116, 51);
        }
        if (looseXp()) orb(ORB_X, ORB_Y);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        super.func_73863_a(mouseX, mouseY, partialTicks);
        String status = status();
        if (status == null) return;

        // The mouse is converted to panel-relative coordinates so it can be checked against the
        // same offsets the foreground pass draws at.
        int mx = mouseX - field_147003_i, my = mouseY - field_147009_r;
        boolean overPreview = previewBottles() > 0 && within(mx, my, 116, 51);
        boolean overOrb     = looseXp() && within(mx, my, ORB_X, ORB_Y);
        if (overPreview || overOrb) {
            drawHoveringText(Collections.singletonList(status), mouseX, mouseY, field_146289_q);
        }
    }

    private static boolean within(int mx, int my, int x, int y) {
        // Half-open 16-pixel box: with x=116, mx from 116 to 131 is inside and 132 is not.
        return mx >= x && mx < x + ICON && my >= y && my < y + ICON;
    }

    private int previewBottles() {
        return container.func_75139_a(0).func_75216_d() && container.filledBottles() == null
                ? container.bottles()[1] : 0;
    }

    private boolean looseXp() {
        if (!container.func_75139_a(0).func_75216_d()) return false;
        int[] bottles = container.bottles();
        // For example, needing 5 while holding 3 gives true; holding 5 or more, or needing 0,
        // gives false.
        return bottles[0] > 0 && bottles[1] < bottles[0]; // XP left over when fewer bottles than needed
    }

    private void count(String num, int x, int y) {
        GL11.glDisable(2929); // depth: the item icon doesn't occlude the 2D number
        // Right-aligns the number against x+17: a string 6 pixels wide at x=116 starts at
        // 116+19-2-6=127, with its baseline row at y+9.
        field_146289_q.func_78261_a(num, x + 19 - 2 - field_146289_q.func_78256_a(num), y + 6 + 3, GHOST_COUNT);
        GL11.glEnable(2929);
    }

    /** Faint (transparent) item icon, for previewing the output. */
    private void faintIcon(IIcon icon, int x, int y) {
        if (icon == null) return;
        field_146297_k.func_110434_K().func_110577_a(TextureMap.field_110576_c); // items sheet
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(1f, 1f, 1f, 0.35f);
        func_94065_a(x, y, icon, ICON, ICON);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        GL11.glDisable(GL11.GL_BLEND);
    }

    private void orb(int x, int y) {
        // Time is the player's tick counter plus the frame fraction, halved so the pulse moves at
        // half the tick rate. With no player it is just partialTicks/2.
        float t = ((field_146297_k.field_71439_g == null ? 0 : field_146297_k.field_71439_g.field_70173_aa) + partialTicks) / 2f;
        float brightness = (MathHelper.func_76126_a(t) + 1f) * 0.5f;        // 0..1 pulse
        float greenness  = (MathHelper.func_76126_a(t + 4.1887903f) + 1f) * 0.1f; // slight phase-shifted blue tint
        field_146297_k.func_110434_K().func_110577_a(XP_ORB);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA); // orb texture is transparent
        GL11.glColor4f(brightness, 1f, greenness, 1f); // red pulse over full green
        // Draws the 16x16 cell at u=48 (ORB_FRAME*16), v=0, from a texture treated as 64x64.
        func_146110_a(x, y, ORB_FRAME * 16f, 0, 16, 16, 64f, 64f);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        GL11.glDisable(GL11.GL_BLEND);
    }

    /** State message based on the current slot contents. */
    public String status() {
        Slot input = container.func_75139_a(0);
        // Returning null also tells func_73863_a to skip the tooltip entirely.
        if (!input.func_75216_d()) return null; // hide when nothing is in the input
        int[] bottles = container.bottles();
        // The checks run in order, so needing 0 shows "nothing" even if bottles are present.
        // Needing 4 with 2 available shows bottles_part with 2 and 4.
        if (bottles[0] == 0) return I18n.func_135052_a("btb.grindstone.nothing");
        if (bottles[1] == 0) return I18n.func_135052_a("btb.grindstone.bottles_none");
        if (bottles[1] < bottles[0]) return I18n.func_135052_a("btb.grindstone.bottles_part", bottles[1], bottles[0]);
        return bottles[0] == 1 ? I18n.func_135052_a("btb.grindstone.bottles_one")
                : I18n.func_135052_a("btb.grindstone.bottles_many", bottles[0]);
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        this.partialTicks = partialTicks;
        int x = field_147003_i, y = field_147009_r, w = field_146999_f, h = field_147000_g;

        // 1px hard outline
        func_73734_a(x + 1, y,         x + w - 1, y + 1,  OUTLINE);
        // Together with the top bar above, each outline bar stops one pixel short of the box ends,
        // leaving the four corner pixels unpainted.
        func_73734_a(x + 1, y + h - 1, x + w - 1, y + h,  OUTLINE);
        func_73734_a(x,     y + 1,     x + 1,     y + h - 1, OUTLINE);
        func_73734_a(x + w - 1, y + 1, x + w,     y + h - 1, OUTLINE);

        // fill + bevel (top/left light, bottom/right shadow)
        func_73734_a(x + 1, y + 1, x + w - 1, y + h - 1, PANEL);
        // The highlights are two pixels thick and end where the two-pixel shadows begin, so light
        // and shadow never overlap. A small patch at the top-right and bottom-left corners keeps
        // the panel fill.
        func_73734_a(x + 1, y + 1,  x + w - 3, y + 3,     LIGHT);
        func_73734_a(x + 1, y + 3,  x + 3,     y + h - 3, LIGHT);
        func_73734_a(x + 3, y + h - 3, x + w - 1, y + h - 1, SHADOW);
        func_73734_a(x + w - 3, y + 3, x + w - 1, y + h - 3, SHADOW);

        // recessed slots, drawn with a one-pixel lip around each slot's box
        for (Object o : field_147002_h.field_75151_b) {
            Slot slot = (Slot) o;
            if (slot.field_75222_d == 2) continue; // slot 2 gets the larger frame below
            // A slot at (8,84) gets a recess from (7,83) to (25,101) relative to the panel.
            slot(x + slot.field_75223_e - 1, y + slot.field_75221_f - 1, 18);
        }
        // Frames a 16-pixel icon at (116,23) with 5 pixels on each side: 5+16+5=26.
        slot(x + 116 - 5, y + 23 - 5, 26); // larger frame

        // vanilla furnace arrow texture for both arrows
        GL11.glColor4f(1f, 1f, 1f, 1f);
        field_146297_k.func_110434_K().func_110577_a(FURNACE);
        // Both arrows use the same texture region, one in line with each row of slots, shifted up
        // one pixel.
        for (int ay : new int[]{ 23, 51 }) {
            func_73729_b(x + ARROW_X, y + ay - 1, ARROW_U, ARROW_V, ARROW_W, ARROW_H);
        }

        // ghost bottle while slot 1 is empty
        if (!container.func_75139_a(1).func_75216_d()) ghostBottle(x + 49, y + 51);
    }

    /** Draws a recessed square of the given size with its top-left corner at (imgX, imgY). */
    private static void slot(int imgX, int imgY, int size) {
        // Fill goes first, then dark top and left edges, then light bottom and right edges.
        // Because the dark strips stop one pixel short and the light ones start one pixel in, the
        // top-right and bottom-left corner pixels stay in the fill colour.
        func_73734_a(imgX,            imgY,            imgX + size,     imgY + size,     SLOT);
        func_73734_a(imgX,            imgY,            imgX + size - 1, imgY + 1,        SLOT_DARK);
        func_73734_a(imgX,            imgY,            imgX + 1,        imgY + size - 1, SLOT_DARK);
        func_73734_a(imgX + 1,        imgY + size - 1, imgX + size,     imgY + size,     LIGHT);
        func_73734_a(imgX + size - 1, imgY + 1,        imgX + size,     imgY + size,     LIGHT);
    }

    private void ghostBottle(int imgX, int imgY) {
        IIcon icon = Items.field_151069_bo.func_77617_a(0); // glass bottle
        // If the bottle has no icon, nothing is drawn and the blend state is left untouched.
        if (icon == null) return;

        field_146297_k.func_110434_K().func_110577_a(TextureMap.field_110576_c);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glColor4f(1f, 1f, 1f, 0.35f); // translucent alpha
        func_94065_a(imgX, imgY, icon, ICON, ICON);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        GL11.glDisable(GL11.GL_BLEND);
    }
}
