// Stand-in for Minecraft 1.7.10: net.minecraft.entity.boss.EntityWither (no registry serves it); only what this mod uses.
package net.minecraft.entity.boss;

import net.minecraft.entity.monster.EntityMob;

public class EntityWither extends EntityMob implements IBossDisplayData {
}
