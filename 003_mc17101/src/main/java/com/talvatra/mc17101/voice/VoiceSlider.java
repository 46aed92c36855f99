package com.talvatra.mc17101.voice;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;

import org.lwjgl.opengl.GL11;

/**
 * A horizontally draggable slider between min and max that applies its value as it is dragged.
 * Built on GuiButton to reuse the vanilla button texture.
 */
@SideOnly(Side.CLIENT)
abstract class VoiceSlider extends GuiButton {

    /**
     * Bounds of the range; value stores the position as a fraction of it, from 0 to 1.
     */
    private final float min;
    private final float max;
    private float value;
    private boolean dragging;

    VoiceSlider(int x, int y, int width, float min, float max, float initial) {
        super(-1, x, y, width, 20, "");
        this.min = min;
        this.max = max;
        // Maps initial into the range, e.g. min 0, max 2, initial 0.5 gives 0.25. Nothing clamps
        // it until the first drag.
        this.value = (initial - min) / (max - min);
        this.field_146126_j = label(current());
    }

    /**
     * Label of value.
     * @param currentValue Current value.
     * @return Label.
     */
    abstract String label(float currentValue);
    abstract void apply(float currentValue);

    private float current() {
        return min + (max - min) * value;
    }

    private void updateFromMouse(int mouseX) {
        // The 4-pixel inset on each side matches the 8-pixel knob, e.g. x 100, width 108, mouseX
        // 154 gives (154 - 104) / 100 = 0.5.
        value = (float) (mouseX - (field_146128_h + 4)) / (field_146120_f - 8);
        value = value < 0.0F ? 0.0F : (value > 1.0F ? 1.0F : value);
        // apply sees each intermediate value while dragging, not only the final one.
        apply(current());
        field_146126_j = label(current());
    }

    @Override
    public boolean func_146116_c(Minecraft mc, int mouseX, int mouseY) {
        if (super.func_146116_c(mc, mouseX, mouseY)) {
            updateFromMouse(mouseX);
            // Only a press that lands on the slider starts a drag; func_146118_a ends it.
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    protected void func_146119_b(Minecraft mc, int mouseX, int mouseY) {
        if (field_146125_m && dragging) {
            updateFromMouse(mouseX);
        }
        if (field_146125_m) {
            // Knob drawn from the two ends of the vanilla button texture.
            mc.func_110434_K().func_110577_a(field_146122_a);
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            // At value 1 the knob sits at x + width - 8, flush with the right edge.
            int knobX = field_146128_h + (int) (value * (field_146120_f - 8));
            func_73729_b(knobX, field_146129_i, 0, 66, 4, 20);
            func_73729_b(knobX + 4, field_146129_i, 196, 66, 4, 20);
        }
    }

    @Override
    public void func_146118_a(int mouseX, int mouseY) {
        dragging = false;
    }

    /** Always the non-hovered background. */
    @Override
    public int func_146114_a(boolean mouseOver) {
        return 0;
    }
}
