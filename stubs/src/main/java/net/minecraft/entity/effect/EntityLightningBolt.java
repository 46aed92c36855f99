// Stand-in for Minecraft 1.7.10: net.minecraft.entity.effect.EntityLightningBolt (no registry serves it); only what this mod uses.
package net.minecraft.entity.effect;

import net.minecraft.entity.Entity;

public class EntityLightningBolt extends Entity {
}
