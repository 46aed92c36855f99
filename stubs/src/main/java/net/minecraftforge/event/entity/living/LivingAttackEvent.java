// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.living.LivingAttackEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.living;

public class LivingAttackEvent extends LivingEvent {
}
