package com.talvatra.mc17101.core;

import com.talvatra.mc17101.client.gui.GuiGrindstone;
import com.talvatra.mc17101.inventory.ContainerGrindstone;

import cpw.mods.fml.common.network.IGuiHandler;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

/**
 * The mod's container GUIs, opened with {@code player.openGui(OnePointSevenMod.instance, id, ...)}.
 * Id 0 is the grindstone.
 */
public final class BtbGuiHandler implements IGuiHandler {

    public static final int GRINDSTONE = 0;

    @Override
    public Object getServerGuiElement(int id, EntityPlayer player, World world, int x, int y, int z) {
        if (id == GRINDSTONE) {
            return new ContainerGrindstone(player.field_71071_by, world, x, y, z);
        }
        return null;
    }

    /** Client side only; the screen wraps a fresh client copy of the container. */
    @Override
    public Object getClientGuiElement(int id, EntityPlayer player, World world, int x, int y, int z) {
        if (id == GRINDSTONE) {
            return new GuiGrindstone(new ContainerGrindstone(player.field_71071_by, world, x, y, z));
        }
        return null;
    }
}
