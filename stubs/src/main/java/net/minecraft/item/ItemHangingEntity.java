// Stand-in for Minecraft 1.7.10: net.minecraft.item.ItemHangingEntity (no registry serves it); only what this mod uses.
package net.minecraft.item;

import net.minecraft.entity.EntityHanging;

public class ItemHangingEntity extends Item {
    private final Class<? extends EntityHanging> field_82811_a;

    public ItemHangingEntity(Class<? extends EntityHanging> entityClass) {
        this.field_82811_a = entityClass;
    }
}
