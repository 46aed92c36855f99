// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityVillager (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityAgeable;
import net.minecraft.entity.IMerchant;

public class EntityVillager extends EntityAgeable implements IMerchant {
}
