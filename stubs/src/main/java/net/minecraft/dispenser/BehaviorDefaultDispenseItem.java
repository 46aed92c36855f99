// Stand-in for Minecraft 1.7.10: net.minecraft.dispenser.BehaviorDefaultDispenseItem (no registry serves it); only what this mod uses.
package net.minecraft.dispenser;

public class BehaviorDefaultDispenseItem implements IBehaviorDispenseItem {
}
