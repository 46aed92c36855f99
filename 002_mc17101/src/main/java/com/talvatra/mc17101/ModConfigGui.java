/*
 * Forge config screen that lists the "client" and "gameplay" categories of ModConfig.cfg, in that
 * order. When its overridden hook runs, it first lets the superclass act, then saves the file if
 * edited and reapplies the client features from the configuration.
 */
package com.talvatra.mc17101;

import cpw.mods.fml.client.config.GuiConfig;
import cpw.mods.fml.client.config.IConfigElement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraftforge.common.config.ConfigElement;

public class ModConfigGui extends GuiConfig {

    public ModConfigGui(GuiScreen parent) {
        super(
            parent,
            getElements(),
            MyMod.MODID,
            false,
            false,
            I18n.func_135052_a("mc17101.config.title")
        );
    }

    /**
     * Needs ModConfig.load to have run, and the category names must match the constants that
     * ModConfig.sync writes under.
     */
    private static List<IConfigElement> getElements() {
        List<IConfigElement> list = new ArrayList<>();
        list.add(new ConfigElement(ModConfig.cfg.getCategory("client")));
        list.add(new ConfigElement(ModConfig.cfg.getCategory("gameplay")));
        return list;
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        // Saving before applyFromConfig means the file on disk matches the values being applied.
        if (ModConfig.cfg.hasChanged()) ModConfig.cfg.save();
        ClientFeatures.applyFromConfig();
    }
}
