/*
 * Gives each enderman a grudge against the last valid player it targeted. That player's UUID is
 * kept with a countdown of up to 1200 updates. Each onLivingUpdate refreshes the grudge while the
 * player stays a valid target. Once the target is dropped, the countdown runs, and each update
 * re-targets the stored player if that player can be found, is still alive, and passes the same
 * creative, disguise, range and BlindnessMobHandler.cannotSense checks. The target fields,
 * field_104003_g and func_70819_e are changed together. The grudge is saved to and loaded from
 * entity NBT.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.core.EndermanDisguise;
import com.talvatra.mc17101.handler.gameplay.BlindnessMobHandler;

import java.util.UUID;

import net.minecraft.entity.monster.EntityEnderman;
import net.minecraft.entity.monster.EntityMob;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityEnderman.class)
public abstract class MixinEndermanMemory extends EntityMob {

    @Shadow
    private boolean field_104003_g;

    @Shadow
    public abstract void func_70819_e(boolean angry);

    /**
     * At one decrement per update, this is the grudge's length. It is also the cap on values read
     * back from NBT.
     */
    private static final int GRUDGE_TICKS = 1200;
    /**
     * 64 squared. It is compared with func_70068_e results, so no square root is needed.
     */
    private static final double GRUDGE_RANGE_SQ = 64.0D * 64.0D;

    @Unique
    private UUID btb$grudgeId;

    @Unique
    private int btb$grudgeTicks;

    public MixinEndermanMemory(World world) {
        super(world);
    }

    @Inject(method = "onLivingUpdate", at = @At("TAIL"))
    private void btb$rememberGrudge(CallbackInfo ci) {
        // Grudge state only changes where the world's field_72995_K is false.
        if (this.field_70170_p.field_72995_K) {
            return;
        }

        if (this.field_70789_a instanceof EntityPlayer) {
            final EntityPlayer current = (EntityPlayer) this.field_70789_a;
            // A dead or zero-health target ends the grudge outright, unlike the cases below, which
            // keep it.
            if (current.field_70128_L || current.func_110143_aJ() <= 0) {
                this.btb$clearActiveTarget();
                this.btb$grudgeId = null;
                this.btb$grudgeTicks = 0;
                return;
            }

            if (current.field_71075_bZ.field_75098_d
                    || EndermanDisguise.isWorn(current)
                    || this.func_70068_e(current) > GRUDGE_RANGE_SQ) {
                // Drop the current target but keep any stored grudge running.
                this.btb$clearActiveTarget();
            } else {
                // A valid target refreshes the grudge to the full 1200 and returns, so the
                // countdown only runs once the target is lost.
                this.btb$grudgeId = current.func_110124_au();
                this.btb$grudgeTicks = GRUDGE_TICKS;
                return;
            }
        }

        if (this.btb$grudgeId == null || this.btb$grudgeTicks <= 0) {
            return;
        }

        // The value is decremented before the lookup, so a stored 1 expires here without any
        // re-targeting. A fresh 1200 allows 1199 attempts.
        if (--this.btb$grudgeTicks <= 0) {
            this.btb$grudgeId = null;
            return;
        }

        // The lookup is by UUID. A null result means the player is not found, and the countdown
        // keeps running.
        final EntityPlayer target = this.field_70170_p.func_152378_a(this.btb$grudgeId);
        if (target == null) {
            return;
        }
        if (target.field_70128_L || target.func_110143_aJ() <= 0) {
            this.btb$grudgeId = null;
            this.btb$grudgeTicks = 0;
            return;
        }
        // These conditions skip only this update, and the grudge keeps counting down.
        if (target.field_71075_bZ.field_75098_d
                || EndermanDisguise.isWorn(target)
                || this.func_70068_e(target) > GRUDGE_RANGE_SQ
                || BlindnessMobHandler.cannotSense(this, target)) {
            return;
        }

        // All three are set together so that the re-target matches what clearActiveTarget undoes.
        this.field_70789_a = target;
        this.field_104003_g = true;
        this.func_70819_e(true);
    }

    @Unique
    private void btb$clearActiveTarget() {
        this.field_70789_a = null;
        this.field_104003_g = false;
        this.func_70819_e(false);
    }

    @Inject(method = "writeEntityToNBT", at = @At("TAIL"))
    private void btb$writeGrudge(NBTTagCompound tag, CallbackInfo ci) {
        // Expired or empty grudges are not written. After a reload, the tag has no grudge key and
        // the fields stay null and 0.
        if (this.btb$grudgeId != null && this.btb$grudgeTicks > 0) {
            tag.func_74778_a("btbGrudgeId", this.btb$grudgeId.toString());
            tag.func_74768_a("btbGrudgeTicks", this.btb$grudgeTicks);
        }
    }

    @Inject(method = "readEntityFromNBT", at = @At("TAIL"))
    private void btb$readGrudge(NBTTagCompound tag, CallbackInfo ci) {
        if (tag.func_74764_b("btbGrudgeId")) {
            try {
                this.btb$grudgeId = UUID.fromString(tag.func_74779_i("btbGrudgeId"));
                // Stored tick values are clamped to 0..1200, so 5000 loads as 1200 and -3 loads as
                // 0.
                this.btb$grudgeTicks = Math.max(0, Math.min(GRUDGE_TICKS, tag.func_74762_e("btbGrudgeTicks")));
            } catch (IllegalArgumentException ignored) {
                this.btb$grudgeId = null;
                this.btb$grudgeTicks = 0;
            }
        }
    }
}
