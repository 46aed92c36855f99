/*
 * Supplies GuiBtbOptions as the mod's main configuration screen and offers no runtime option
 * categories or handlers; initialize keeps no state.
 */
package com.talvatra.mc17101.core.config;

import com.talvatra.mc17101.client.gui.options.GuiBtbOptions;

import cpw.mods.fml.client.IModGuiFactory;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

@SideOnly(Side.CLIENT)
public final class ModGuiFactory implements IModGuiFactory {
    @Override public void initialize(Minecraft minecraftInstance) {}
    @Override public Class<? extends GuiScreen> mainConfigGuiClass() { return GuiBtbOptions.class; }
    /**
     * Null here, like getHandlerFor's null for any element, means no runtime categories are
     * offered.
     */
    @Override public Set<RuntimeOptionCategoryElement> runtimeGuiCategories() { return null; }
    @Override public RuntimeOptionGuiHandler getHandlerFor(RuntimeOptionCategoryElement element) { return null; }
}
