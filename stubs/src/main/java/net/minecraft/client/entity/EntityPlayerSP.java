// Stand-in for Minecraft 1.7.10: net.minecraft.client.entity.EntityPlayerSP (no registry serves it); only what this mod uses.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;
import net.minecraft.stats.StatFileWriter;
import net.minecraft.world.World;

public class EntityPlayerSP extends AbstractClientPlayer {
    public float field_71086_bY;
    private final StatFileWriter field_146108_bO;

    public EntityPlayerSP(World world, GameProfile profile, StatFileWriter stats) {
        super(world, profile);
        this.field_146108_bO = stats;
    }

    public StatFileWriter func_146107_m() { return field_146108_bO; }
    public void func_71004_bE() {}
}
