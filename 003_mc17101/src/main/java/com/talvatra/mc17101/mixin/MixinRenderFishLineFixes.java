/*
 * Moves the rod end of the line using a correction held in three fields. In the vanilla path, a
 * hook before startDrawing computes the correction and resets a vertex counter. Each later
 * addVertex call is then shifted by a share of the correction that grows with the counter. The
 * optional LineRenderer path computes the correction itself and adds it in full to that call's
 * arguments 4 to 6. A player in first person gets a correction from two rotated offsets, while
 * every other case gets a fixed offset plus an arm-swing term.
 */
package com.talvatra.mc17101.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderFish;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.projectile.EntityFishHook;
import net.minecraft.util.MathHelper;
import net.minecraft.util.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

// Moves the rod end of the fishing line to the tip of the rendered rod, in first and third person.
// Vanilla line vertices are shifted in place; when mcpatcher's LineRenderer draws the line instead
// (optional, require = 0), its rod-end coordinates are shifted by the same correction.
@Mixin(value = RenderFish.class, priority = 900)
public abstract class MixinRenderFishLineFixes {

    /**
     * These are the third-person rod lever length and rest angle. Only the change from the rest
     * angle enters the correction, so a tip at rest adds nothing.
     */
    private static final double ROD_TIP_LEVER = 0.765D;
    private static final double ROD_TIP_REST_ANGLE = 1.315D;

    /**
     * This correction is recomputed on every render and stays at zero when the hook has no player.
     */
    @Unique
    private double btb$lineCorrectionX;

    @Unique
    private double btb$lineCorrectionY;

    @Unique
    private double btb$lineCorrectionZ;

    /**
     * Counts the addVertex calls since the last startDrawing, which gives each vertex its place
     * along the line.
     */
    @Unique
    private int btb$lineVertex;

