// Stand-in for Minecraft 1.7.10: net.minecraft.dispenser.IBehaviorDispenseItem (no registry serves it); only what this mod uses.
package net.minecraft.dispenser;

public interface IBehaviorDispenseItem {
}
