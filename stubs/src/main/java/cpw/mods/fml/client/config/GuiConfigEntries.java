// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.client.config.GuiConfigEntries (no registry serves it); only what this mod uses.
package cpw.mods.fml.client.config;

import net.minecraft.client.gui.GuiButton;

public class GuiConfigEntries {
    public abstract static class ListEntryBase {
        protected final IConfigElement configElement;

        public ListEntryBase(GuiConfig owningScreen, GuiConfigEntries owningEntryList, IConfigElement configElement) {
            this.configElement = configElement;
        }

        public boolean enabled() { return true; }
        public abstract boolean isChanged();
        public abstract boolean saveConfigElement();
    }

    public abstract static class ButtonEntry extends ListEntryBase {
        protected final GuiButton btnValue = new GuiSlider(0, 0, 0, "");

        public ButtonEntry(GuiConfig owningScreen, GuiConfigEntries owningEntryList, IConfigElement configElement) {
            super(owningScreen, owningEntryList, configElement);
        }

        public abstract void updateValueButtonText();
    }

    public static class NumberSliderEntry extends ButtonEntry {
        public NumberSliderEntry(GuiConfig owningScreen, GuiConfigEntries owningEntryList, IConfigElement configElement) {
            super(owningScreen, owningEntryList, configElement);
        }

        public void updateValueButtonText() {}
        /**
         * Unlike FML, where this entry compares and stores the slider's value, this stub always
         * reports no change and saves nothing.
         */
        public boolean isChanged() { return false; }
        public boolean saveConfigElement() { return false; }
    }

}
