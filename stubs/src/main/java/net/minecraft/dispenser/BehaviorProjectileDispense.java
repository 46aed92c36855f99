// Stand-in for Minecraft 1.7.10: net.minecraft.dispenser.BehaviorProjectileDispense (no registry serves it); only what this mod uses.
package net.minecraft.dispenser;

public class BehaviorProjectileDispense extends BehaviorDefaultDispenseItem {
}