    /**
     * Running before startDrawing puts the correction in place before the first vertex and
     * restarts the counter at 0 for each hook drawn.
     */
    @Inject(method = "doRender(Lnet/minecraft/entity/projectile/EntityFishHook;DDDFF)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/Tessellator;startDrawing(I)V", shift = At.Shift.BEFORE))
    private void btb$prepareLineEndpointCorrection(EntityFishHook hook, double x, double y, double z, float yaw, float partialTicks, CallbackInfo ci) {
        btb$computeLineEndpointCorrection(hook, partialTicks);
        btb$lineVertex = 0;
    }

    @ModifyArgs(method = "doRender(Lnet/minecraft/entity/projectile/EntityFishHook;DDDFF)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/Tessellator;addVertex(DDD)V"))
    private void btb$correctVanillaLineEndpoint(Args args) {
        // Shift every vertex by the endpoint correction scaled along the line (16 segments);
        // the vertical part follows a curve so the line keeps its sag.
        double progress = btb$lineVertex / 16.0D;
        // The first vertex has progress 0 and is not moved. At vertex 8, progress is 0.5 and the
        // curve is 0.375. At vertex 16, both reach 1, so that vertex gets the full correction.
        double curve = (progress * progress + progress) * 0.5D;
        args.set(0, ((Double) args.get(0)).doubleValue() + btb$lineCorrectionX * progress);
        args.set(1, ((Double) args.get(1)).doubleValue() + btb$lineCorrectionY * curve);
        args.set(2, ((Double) args.get(2)).doubleValue() + btb$lineCorrectionZ * progress);
        btb$lineVertex++;
    }

    @ModifyArgs(method = "doRender(Lnet/minecraft/entity/projectile/EntityFishHook;DDDFF)V", at = @At(value = "INVOKE", target = "Lcom/prupe/mcpatcher/mob/LineRenderer;renderLine(IDDDDDD)Z", remap = false), require = 0)
    private void btb$correctAngelicaLineEndpoint(Args args, EntityFishHook hook, double x, double y, double z, float yaw, float partialTicks) {
        btb$computeLineEndpointCorrection(hook, partialTicks);
        args.set(4, ((Double) args.get(4)).doubleValue() + btb$lineCorrectionX);
        args.set(5, ((Double) args.get(5)).doubleValue() + btb$lineCorrectionY);
        args.set(6, ((Double) args.get(6)).doubleValue() + btb$lineCorrectionZ);
    }

    @Unique
    private void btb$computeLineEndpointCorrection(EntityFishHook hook, float partialTicks) {
        // The correction is reset first, so a hook with no player is drawn unshifted.
        btb$lineCorrectionX = 0D;
        btb$lineCorrectionY = 0D;
        btb$lineCorrectionZ = 0D;
        EntityPlayer player = hook.field_146042_b;
        if (player == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        // First person applies only when the view setting is 0 or less and the player is the local
        // one. Remote players always take the third-person branch.
        boolean firstPerson = mc.field_71474_y.field_74320_O <= 0 && player == mc.field_71439_g;
        if (!firstPerson) {
            float yaw = (player.field_70760_ar + (player.field_70761_aq - player.field_70760_ar) * partialTicks) * (float) Math.PI / 180F;
            // The vector (sin, -cos) is the opposite of the facing vector (-sin, cos) used below,
            // so the rod end moves 0.05 against the facing direction and up by 0.08.
            btb$lineCorrectionX = MathHelper.func_76126_a(yaw) * 0.05D;
            btb$lineCorrectionZ = -MathHelper.func_76134_b(yaw) * 0.05D;
            btb$lineCorrectionY = 0.08D;
            // When func_70093_af returns true, the rod end is lowered by a further 0.1875.
            if (player.func_70093_af()) {
                btb$lineCorrectionY -= 0.1875D;
            }

            // The rod tip swings with the arm; shift by the tip's offset from its rest position.
            double facingX = -MathHelper.func_76126_a(yaw);
            double facingZ = MathHelper.func_76134_b(yaw);
            float swing = player.field_70722_aY + (player.field_70721_aZ - player.field_70722_aY) * partialTicks;
            float swingPhase = player.field_70754_ba - player.field_70721_aZ * (1F - partialTicks);
            // With swing 0, tipAngle equals the rest angle, so both terms are 0. With swing 0.5
            // and a cosine of 1, tipAngle is 1.065, which gives tipForward of about -0.071 and
            // tipDown of about -0.177.
            double tipAngle = ROD_TIP_REST_ANGLE - 0.5D * swing * Math.cos(swingPhase * 0.6662F + Math.PI);
            double tipForward = ROD_TIP_LEVER * (Math.sin(tipAngle) - Math.sin(ROD_TIP_REST_ANGLE));
            double tipDown = -ROD_TIP_LEVER * (Math.cos(tipAngle) - Math.cos(ROD_TIP_REST_ANGLE));
            btb$lineCorrectionX += facingX * tipForward;
            btb$lineCorrectionZ += facingZ * tipForward;
            btb$lineCorrectionY += tipDown;
            return;
        }

        // The end of the vanilla first-person line and the rod tip go through the same rotation,
        // and their difference becomes the correction.
        Vec3 vanillaFirstPersonLine = Vec3.func_72443_a(-0.5D, 0.03D, 0.8D);
        Vec3 rodTip = Vec3.func_72443_a(-0.36D, -0.01372328560280371D, 0.4D);
        btb$rotateFirstPersonOffset(vanillaFirstPersonLine, player, partialTicks);
        btb$rotateFirstPersonOffset(rodTip, player, partialTicks);
        btb$lineCorrectionX = rodTip.field_72450_a - vanillaFirstPersonLine.field_72450_a;
        btb$lineCorrectionY = rodTip.field_72448_b - vanillaFirstPersonLine.field_72448_b;
        btb$lineCorrectionZ = rodTip.field_72449_c - vanillaFirstPersonLine.field_72449_c;
    }

    @Unique
    private static void btb$rotateFirstPersonOffset(Vec3 offset, EntityPlayer player, float partialTicks) {
        // Arc is sin(sqrt(swing)·π). It is 0 when the value from func_70678_g is 0 or 1, and 1
        // when that value is 0.25.
        float swing = player.func_70678_g(partialTicks);
        float arc = MathHelper.func_76126_a(MathHelper.func_76129_c(swing) * (float) Math.PI);
        float pitch = player.field_70127_C + (player.field_70125_A - player.field_70127_C) * partialTicks;
        float yaw = player.field_70126_B + (player.field_70177_z - player.field_70126_B) * partialTicks;
        // Both first-person offsets get these four calls in this order with the same angles, so
        // only their difference afterwards matters.
        offset.func_72440_a(-pitch * (float) Math.PI / 180F);
        offset.func_72442_b(-yaw * (float) Math.PI / 180F);
        offset.func_72442_b(arc * 0.5F);
        offset.func_72440_a(-arc * 0.7F);
    }
}
