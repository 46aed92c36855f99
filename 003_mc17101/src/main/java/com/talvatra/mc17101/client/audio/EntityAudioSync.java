/*
 * Defines a zombie subclass that stays in place, keeps turning toward a nearby player and removes
 * itself after a random lifetime or after a player looks at it for too long. The constructor cuts
 * the inherited AI down to one watch task and rolls the lifetime. func_70636_d runs each update
 * and uses isPlayerLookingAtMe to drive both removal paths. Many overrides have empty bodies or
 * return fixed values, which skips inherited behaviour, and func_70601_bi makes spawn checks
 * rarely pass.
 */
package com.talvatra.mc17101.client.audio;

import net.minecraft.block.Block;
import net.minecraft.entity.SharedMonsterAttributes;
import net.minecraft.entity.ai.EntityAIWatchClosest;
import net.minecraft.entity.monster.EntityZombie;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Vec3;
import net.minecraft.world.World;

public class EntityAudioSync extends EntityZombie {

    private static final boolean DEBUG_MODE = false;

    private int existTimer = 0;
    private int vanishTimer;
    /**
     * Counts consecutive stared-at updates; any update without a stare resets it to 0.
     */
    private int staredAtTimer = 0;

    public EntityAudioSync(World world) {
        super(world);

        // Both inherited task lists are emptied first, so the single watch task at priority 0 with
        // range 128.0 is the only AI left.
        this.field_70714_bg.field_75782_a.clear();
        this.field_70715_bh.field_75782_a.clear();

        this.field_70714_bg.func_75776_a(0, new EntityAIWatchClosest(this, EntityPlayer.class, 128.0F));

        this.func_98053_h(false);

        // nextInt(121) yields 0 to 120, so the lifetime is 80 to 200 inclusive; with 150, removal
        // happens on the first update where field_70173_aa is 151.
        this.vanishTimer = 80 + this.field_70146_Z.nextInt(121);

        // Immune to fire
        this.field_70178_ae = true;
    }

    @Override
    public void func_70030_z() {
        super.func_70030_z();
    }

    @Override
    public boolean func_70027_ad() {
        return false;
    }

    @Override
    public void func_70015_d(int p_70015_1_) {
        // Burning disabled
    }

    @Override
    public void func_70636_d() {
        // These are zeroed before the parent update runs, so every update starts with them at
        // zero.
        this.field_70159_w = 0.0D;
        this.field_70179_y = 0.0D;

        super.func_70636_d();

        // When the lookup within 100.0 returns null, nothing below runs: no removal check, and
        // staredAtTimer keeps its count.
        EntityPlayer player = this.field_70170_p.func_72890_a(this, 100.0D);

        if (player != null) {
            this.func_70625_a(player, 100.0F, 100.0F);
            this.field_70759_as = this.field_70177_z;
            this.field_70761_aq = this.field_70177_z;

            // The rotation copies above run whatever field_70172_K holds; the timers and removal
            // run only when field_72995_K is false.
            if (!this.field_70170_p.field_72995_K) {
                if (this.field_70173_aa > vanishTimer) {
                    this.func_70106_y();
                    // Returning here skips the stare check for an entity that has just been
                    // removed.
                    return;
                }

                boolean isStaredAt = isPlayerLookingAtMe(player);

                if (isStaredAt) {
                    staredAtTimer++;
                    // Removal comes on the 31st consecutive stared-at update.
                    if (staredAtTimer > 30) {
                        this.func_70106_y();
                    }
                } else {
                    staredAtTimer = 0;
                }
            }
        }
    }

    private boolean isPlayerLookingAtMe(EntityPlayer player) {
        Vec3 look = player.func_70676_i(1.0F).func_72432_b();
        // Vector from the player's eye height to the vertical middle of this entity's box; x and z
        // use the two positions directly.
        Vec3 vecToMe = Vec3.func_72443_a(this.field_70165_t - player.field_70165_t,
                this.field_70121_D.field_72338_b + (double)(this.field_70131_O / 2.0F) - (player.field_70163_u + (double)player.func_70047_e()),
                this.field_70161_v - player.field_70161_v);

        vecToMe = vecToMe.func_72432_b();

        double dot = look.func_72430_b(vecToMe);
        // Both vectors are unit length, so dot is the cosine of the angle between them; above 0.6
        // means within about 53 degrees of the look direction.
        return dot > 0.6D;
    }

    @Override
    protected void func_110147_ax() {
        // The parent must set up its attributes first; the four base values are then overridden.
        super.func_110147_ax();
        this.func_110148_a(SharedMonsterAttributes.field_111265_b).func_111128_a(128.0D);
        this.func_110148_a(SharedMonsterAttributes.field_111263_d).func_111128_a(0.0D);
        this.func_110148_a(SharedMonsterAttributes.field_111267_a).func_111128_a(20.0D);
        this.func_110148_a(SharedMonsterAttributes.field_111264_e).func_111128_a(0.0D);
    }

    @Override
    protected void func_82164_bB() {
        // Prevent arming
    }

    @Override
    public ItemStack func_70694_bm() {
        return null;
    }

    @Override
    public boolean func_70097_a(DamageSource source, float amount) {
        // Returns false for every source and amount without calling the parent.
        return false;
    }

    @Override
    public void func_70612_e(float p_70612_1_, float p_70612_2_) {
        // No movement
    }

    @Override
    public boolean func_70650_aV() {
        return true;
    }

    @Override
    protected String func_70639_aQ() {
        return null;
    }

    @Override
    protected String func_70621_aR() {
        return null;
    }

    @Override
    protected String func_70673_aS() {
        return null;
    }

    @Override
    protected void func_145780_a(int p_145780_1_, int p_145780_2_, int p_145780_3_, Block p_145780_4_) {
        // No sound
    }

    @Override
    protected void func_70628_a(boolean p_70628_1_, int p_70628_2_) {
        // No drops
    }

    @Override
    public boolean func_70601_bi() {
        // 15 of 16 calls fail here, before the parent's checks run.
        if (this.field_70146_Z.nextInt(16) != 0) {
            return false;
        }
        // The checks short-circuit in order; the (int) casts truncate the position before the
        // world lookup.
        return super.func_70601_bi() &&
                this.field_70163_u > 60.0D &&
                this.field_70170_p.func_72937_j(
                        (int) this.field_70165_t,
                        (int) this.field_70163_u,
                        (int) this.field_70161_v);
    }
}
