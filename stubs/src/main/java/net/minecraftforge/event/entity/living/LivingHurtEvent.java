// Stand-in for Minecraft Forge: net.minecraftforge.event.entity.living.LivingHurtEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent extends LivingEvent {
}
