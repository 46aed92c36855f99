// Stand-in for Minecraft 1.7.10: net.minecraft.entity.EntityLivingBase (no registry serves it); only what this mod uses.
package net.minecraft.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Random;

import net.minecraft.entity.ai.attributes.BaseAttributeMap;
import net.minecraft.entity.ai.attributes.IAttribute;
import net.minecraft.entity.ai.attributes.IAttributeInstance;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.CombatTracker;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    /** Swings the held item (an animation; the stand-in shows none). */
    public void func_71038_i() {
    }

    public HashMap<Integer, PotionEffect> field_70713_bf = new HashMap<Integer, PotionEffect>();
    public float field_70701_bs;
    public float field_70758_at;
    public float field_70759_as;
    public float field_70760_ar;
    public float field_70761_aq;
    public float field_70721_aZ;
    public float field_70722_aY;
    public float field_70754_ba;
    public boolean field_82175_bq;
    protected boolean field_70703_bu;
    protected int field_70718_bc;
    public int field_70725_aQ;
    private float health = 20.0F;
    private final BaseAttributeMap attributeMap = new BaseAttributeMap();
    private int arrowsStuck;
    private final CombatTracker combatTracker = new CombatTracker();

    public EntityLivingBase(World world) {
        super(world);
    }

    protected void func_110147_ax() {
    }

    /**
     * Reads nothing, and the override below writes nothing, so health, effects and attributes are
     * lost across saving, unlike the game, which stores them.
     */
    @Override
    public void func_70037_a(NBTTagCompound tag) {
    }

    @Override
    public void func_70014_b(NBTTagCompound tag) {
    }

    public void func_70636_d() {
    }

    public void func_70612_e(float strafe, float forward) {
    }

    protected boolean func_70650_aV() {
        return false;
    }

    protected String func_70621_aR() {
        return null;
    }

    protected String func_70673_aS() {
        return null;
    }

    protected void func_70628_a(boolean hitByPlayer, int looting) {
    }

    public float func_110143_aJ() {
        return health;
    }

    /**
     * Stores the value as given; the game clamps it between 0 and the maximum health.
     */
    public void func_70606_j(float health) {
        this.health = health;
    }

    /**
     * Always 20 here; the game reads the max-health attribute.
     */
    public float func_110138_aP() {
        return 20.0F;
    }

    /**
     * Adds without a cap; the game heals no higher than the maximum.
     */
    public void func_70691_i(float amount) {
        this.health += amount;
    }

    public void func_110149_m(float amount) {
    }

    public IAttributeInstance func_110148_a(IAttribute attribute) {
        return func_110140_aT().func_111152_a(attribute.func_111108_a());
    }

    public BaseAttributeMap func_110140_aT() {
        return attributeMap;
    }

    public CombatTracker func_110142_aN() {
        return combatTracker;
    }

    public boolean func_82165_m(int potionId) {
        return field_70713_bf.containsKey(potionId);
    }

    public boolean func_70644_a(Potion potion) {
        return field_70713_bf.containsKey(potion.field_76415_H);
    }

    /** Keeps the effect by its potion id (no ticking down in the stand-in). */
    public void func_70690_d(PotionEffect effect) {
        field_70713_bf.put(effect.func_76456_a(), effect);
    }

    public PotionEffect func_70660_b(Potion potion) {
        return field_70713_bf.get(potion.field_76415_H);
    }

    public void func_82170_o(int potionId) {
        field_70713_bf.remove(potionId);
    }

    public Collection func_70651_bq() {
        return field_70713_bf.values();
    }

    public void func_70674_bp() {
        field_70713_bf.clear();
    }

    public ItemStack func_70694_bm() {
        return null;
    }

    public ItemStack func_71124_b(int slot) {
        return null;
    }

    public boolean func_70608_bn() {
        return false;
    }

    public boolean func_70631_g_() {
        return false;
    }

    public Vec3 func_70666_h(float partialTicks) {
        return null;
    }

    public Vec3 func_70676_i(float partialTicks) {
        return func_70040_Z();
    }

    public void func_70669_a(ItemStack stack) {
    }

    public float func_70678_g(float partialTicks) {
        return 0.0F;
    }

    public Random func_70681_au() {
        return field_70146_Z;
    }

    /**
     * Always false here; the game traces a line of sight.
     */
    public boolean func_70685_l(Entity other) {
        return false;
    }

    /** The arrows stuck in the body. */
    public int func_85035_bI() {
        return arrowsStuck;
    }

    public void func_85034_r(int count) {
        this.arrowsStuck = count;
    }

    /**
     * Always 0 here; the game sums the worn armour.
     */
    public int func_70658_aO() {
        return 0;
    }

    public boolean func_96122_a(EntityPlayer player) {
        return true;
    }

    public boolean func_70652_k(Entity target) {
        return false;
    }

    protected void func_70619_bc() {
    }

    public void func_70634_a(double x, double y, double z) {
        func_70107_b(x, y, z);
    }

    public EntityLivingBase func_94060_bK() {
        return null;
    }

    public boolean func_70617_f_() {
        return false;
    }
}
