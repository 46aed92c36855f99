/*
 * Exposes a container GUI's left and top offsets, size, hovered slot, a setter for the left
 * offset, and a slot-click call.
 */
package com.talvatra.mc17101.access;

import net.minecraft.inventory.Slot;

public interface GuiContainerAccess {
    int btb$getGuiLeft();

    void btb$setGuiLeft(int guiLeft);

    int btb$getGuiTop();

    int btb$getXSize();

    int btb$getYSize();

    Slot btb$getHoveredSlot();

    void btb$clickSlot(Slot slot, int slotIndex, int button, int shiftClick);
}
