// Stand-in for Minecraft 1.7.10: net.minecraft.util.DamageSource (no registry serves it); only what this mod uses.
package net.minecraft.util;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.Explosion;

public class DamageSource {
    public static DamageSource field_76367_g = new DamageSource("cactus");
    public static DamageSource field_76379_h = new DamageSource("fall").func_76348_h();
    public static DamageSource field_76380_i = new DamageSource("outOfWorld").func_76348_h();
    public static DamageSource field_76377_j = new DamageSource("generic").func_76348_h();

    public String field_76373_n;
    private boolean field_76374_a;
    private boolean field_76372_a;
    private boolean field_76381_t;
    private boolean field_76378_k;

    public DamageSource(String type) {
        this.field_76373_n = type;
    }

    public static DamageSource func_76358_a(EntityLivingBase mob) {
        return new EntityDamageSource("mob", mob);
    }

    public static DamageSource func_76365_a(EntityPlayer player) {
        return new EntityDamageSource("player", player);
    }

    /**
     * Ignores its argument; Minecraft credits an entity that placed the explosive, with type
     * explosion.player, and scales the damage by difficulty.
     */
    public static DamageSource func_94539_a(Explosion explosion) {
        return new DamageSource("explosion").func_94540_d();
    }

    public static DamageSource func_76356_a(Entity thrown, Entity thrower) {
        return new EntityDamageSourceIndirect("thrown", thrown, thrower).func_76349_b();
    }

    /**
     * Unlike Minecraft, fireball damage is not flagged as fire, so func_76347_k stays false.
     */
    public static DamageSource func_76362_a(Entity fireball, Entity shooter) {
        return shooter == null ? new EntityDamageSourceIndirect("onFire", fireball, fireball).func_76349_b()
                : new EntityDamageSourceIndirect("fireball", fireball, shooter).func_76349_b();
    }

    /** The death message: "death.attack.TYPE" with the victim's name. */
    public IChatComponent func_151519_b(EntityLivingBase victim) {
        // Minecraft uses the TYPE.player key with the attacker's name when the victim has a known
        // attacker.
        return new ChatComponentTranslation("death.attack." + field_76373_n, victim.func_145748_c_());
    }

    public DamageSource func_76348_h() {
        this.field_76374_a = true;
        return this;
    }

    public DamageSource func_76349_b() {
        this.field_76372_a = true;
        return this;
    }

    public DamageSource func_94540_d() {
        this.field_76381_t = true;
        return this;
    }

    public boolean func_76363_c() {
        return field_76374_a;
    }

    public boolean func_76347_k() {
        return field_76378_k;
    }

    public boolean func_76352_a() {
        return field_76372_a;
    }

    public boolean func_94541_c() {
        return field_76381_t;
    }

    public boolean func_76350_n() {
        return false;
    }

    public Entity func_76364_f() {
        return func_76346_g();
    }

    public Entity func_76346_g() {
        return null;
    }

    public String func_76355_l() {
        return field_76373_n;
    }
}
