// Stand-in for Minecraft 1.7.10: net.minecraft.entity.item.EntityEnderCrystal (no registry serves it); only what this mod uses.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;

public class EntityEnderCrystal extends Entity {
}
