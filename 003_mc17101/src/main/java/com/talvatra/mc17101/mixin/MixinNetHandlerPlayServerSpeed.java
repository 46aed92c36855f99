package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.command.CommandSpeed;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Keeps the server from correcting players sped up by {@link CommandSpeed}.
 *
 * <p>{@code processPlayer} compares the movement of a tick against the constant {@code 100.0}. For a
 * creative-mode player whose {@link CommandSpeed} factor is above 1, this constant is scaled by the
 * square of the factor; everyone else keeps the vanilla value.</p>
 *
 * <p>{@code require = 0}: a missing target is a no-op instead of a failed transform.</p>
 */
@Mixin(NetHandlerPlayServer.class)
public abstract class MixinNetHandlerPlayServerSpeed {

    @Shadow public EntityPlayerMP field_147369_b;

    @ModifyConstant(
            method = "processPlayer",
            constant = @Constant(doubleValue = 100.0),
            require = 0)
    private double btb$speedLimit(double vanilla) {
        final EntityPlayerMP player = field_147369_b;
        // Players not in creative mode, and a handler with no player yet, keep the vanilla limit.
        if (player == null || !player.field_71075_bZ.field_75098_d) {
            return vanilla; // no player, or not in creative mode
        }
        double factor = CommandSpeed.factor(player);
        // A factor of 1 or below leaves the limit alone. A factor of 3 gives 100.0 * 3 * 3 =
        // 900.0.
        if (factor > 1.0) {
            return vanilla * factor * factor;
        }
        return vanilla;
    }
}
