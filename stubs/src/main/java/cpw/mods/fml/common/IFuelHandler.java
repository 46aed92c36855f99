// Stand-in for Forge Mod Loader (FML): cpw.mods.fml.common.IFuelHandler (no registry serves it); only what this mod uses.
package cpw.mods.fml.common;

import net.minecraft.item.ItemStack;

/** Gives the furnace burn time of an item stack (0 when it is no fuel). */
public interface IFuelHandler {
    int getBurnTime(ItemStack fuel);
}
