package com.talvatra.mc17101.client.texture;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.core.config.ModConfig;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.relauncher.ReflectionHelper;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.lang.reflect.Field;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.init.Blocks;
import net.minecraftforge.client.event.TextureStitchEvent;

/**
 * Swaps in the classic gravel texture: registers the {@code mc17101:classic_gravel}
 * sprite on the block atlas and, after stitching, points the gravel block's cached
 * {@code blockIcon} at it by reflection. Does nothing while the config toggle is off.
 */
@SideOnly(Side.CLIENT)
public final class ClassicTextureHandler {
    public static final ClassicTextureHandler instance = new ClassicTextureHandler();
    /** Texture type of the block atlas. */
    private static final int BLOCK_ATLAS_TYPE = 0;
    private static final String CUSTOM_SPRITE_NAME = "mc17101:classic_gravel";
    // Block.blockIcon by its SRG name (obfuscated runtime) and MCP name (dev); the first that resolves wins.
    private static final String BLOCK_ICON_SRG = "field_149761_L";
    private static final String BLOCK_ICON_MCP = "blockIcon";

    private static Field blockIconField;
    // The field lookup is attempted only once, so a failure is logged only once.
    private static boolean blockIconResolved;

    private ClassicTextureHandler() {
    }

    @SubscribeEvent
    public void onTextureStitchPre(TextureStitchEvent.Pre event) {
        if (event.map.func_130086_a() != BLOCK_ATLAS_TYPE) {
            return;
        }
        // Register the custom sprite only when the toggle is on.
        if (ModConfig.classicGravelTextureEnabled) {
            // Registering before the stitch is what lets the post-stitch lookup find the sprite.
            event.map.func_94245_a(CUSTOM_SPRITE_NAME);
        }
    }

    @SubscribeEvent
    public void onTextureStitchPost(TextureStitchEvent.Post event) {
        if (event.map.func_130086_a() != BLOCK_ATLAS_TYPE) {
            return;
        }
        // Toggle off: the sprite was never registered, so leave gravel's icon alone.
        if (!ModConfig.classicGravelTextureEnabled) {
            return;
        }
        TextureAtlasSprite customSprite = event.map.getTextureExtry(CUSTOM_SPRITE_NAME);
        // This is logged on every stitch where the sprite is missing.
        if (customSprite == null) {
            OnePointSevenMod.LOG.warn("Sprite '{}' failed to register/load!", CUSTOM_SPRITE_NAME);
            return;
        }
        // Point gravel's cached blockIcon at the new sprite.
        if (!blockIconResolved) {
            blockIconResolved = true;
            try {
                blockIconField = ReflectionHelper.findField(Block.class, BLOCK_ICON_SRG, BLOCK_ICON_MCP);
            } catch (Exception e) {
                OnePointSevenMod.LOG.error("Failed to resolve Block.blockIcon field", e);
            }
        }
        // After a failed lookup gravel keeps its own icon on every later stitch, and the error is
        // not logged again.
        if (blockIconField == null) {
            return;
        }
        try {
            // Each stitch makes new sprite objects, so the icon is re-pointed after every block
            // atlas stitch.
            blockIconField.set(Blocks.field_150351_n, customSprite);
        } catch (Exception e) {
            OnePointSevenMod.LOG.error("Failed to set gravel texture via reflection", e);
        }
    }
}
