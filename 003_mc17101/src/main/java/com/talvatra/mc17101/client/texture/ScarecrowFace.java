package com.talvatra.mc17101.client.texture;

import com.talvatra.mc17101.OnePointSevenMod;
import com.talvatra.mc17101.client.ClientTextureUtil;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;

/**
 * Built through the reload callback and kept under one LOCATION; the held texture is reused in
 * place while the image width stays the same.
 */
@SideOnly(Side.CLIENT)
public final class ScarecrowFace implements IResourceManagerReloadListener {

    public static final ScarecrowFace INSTANCE = new ScarecrowFace();

    /** The image the eyes are painted into. */
    private static final ResourceLocation SOURCE =
            new ResourceLocation("textures/blocks/pumpkin_face_off.png");

    private static final int RIM       = 0xFF16313C; // dark rim of a two-tone hole
    private static final int PUPIL     = 0xFF122B3A; // pupil
    private static final int IRIS      = 0xFF508775;
    private static final int LIGHT     = 0xFF8FB893;
    private static final int SPARK     = 0xFFD3E6DF;
    /** Fill used when the source image cannot be read. */
    private static final int FALLBACK  = 0xFFE3901D;

    private static final ResourceLocation LOCATION =
            new ResourceLocation("mc17101", "dynamic/scarecrow_face");

    private ResourceLocation location;
    private DynamicTexture texture;
    private int size;

    private ScarecrowFace() {}

    /** The face texture, built on first use. */
    public ResourceLocation texture() {
        // The texture is only built on first request, so location stays null until then.
        if (location == null) {
            func_110549_a(Minecraft.func_71410_x().func_110442_L());
        }
        return location;
    }

    @Override
    public void func_110549_a(IResourceManager manager) {
        // The local size shadows the field; this.size is the width of the texture currently held.
        int size;
        int[] pixels;
        try (InputStream in = manager.func_110536_a(SOURCE).func_110527_b()) {
            BufferedImage image = ImageIO.read(in);
            // Only the width sets the square read below, so an image shorter than it is wide makes
            // getRGB throw and lands in the fallback.
            size = image.getWidth();
            pixels = image.getRGB(0, 0, size, size, null, 0, size);
            paintEyes(pixels, size);
        } catch (Exception e) {
            OnePointSevenMod.LOG.warn("Scarecrow face: could not read {}: {}", SOURCE, e.toString());
            // Any failure, including a null image, still yields a 16-by-16 fill so that a texture
            // always exists.
            size = 16;
            pixels = new int[size * size];
            Arrays.fill(pixels, FALLBACK);
        }
        // Same width: overwrite the held texture's pixels rather than registering a new one.
        if (texture != null && this.size == size) {
            System.arraycopy(pixels, 0, texture.func_110565_c(), 0, pixels.length);
            texture.func_110564_a();
            return;
        }
        TextureManager textures = Minecraft.func_71410_x().func_110434_K();
        // Width changed: the old texture is passed to deleteAndForget before a new one is
        // registered under the same LOCATION.
        if (texture != null) {
            ClientTextureUtil.deleteAndForget(textures, LOCATION);
        }
        DynamicTexture texture = new DynamicTexture(size, size);
        System.arraycopy(pixels, 0, texture.func_110565_c(), 0, pixels.length);
        texture.func_110564_a();
        textures.func_110579_a(LOCATION, texture);
        this.texture = texture;
        this.size = size;
        location = LOCATION;
    }

    /**
     * Paint eyes into the dark holes of the left and right upper quarters of an
     * n-by-n image.  A hole with a clear spread of shades gets its darker half
     * as a rim; the rest becomes iris, with a lit top row, a pupil column in the
     * middle of the hole and a spark just left of the pupil.
     */
    static void paintEyes(int[] px, int n) {
        // With no opaque pixels the median is 0, no pixel counts as a hole and nothing is painted.
        double typical = medianLuminance(px);
        // Pupil width, lit-row height and spark width in pixels: 1 below n 32, 2 at n 32, 4 at n
        // 64.
        int dot = Math.max(1, n / 16);
        for (int region = 0; region < 2; region++) {
            List<int[]> hole = new ArrayList<>();
            double darkest = Double.MAX_VALUE;
            double lightest = 0.0;
            for (int y = 0; y < n / 2; y++) {
                for (int x = region * n / 2; x < (region + 1) * n / 2; x++) {
                    int c = px[y * n + x];
                    double l = luminance(c);
                    // Opaque pixels darker than half the median count as the hole.
                    if ((c >>> 24) != 0 && !(l >= typical * 0.5)) {
                        hole.add(new int[] { x, y });
                        darkest = Math.min(darkest, l);
                        lightest = Math.max(lightest, l);
                    }
                }
            }
            if (hole.isEmpty()) {
                continue;
            }
            // For example, luminances 20 to 40 give a split of 30, and pixels below 30 become rim.
            double split = (darkest + lightest) / 2;
            // Only a hole with more than a small spread of shades gets a rim.
            boolean twoTone = (lightest - darkest) > 6;
            TreeSet<Integer> columns = new TreeSet<>();
            int top = Integer.MAX_VALUE;
            List<int[]> inside = new ArrayList<>();
            for (int[] p : hole) {
                columns.add(p[0]);
                if (twoTone && luminance(px[p[1] * n + p[0]]) < split) {
                    px[p[1] * n + p[0]] = RIM;
                } else {
                    inside.add(p);
                    top = Math.min(top, p[1]);
                }
            }
            if (inside.isEmpty()) {
                continue;
            }
            Integer[] cols = columns.toArray(new Integer[0]);
            // The pupil takes the median column of the whole hole, rim included; columns {4,5,6,7}
            // give 6.
            int pupil = cols[cols.length / 2];
            for (int[] p : inside) {
                int x = p[0], y = p[1];
                int colour;
                // The pupil column wins over the lit top row.
                if (x >= pupil && x < pupil + dot) {
                    colour = PUPIL;
                } else if (y < top + dot) {
                    colour = LIGHT; // the top row catches the light
                } else {
                    colour = IRIS;
                }
                px[y * n + x] = colour;
            }
            // The spark: on the top row, just left of the pupil.
            for (int[] p : hole) {
                boolean topRow = p[1] >= top && p[1] < top + dot;
                if (topRow && p[0] >= pupil - dot && p[0] < pupil) {
                    px[p[1] * n + p[0]] = SPARK;
                }
            }
        }
    }

    private static double luminance(int argb) {
        // Weighted 0.299/0.587/0.114 over the colour bytes, range 0..255; alpha is ignored.
        return 0.299 * ((argb >> 16) & 0xFF) + 0.587 * ((argb >> 8) & 0xFF) + 0.114 * (argb & 0xFF);
    }

    /** Median luminance of the opaque pixels, or 0 if there are none. */
    private static double medianLuminance(int[] px) {
        List<Double> values = new ArrayList<>(px.length);
        for (int c : px) {
            if ((c >>> 24) != 0) {
                values.add(luminance(c));
            }
        }
        if (values.isEmpty()) {
            return 0;
        }
        Collections.sort(values);
        // For an even count this takes the upper middle value, index 2 of 4.
        return values.get(values.size() / 2);
    }
}
