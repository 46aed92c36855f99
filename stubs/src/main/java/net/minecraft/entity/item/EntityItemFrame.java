// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityItemFrame (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.entity.EntityHanging;

public class EntityItemFrame extends EntityHanging {
}
