/*
 * Gives each skeleton one chance to carry a stock of explosive shots, and spends that stock in
 * place of its normal ranged attack. At the head of attackEntityWithRangedAttack, the first call
 * marks ROLLED_KEY in the skeleton's entity data and makes a single 1-in-ROLL_ONE_IN draw; a win
 * stores MAX_SHOTS under SHOTS_KEY. While the stored count is positive, each attack spends one
 * charge, launches an EntityExplosiveArrow and cancels the original method; otherwise the normal
 * attack runs.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.entity.projectile.EntityExplosiveArrow;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.monster.EntitySkeleton;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.MathHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntitySkeleton.class)
public abstract class MixinEntitySkeletonExplosiveArcher {

    private static final String ROLLED_KEY = "BtbExplosiveRolled";
    private static final String SHOTS_KEY = "BtbExplosiveShots";
    private static final int MAX_SHOTS = 16; // 16 arrows per charge
    private static final int ROLL_ONE_IN = 1000; // chance of being charged on first shot

    @Inject(method = "attackEntityWithRangedAttack", at = @At("HEAD"), cancellable = true)
    private void btb$maybeFireExplosive(EntityLivingBase target, float velocityFactor, CallbackInfo ci) {
        EntitySkeleton self = (EntitySkeleton) (Object) this;
        // When self.field_70170_p.field_72995_K is set, nothing is rolled or spent, and the
        // original attack proceeds.
        if (self.field_70170_p.field_72995_K) return;

        NBTTagCompound nbt = self.getEntityData();
        if (!nbt.func_74767_n(ROLLED_KEY)) {
            nbt.func_74757_a(ROLLED_KEY, true);
            if (self.func_70681_au().nextInt(ROLL_ONE_IN) == 0) {
                nbt.func_74768_a(SHOTS_KEY, MAX_SHOTS);
            }
        }
        int shots = nbt.func_74762_e(SHOTS_KEY);
        // A charged skeleton reads 16, 15 … 1 on successive attacks. The attack that reads 1
        // stores 0, so exactly MAX_SHOTS explosive arrows are fired before normal shots resume.
        if (shots <= 0) return;
        nbt.func_74768_a(SHOTS_KEY, shots - 1);

        // Charged shot — replaces the normal arrow entirely. Launch the same way
        // EntitySkeleton.attackEntityWithRangedAttack would (ballistic pitch
        // compensation) but with the explosive projectile.
        EntityExplosiveArrow arrow = new EntityExplosiveArrow(self.field_70170_p, self, 1.6F);
        double dx = target.field_70165_t - self.field_70165_t;
        // The aim point is a third of the target's field_70131_O above its field_70163_u, measured
        // from the arrow's field_70163_u rather than the skeleton's.
        double dy = target.field_70163_u + target.field_70131_O / 3.0F - arrow.field_70163_u;
        double dz = target.field_70161_v - self.field_70161_v;
        double horiz = MathHelper.func_76133_a(dx * dx + dz * dz);
        // Adds 0.2 of the horizontal distance to dy; a target 10 blocks away horizontally raises
        // dy by 2. The last argument falls by 4 for each unit of func_151525_a.
        arrow.func_70186_c(dx, dy + horiz * 0.2F, dz, 1.6F,
            14 - self.field_70170_p.field_73013_u.func_151525_a() * 4);
        self.func_85030_a("random.bow", 1.0F, 1.0F / (self.func_70681_au().nextFloat() * 0.4F + 0.8F));
        // The counter was already decremented above, and ci.cancel() follows, so each call
        // produces one projectile.
        self.field_70170_p.func_72838_d(arrow);

        // Cancel the original — we fully replaced the attack with a charged shot.
        ci.cancel();
    }
}
