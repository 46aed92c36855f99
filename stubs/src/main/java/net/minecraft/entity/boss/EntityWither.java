// Stand-in for Minecraft 1.7.10: net.minecraft.entity.boss.EntityWither (no registry serves it); only what this mod uses.
package net.minecraft.entity.boss;

import net.minecraft.entity.monster.EntityMob;
import net.minecraft.world.World;

public class EntityWither extends EntityMob implements IBossDisplayData {
    public EntityWither(World world) {
        super(world);
    }

    public void func_82206_m() {
    }

    public int func_82212_n() {
        return 0;
    }
}
