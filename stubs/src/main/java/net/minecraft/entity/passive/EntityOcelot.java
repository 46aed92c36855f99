// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityOcelot (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.world.World;

public class EntityOcelot extends EntityTameable {
    private int tameSkin;

    public EntityOcelot(World world) {
        super(world);
    }

    public int func_70913_u() {
        return tameSkin;
    }

    public void func_70912_b(int skin) {
        this.tameSkin = skin;
    }
}
