/*
 * Takes over first-person rendering while field_78453_b holds an ItemPhoto and cancels the vanilla
 * method; other stacks fall through untouched. It sets lighting, positions the view by swing,
 * pitch and equip progress, renders the player model twice in mirrored poses, then draws a framed
 * quad with the photo from ClientPhotoManager on top. Every matrix push and the glEnable made
 * while drawing are undone before the cancel.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.client.ClientPhotoManager;
import com.talvatra.mc17101.client.compat.AngelicaShaderCompat;
import com.talvatra.mc17101.item.ItemPhoto;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityClientPlayerMP;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.Render;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ItemRenderer.class, priority = 900)
public abstract class MixinItemRenderer {

    @Shadow private Minecraft field_78455_a;
    @Shadow private ItemStack field_78453_b;
    @Shadow private float field_78454_c;
    @Shadow private float field_78451_d;

    private static final ResourceLocation MAP_BG = new ResourceLocation("textures/map/map_background.png");

    private static final int GL_RESCALE_NORMAL = 0x803A;
    private static final float MAP_SCALE = 0.38F;
    /**
     * After the translate by -1 and this 1/64 scale, a vertex v maps to v/64 - 1, so the 0..128
     * photo quad spans -1..1 and MAP_SCALE then shrinks that to about ±0.38.
     */
    private static final float PIXEL_SCALE = 0.015625F;
    /**
     * Frame margin in the same 128-unit space; the background quad runs from -7 to 135, about
     * ±1.11 before MAP_SCALE.
     */
    private static final int MAP_BORDER_PX = 7;

    @Inject(method = "renderItemInFirstPerson", at = @At("HEAD"), cancellable = true)
    private void btb$renderPhotoInFirstPerson(float partialTick, CallbackInfo ci) {
        // Null or non-photo stacks return without cancelling, so vanilla rendering runs for them.
        if (field_78453_b == null || !(field_78453_b.func_77973_b() instanceof ItemPhoto)) {
            return;
        }
        // Cancelling here with nothing drawn hides the photo entirely instead of letting vanilla
        // draw it.
        if (!AngelicaShaderCompat.shouldRenderFirstPersonItem()) {
            ci.cancel();
            return;
        }

        // Linear blend of field_78451_d toward field_78454_c by partialTick; 0.2 and 1.0 at
        // partialTick 0.5 give 0.6.
        float equipProgress = field_78451_d + (field_78454_c - field_78451_d) * partialTick;
        EntityClientPlayerMP player = field_78455_a.field_71439_g;
        float pitch = player.field_70127_C + (player.field_70125_A - player.field_70127_C) * partialTick;

        // The rotation exists only for the RenderHelper call and is popped straight after, leaving
        // the matrix as it was.
        GL11.glPushMatrix();
        GL11.glRotatef(pitch, 1.0F, 0.0F, 0.0F);
        GL11.glRotatef(player.field_70126_B + (player.field_70177_z - player.field_70126_B) * partialTick, 0.0F, 1.0F, 0.0F);
        RenderHelper.func_74519_b();
        GL11.glPopMatrix();

        int lightLevel = field_78455_a.field_71441_e.func_72802_i(
            MathHelper.func_76128_c(player.field_70165_t),
            MathHelper.func_76128_c(player.field_70163_u),
            MathHelper.func_76128_c(player.field_70161_v),
            0
        );
        // The packed value splits into two lightmap coordinates: 15728880 gives 15728880 % 65536 =
        // 240 and 15728880 / 65536 = 240.
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, lightLevel % 65536, lightLevel / 65536);
        GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);

        GL11.glPushMatrix();

        float handScale = 0.8F;

        float swingProgress = player.func_70678_g(partialTick);
        float swingSinX = MathHelper.func_76126_a(swingProgress * (float) Math.PI);
        float swingSinZ = MathHelper.func_76126_a(MathHelper.func_76129_c(swingProgress) * (float) Math.PI);
        GL11.glTranslatef(-swingSinZ * 0.4F, MathHelper.func_76126_a(MathHelper.func_76129_c(swingProgress) * (float) Math.PI * 2.0F) * 0.2F, -swingSinX * 0.2F);

        // Pitch 0 gives 1.1, clamped to 1, and -cos(pi)*0.5+0.5 = 1, so the frame sits 0.5 lower
        // and rolled -85 degrees; pitch 49.5 or more clamps to 0 and gives 0, leaving it level.
        float equipOffset = 1.0F - pitch / 45.0F + 0.1F;
        equipOffset = MathHelper.func_76131_a(equipOffset, 0.0F, 1.0F);
        equipOffset = -MathHelper.func_76134_b(equipOffset * (float) Math.PI) * 0.5F + 0.5F;
        // (1 - equipProgress) * 1.2 drops the frame while equipping; at equipProgress 1 this term
        // is 0.
        GL11.glTranslatef(0.0F, 0.0F * handScale - (1.0F - equipProgress) * 1.2F - equipOffset * 0.5F + 0.04F, -0.9F * handScale);
        GL11.glRotatef(90.0F, 0.0F, 1.0F, 0.0F);
        GL11.glRotatef(equipOffset * -85.0F, 0.0F, 0.0F, 1.0F);

        GL11.glEnable(GL_RESCALE_NORMAL);
        // Bound before the loop so both renders inside it use this texture.
        field_78455_a.func_110434_K().func_110577_a(player.func_110306_p());

        for (int side = 0; side < 2; ++side) {
            // side 0 gives sign -1 and side 1 gives +1, mirroring the z offset and the x and y
            // rotations between the two renders.
            int sign = side * 2 - 1;
            GL11.glPushMatrix();
            GL11.glTranslatef(-0.0F, -0.6F, 1.1F * sign);
            GL11.glRotatef(-45 * sign, 1.0F, 0.0F, 0.0F);
            GL11.glRotatef(-90.0F, 0.0F, 0.0F, 1.0F);
            GL11.glRotatef(59.0F, 0.0F, 0.0F, 1.0F);
            GL11.glRotatef(-65 * sign, 0.0F, 1.0F, 0.0F);

            Render render = RenderManager.field_78727_a.func_78713_a(field_78455_a.field_71439_g);
            RenderPlayer renderplayer = (RenderPlayer) render;
            GL11.glScalef(1.0F, 1.0F, 1.0F);
            renderplayer.func_82441_a(field_78455_a.field_71439_g);
            GL11.glPopMatrix();
        }

        float swing = player.func_70678_g(partialTick);
        float swingYaw = MathHelper.func_76126_a(swing * swing * (float) Math.PI);
        float swingRoll = MathHelper.func_76126_a(MathHelper.func_76129_c(swing) * (float) Math.PI);
        GL11.glRotatef(-swingYaw * 20.0F, 0.0F, 1.0F, 0.0F);
        GL11.glRotatef(-swingRoll * 20.0F, 0.0F, 0.0F, 1.0F);
        GL11.glRotatef(-swingRoll * 80.0F, 1.0F, 0.0F, 0.0F);
        GL11.glScalef(MAP_SCALE, MAP_SCALE, MAP_SCALE);
        GL11.glRotatef(90.0F, 0.0F, 1.0F, 0.0F);
        GL11.glRotatef(180.0F, 0.0F, 0.0F, 1.0F);
        GL11.glTranslatef(-1.0F, -1.0F, 0.0F);
        GL11.glScalef(PIXEL_SCALE, PIXEL_SCALE, PIXEL_SCALE);

        field_78455_a.func_110434_K().func_110577_a(MAP_BG);
        Tessellator tess = Tessellator.field_78398_a;
        GL11.glNormal3f(0.0F, 0.0F, -1.0F);

        // Background padding frame
        tess.func_78382_b();
        tess.func_78374_a(-MAP_BORDER_PX, 128 + MAP_BORDER_PX, 0.0D, 0.0D, 1.0D);
        tess.func_78374_a(128 + MAP_BORDER_PX, 128 + MAP_BORDER_PX, 0.0D, 1.0D, 1.0D);
        tess.func_78374_a(128 + MAP_BORDER_PX, -MAP_BORDER_PX, 0.0D, 1.0D, 0.0D);
        tess.func_78374_a(-MAP_BORDER_PX, -MAP_BORDER_PX, 0.0D, 0.0D, 0.0D);
        tess.func_78381_a();

        if (field_78453_b.func_77942_o() && field_78453_b.func_77978_p().func_74764_b("PhotoID")) {
            long photoId = field_78453_b.func_77978_p().func_74763_f("PhotoID");
            ResourceLocation photoTex = ClientPhotoManager.getPhotoTexture(photoId);
            // A missing texture triggers a request and skips the photo this frame; the frame still
            // draws, and a later frame draws the photo once getPhotoTexture returns non-null.
            if (photoTex == null) {
                ClientPhotoManager.requestPhotoIfMissing(photoId);
            }
            if (photoTex != null) {
                field_78455_a.func_110434_K().func_110577_a(photoTex);
                // Small z shift keeps the photo off the frame plane so the two quads do not
                // z-fight.
                GL11.glTranslatef(0.0F, 0.0F, -0.01F);
                tess.func_78382_b();
                tess.func_78374_a(0.0D, 128.0D, 0.0D, 0.0D, 1.0D);
                tess.func_78374_a(128.0D, 128.0D, 0.0D, 1.0D, 1.0D);
                tess.func_78374_a(128.0D, 0.0D, 0.0D, 1.0D, 0.0D);
                tess.func_78374_a(0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
                tess.func_78381_a();
            }
        }

        GL11.glPopMatrix();
        GL11.glDisable(GL_RESCALE_NORMAL);
        RenderHelper.func_74518_a();

        // Cancelling skips the vanilla body, which would otherwise draw the held item again.
        ci.cancel();
    }
}
