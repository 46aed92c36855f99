// Stand-in for Minecraft 1.7.10: net.minecraft.entity.passive.EntityHorse (no registry serves it); only what this mod uses.
package net.minecraft.entity.passive;

import net.minecraft.entity.IEntityLivingData;
import net.minecraft.inventory.AnimalChest;
import net.minecraft.world.World;

public class EntityHorse extends EntityAnimal {
    private int horseType;
    private boolean tame;
    private boolean saddled;
    private String ownerName = "";
    private AnimalChest field_110296_bG;

    public EntityHorse(World world) {
        super(world);
    }

    public int func_110265_bP() {
        return horseType;
    }

    public void func_110214_p(int type) {
        this.horseType = type;
    }

    /**
     * Ignores the variant in this stub; Minecraft's horse stores it, and it sets the coat colour
     * and markings.
     */
    public void func_110235_q(int variant) {
    }

    public boolean func_110248_bS() {
        return tame;
    }

    public void func_110234_j(boolean tame) {
        this.tame = tame;
    }

    public boolean func_110257_ck() {
        return saddled;
    }

    public void func_110251_o(boolean saddled) {
        this.saddled = saddled;
    }

    public boolean func_110228_bR() {
        return !func_70631_g_();
    }

    public boolean func_110261_ca() {
        return false;
    }

    public String func_152119_ch() {
        return ownerName;
    }

    public void func_152120_b(String owner) {
        this.ownerName = owner;
    }

    public static class GroupData implements IEntityLivingData {
        public GroupData(int type, int variant) {
        }
    }
}
