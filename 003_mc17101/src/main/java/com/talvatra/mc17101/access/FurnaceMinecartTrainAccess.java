/*
 * Declares checks on whether one minecart, or a given pair, is an active train member or linked
 * pair, plus a call that applies linked-cart control.
 */
package com.talvatra.mc17101.access;

import net.minecraft.entity.item.EntityMinecart;

public interface FurnaceMinecartTrainAccess {
    boolean btb$isActiveTrainMember(EntityMinecart cart);

    boolean btb$isActiveLinkedPair(EntityMinecart firstCart, EntityMinecart secondCart);

    void btb$applyLinkedCartControl();
}
