package com.talvatra.mc17101.core.config;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.client.ClientFeatures;

import cpw.mods.fml.client.config.GuiConfig;
import cpw.mods.fml.client.config.IConfigElement;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraftforge.common.config.ConfigElement;
import net.minecraftforge.common.config.Property;

/**
 * Config screen listing the "client" category properties as a single flat list. On close, the
 * config is saved if changed, re-synced and applied to the client features.
 */
@SideOnly(Side.CLIENT)
public final class ModConfigGui extends GuiConfig {

    public ModConfigGui(GuiScreen parent) {
        // Both restart flags are false, so this screen marks its changes as needing no world or
        // game restart.
        super(parent, getElements(), "mc17101", /* requiresWorldRestart= */ false, /* requiresMcRestart= */ false, I18n.func_135052_a("mc17101.config.title"));
    }

    /**
     * Lists the config entries shown on the screen, in display order.
     */
    private static List<IConfigElement> getElements() {
        List<IConfigElement> list = new ArrayList<>();
        addClientElement(list, "onePointSevenSplasherEnabled");
        addClientElement(list, "debugOverlayEnabled");
        addClientElement(list, "guiEventsEnabled");
        addClientElement(list, "oceanAmbienceEnabled");
        addClientElement(list, "oceanAmbienceVolume");
        addClientElement(list, "classicGravelTextureEnabled");
        addClientElement(list, "customSkyEnabled");
        addClientElement(list, "itemInspectEnabled");
        addClientElement(list, "clockHudEnabled");
        addClientElement(list, "clockHudRequiresClockItem");
        addClientElement(list, "fullscreenWindowedEnabled");
        addClientElement(list, "fullscreenWindowedMonitor");
        addClientElement(list, "voiceBitrate");
        return list;
    }

    /**
     * Adds one entry for the named property of the "client" category. A missing property is
     * logged as a warning and skipped.
     */
    private static void addClientElement(List<IConfigElement> list, String key) {
        Property property = ModConfig.cfg.getCategory("client").get(key);
        // A missing key is skipped instead of wrapping a null property, so the remaining entries
        // still appear in their order.
        if (property == null) {
            OnePointSevenMod.LOG.warn("Config GUI: property '{}' missing from client category - skipping its entry", key);
            return;
        }
        list.add(new ConfigElement(property));
    }

    @Override
    public void func_146281_b() {
        super.func_146281_b();
        // The file is written only when a property changed, so closing without edits leaves it
        // untouched.
        if (ModConfig.cfg.hasChanged()) {
            ModConfig.cfg.save();
        }
        // Sync runs after the save and before applying, so the features read values that match the
        // file. Sync and apply run even when nothing changed.
        ModConfig.sync();
        ClientFeatures.applyFromConfig();
    }
}
