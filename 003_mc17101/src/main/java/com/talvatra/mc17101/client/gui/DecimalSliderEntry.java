/*
 * Rounds a config slider's displayed label and its saved value to one decimal place, writing the
 * value only when the entry is enabled and has changed.
 */
package com.talvatra.mc17101.client.gui;

import cpw.mods.fml.client.config.GuiConfig;
import cpw.mods.fml.client.config.GuiConfigEntries;
import cpw.mods.fml.client.config.GuiSlider;
import cpw.mods.fml.client.config.IConfigElement;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Locale;

/**
 * Number slider entry that shows and saves its value rounded to one decimal place.
 */
@SideOnly(Side.CLIENT)
public final class DecimalSliderEntry extends GuiConfigEntries.NumberSliderEntry {

    public DecimalSliderEntry(GuiConfig owningScreen, GuiConfigEntries owningEntryList, IConfigElement configElement) {
        super(owningScreen, owningEntryList, configElement);
        // Refreshes the label once construction finishes, so it shows one decimal from the start.
        this.updateValueButtonText();
    }

    @Override
    public void updateValueButtonText() {
        super.updateValueButtonText();
        // Locale.ROOT always uses a dot separator; 0.46 shows as "0.5".
        this.btnValue.field_146126_j = String.format(Locale.ROOT, "%.1f", ((GuiSlider) (Object) this.btnValue).getValue());
    }

    public boolean saveConfigElement() {
        if (this.enabled() && this.isChanged()) {
            double value = ((GuiSlider) (Object) this.btnValue).getValue();
            // 0.46 becomes Math.round(4.6) = 5, then 5 / 10.0 = 0.5.
            double rounded = Math.round(value * 10.0) / 10.0;
            this.configElement.set(rounded);
            return this.configElement.requiresMcRestart();
        }
        // Nothing was written, so no restart is requested.
        return false;
    }
}
