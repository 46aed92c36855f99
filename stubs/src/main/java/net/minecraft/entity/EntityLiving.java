// Stand-in for Minecraft 1.7.10: net.minecraft.entity.EntityLiving (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import net.minecraft.entity.ai.EntityAITasks;
import net.minecraft.entity.ai.EntityLookHelper;
import net.minecraft.entity.ai.EntitySenses;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.pathfinding.PathNavigate;
import net.minecraft.world.World;

public abstract class EntityLiving extends EntityLivingBase {
    public EntityAITasks field_70714_bg = new EntityAITasks();
    public EntityAITasks field_70715_bh = new EntityAITasks();
    private String customNameTag = "";
    private EntityLivingBase attackTarget;
    private final ItemStack[] equipment = new ItemStack[5];
    private boolean persistenceRequired;

    public EntityLiving(World world) {
        super(world);
    }

    protected String func_70639_aQ() {
        return null;
    }

    public void func_70642_aH() {
    }

    public void func_70656_aK() {
    }

    protected void func_82164_bB() {
    }

    public boolean func_70601_bi() {
        return false;
    }

    public void func_110163_bv() {
        this.persistenceRequired = true;
    }

    public boolean func_104002_bU() {
        return persistenceRequired;
    }

    /** The held item (0) or an armour piece (1 boots .. 4 helmet). */
    @Override
    public ItemStack func_71124_b(int slot) {
        return equipment[slot];
    }

    @Override
    public void func_70062_b(int slot, ItemStack stack) {
        equipment[slot] = stack;
    }

    public IEntityLivingData func_110161_a(IEntityLivingData data) {
        return data;
    }

    public boolean func_110167_bD() {
        return false;
    }

    public Entity func_110166_bE() {
        return null;
    }

    public EntityLivingBase func_70638_az() {
        return attackTarget;
    }

    public void func_70624_b(EntityLivingBase target) {
        this.attackTarget = target;
    }

    /**
     * Null here, as are the senses and navigator getters below; the game builds all three, so
     * calls on them fail in this stub.
     */
    public EntityLookHelper func_70671_ap() {
        return null;
    }

    public EntitySenses func_70635_at() {
        return null;
    }

    public PathNavigate func_70661_as() {
        return null;
    }

    /**
     * Always 0 here; the game gives 1 to 4 by armour type.
     */
    public static int func_82159_b(ItemStack stack) {
        return 0;
    }

    public boolean func_94056_bM() {
        return !customNameTag.isEmpty();
    }

    @Override
    public void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        tag.func_74778_a("CustomName", customNameTag);
    }

    @Override
    public void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        customNameTag = tag.func_74779_i("CustomName");
    }

    public String func_94057_bL() {
        return customNameTag;
    }

    public void func_94058_c(String name) {
        this.customNameTag = name;
    }

    public void func_98053_h(boolean canPickUpLoot) {
    }

    public void func_96120_a(int slot, float chance) {
    }

    protected boolean func_70692_ba() {
        return true;
    }

    /**
     * Always true here; the game refuses leashed entities and mobs.
     */
    public boolean func_110164_bC() {
        return true;
    }

    public void func_70625_a(Entity target, float maxYaw, float maxPitch) {
    }
}
