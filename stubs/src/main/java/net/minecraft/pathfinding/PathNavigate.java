// Stand-in for Minecraft 1.7.10: net.minecraft.pathfinding.PathNavigate (no registry serves it); only what this mod uses.
package net.minecraft.pathfinding;

import net.minecraft.entity.Entity;

public class PathNavigate {
    public void func_75499_g() {
    }

    public boolean func_75497_a(Entity target, double speed) {
        return false;
    }
}
