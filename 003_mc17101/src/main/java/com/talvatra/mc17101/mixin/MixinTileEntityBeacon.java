/*
 * After each func_146003_y run, builds a list of colored beam segments above a beacon, which a
 * renderer reads through IBeaconBeamColor. The scan walks the column from the row above the beacon
 * up to the world's func_72940_L height. Each stained glass block or pane closes the current
 * segment and mixes its color into the running color. Blocks with zero light opacity are passed
 * through, and any other block ends the beam. Each segment is a float array of start Y, end Y,
 * red, green and blue.
 */
package com.talvatra.mc17101.mixin;

import com.talvatra.mc17101.util.IBeaconBeamColor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockStainedGlass;
import net.minecraft.block.BlockStainedGlassPane;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntityBeacon;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TileEntityBeacon.class)
public abstract class MixinTileEntityBeacon implements IBeaconBeamColor {

    /**
     * Sixteen RGB triples indexed by the glass block's metadata, each component in 0 to 1; index 0
     * is plain white.
     */
    @Unique
    private static final float[][] GLASS_COLORS = {
        { 1.000f, 1.000f, 1.000f },
        { 0.847f, 0.498f, 0.176f },
        { 0.698f, 0.298f, 0.847f },
        { 0.384f, 0.576f, 0.929f },
        { 0.863f, 0.863f, 0.176f },
        { 0.498f, 0.733f, 0.176f },
        { 0.949f, 0.498f, 0.647f },
        { 0.298f, 0.298f, 0.298f },
        { 0.608f, 0.608f, 0.608f },
        { 0.176f, 0.576f, 0.667f },
        { 0.498f, 0.176f, 0.847f },
        { 0.176f, 0.176f, 0.847f },
        { 0.498f, 0.298f, 0.176f },
        { 0.298f, 0.498f, 0.176f },
        { 0.698f, 0.176f, 0.176f },
        { 0.098f, 0.098f, 0.098f },
    };

    /**
     * Rebuilt on every update and handed out as the live list, so readers see the latest scan.
     */
    @Unique
    private List<float[]> btb$beamSegments = new ArrayList<>();

    @Override
    public List<float[]> btb$getBeamSegments() {
        return btb$beamSegments;
    }

    @Shadow
    private boolean field_146015_k;

    @Inject(method = "func_146003_y", at = @At("TAIL"))
    private void btb$onUpdateBeacon(CallbackInfo ci) {
        TileEntityBeacon self = (TileEntityBeacon) (Object) this;
        World world = self.func_145831_w();
        // Without a world the clear below is skipped, so the list from the previous update stays.
        if (world == null) return;

        btb$beamSegments.clear();

        // The list is cleared before this check, so when field_146015_k is false it is left empty
        // rather than stale.
        if (!field_146015_k) return;

        int bx = self.field_145851_c;
        int by = self.field_145848_d;
        int bz = self.field_145849_e;
        int maxY = world.func_72940_L();

        float r = 1.0f, g = 1.0f, b = 1.0f;
        boolean firstStainedGlass = true;
        // segmentStart marks where the current color began; segmentEnd stays at maxY unless a
        // block that is not glass and not transparent to light stops the beam.
        int segmentStart = by + 1;
        int segmentEnd = maxY;

        for (int y = by + 1; y < maxY; y++) {
            Block block = world.func_147439_a(bx, y, bz);

            if (block == Blocks.field_150399_cn || block == Blocks.field_150397_co
                    || block instanceof BlockStainedGlass || block instanceof BlockStainedGlassPane) {

                int meta = world.func_72805_g(bx, y, bz);
                // Out-of-range metadata falls back to the white entry instead of indexing past the
                // table.
                if (meta < 0 || meta > 15) meta = 0;
                float[] glassColor = GLASS_COLORS[meta];

                // Glass sitting right at segmentStart adds no zero-length segment; glass at by+1
                // only sets the color.
                if (y > segmentStart) {
                    btb$beamSegments.add(new float[]{ segmentStart, y, r, g, b });
                }

                // The first glass replaces white outright, and later glass averages with the
                // running color: red glass (0.698) then white glass gives a red channel of (0.698
                // + 1) / 2 = 0.849.
                if (firstStainedGlass) {
                    r = glassColor[0];
                    g = glassColor[1];
                    b = glassColor[2];
                    firstStainedGlass = false;
                } else {
                    r = (r + glassColor[0]) / 2.0f;
                    g = (g + glassColor[1]) / 2.0f;
                    b = (b + glassColor[2]) / 2.0f;
                }

                // The next segment starts at this glass row itself, so neighbouring segments share
                // a boundary row.
                segmentStart = y;

            } else if (block.getLightOpacity(world, bx, y, bz) == 0) {
                continue;
            } else {
                // The blocking row becomes the top of the last segment.
                segmentEnd = y;
                break;
            }
        }

        // Adds the stretch from the last glass, or the row above the beacon, up to the blocker or
        // maxY; nothing is added when an opaque block sits directly above the beacon.
        if (segmentStart < segmentEnd) {
            btb$beamSegments.add(new float[]{ segmentStart, segmentEnd, r, g, b });
        }
    }
}
