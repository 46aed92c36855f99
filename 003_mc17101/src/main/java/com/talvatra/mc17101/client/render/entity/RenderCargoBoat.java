/*
 * Draws the vanilla boat first, then for furnace and chest boats adds a cargo block inside the
 * hull; other boats get only the base rendering. The furnace is drawn as one of two blocks, chosen
 * by whether its engine is lit. The chest is drawn as a chest model whose lid follows the boat's
 * lid angle. The cargo pass repeats the yaw turn and the hit wobble, so the cargo moves with the
 * hull, and then moves and shrinks it into place.
 */
package com.talvatra.mc17101.client.render.entity;

import com.talvatra.mc17101.entity.item.EntityChestBoat;
import com.talvatra.mc17101.entity.item.EntityFurnaceBoat;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.block.Block;
import net.minecraft.client.model.ModelChest;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.renderer.entity.RenderBoat;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.entity.Entity;
import net.minecraft.entity.item.EntityBoat;
import net.minecraft.init.Blocks;
import net.minecraft.util.MathHelper;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

@SideOnly(Side.CLIENT)
public class RenderCargoBoat extends RenderBoat {

    private static final ResourceLocation CHEST_TEXTURE = new ResourceLocation("textures/entity/chest/normal.png");

    /**
     * Chest depth relative to a block; it only feeds the X offset of a chest.
     */
    private static final float CHEST_FILL = 0.875F;
    private static final float CHEST_SCALE = 0.8F;
    /** Block metadata the furnace is rendered with. */
    private static final int FURNACE_META = 3;
    /** Turn of the chest model about the vertical axis. */
    private static final float CHEST_TURN = -90F;

    private final RenderBlocks blocks = new RenderBlocks();
    private final ModelChest chest = new ModelChest();

    @Override
    public void func_76986_a(Entity entity, double x, double y, double z, float yaw, float partialTicks) {
        super.func_76986_a(entity, x, y, z, yaw, partialTicks);

        final EntityBoat boat = (EntityBoat) entity;
        final boolean furnace = entity instanceof EntityFurnaceBoat;
        final boolean chestBoat = entity instanceof EntityChestBoat;
        if (!furnace && !chestBoat) {
            return;
        }

        // The cargo block sits inside the vanilla boat hull; smaller than a full block and lowered.
        final float scale = furnace ? 0.7F : CHEST_SCALE;
        final float fill = furnace ? 1F : CHEST_FILL;
        // Furnace: -0.625 + 1 * 0.7 / 2 = -0.275; chest: -0.625 + 0.875 * 0.8 / 2 = -0.275 as
        // well. cargoY comes to 0.1625 for the furnace and 0.2125 for the chest.
        final float cargoX = -0.625F + fill * scale / 2F;
        final float cargoY = 0.0625F - 0.25F + scale / 2F;

        GL11.glPushMatrix();
        GL11.glTranslatef((float) x, (float) y, (float) z);
        GL11.glRotatef(180.0F - yaw, 0.0F, 1.0F, 0.0F);

        // The wobble rotates about X by sin(sinceHit) * sinceHit * damage / 10, times the boat's
        // func_70267_i value, and only while sinceHit is positive; damage is clamped at 0 so it
        // never flips the sign.
        final float sinceHit = boat.func_70268_h() - partialTicks;
        final float damage = Math.max(0.0F, boat.func_70271_g() - partialTicks);
        if (sinceHit > 0.0F) {
            GL11.glRotatef(MathHelper.func_76126_a(sinceHit) * sinceHit * damage / 10.0F * boat.func_70267_i(), 1.0F, 0.0F, 0.0F);
        }

        GL11.glTranslatef(cargoX, cargoY, 0.0F);
        GL11.glScalef(scale, scale, scale);
        if (furnace) {
            final Block block = ((EntityFurnaceBoat) entity).isEngineLit() ? Blocks.field_150470_am : Blocks.field_150460_al;
            // The block texture map has to be bound here because the chest branch binds its own
            // texture instead.
            func_110776_a(TextureMap.field_110575_b);
            // Metadata 3 fixes the furnace's orientation, and the entity's brightness at this
            // partial tick lights it.
            blocks.func_147800_a(block, FURNACE_META, entity.func_70013_c(partialTicks));
        } else {
            drawChest((EntityChestBoat) entity, partialTicks);
        }
        GL11.glPopMatrix();
    }

    private void drawChest(EntityChestBoat boat, float partialTicks) {
        GL11.glPushMatrix();
        // Recenter, lay the model upright and turn it to match the boat.
        GL11.glTranslatef(-0.5F, -0.5F, -0.5F);
        GL11.glTranslatef(0.0F, 1.0F, 1.0F);
        GL11.glScalef(1.0F, -1.0F, -1.0F);
        GL11.glTranslatef(0.5F, 0.5F, 0.5F);
        // The translates on either side make the -90 degree turn pivot about the block centre
        // rather than a corner.
        GL11.glRotatef(CHEST_TURN, 0.0F, 1.0F, 0.0F);
        GL11.glTranslatef(-0.5F, -0.5F, -0.5F);
        GL11.glEnable(GL12.GL_RESCALE_NORMAL);
        GL11.glColor4f(1F, 1F, 1F, 1F);
        func_110776_a(CHEST_TEXTURE);

        // Inverting the angle and cubing it eases the lid. An angle of 0 leaves the lid shut
        // (rotation 0), 1 opens it to -pi/2, and 0.5 gives -(1 - 0.125) * pi/2 ≈ -1.37 rad.
        final float lid = 1.0F - boat.lidAngle(partialTicks);
        chest.field_78234_a.field_78795_f = -(1.0F - (lid * lid * lid)) * (float) Math.PI / 2.0F;
        chest.func_78231_a();

        GL11.glDisable(GL12.GL_RESCALE_NORMAL);
        GL11.glPopMatrix();
    }
}
