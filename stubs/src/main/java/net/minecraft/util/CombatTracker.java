// Stand-in for Minecraft 1.7.10: net.minecraft.util.CombatTracker (no registry serves it); only what this mod uses.
package net.minecraft.util;

public class CombatTracker {
    public void func_94547_a(DamageSource source, float health, float damage) {
    }
}
