// Stand-in for Minecraft 1.7.10: net.minecraft.command.IEntitySelector (no registry serves it); only what this mod uses.
package net.minecraft.command;

import net.minecraft.entity.Entity;

public interface IEntitySelector {
    /** Any living (not dead) entity. */
    IEntitySelector field_94557_a = entity -> !entity.field_70128_L;

    boolean func_82704_a(Entity entity);
}
