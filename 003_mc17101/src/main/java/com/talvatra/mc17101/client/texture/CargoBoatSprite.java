package com.talvatra.mc17101.client.texture;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/**
 * A boat icon with cargo on it, built at resource load from the boat icon and
 * the pixels in which a loaded minecart icon differs from the empty one.
 */
@SideOnly(Side.CLIENT)
public final class CargoBoatSprite extends TextureAtlasSprite {

    /**
     * Both icons are read again on every load; only the loaded cart icon changes from one sprite
     * to the next.
     */
    private static final ResourceLocation BOAT = new ResourceLocation("textures/items/boat.png");
    private static final ResourceLocation EMPTY_CART = new ResourceLocation("textures/items/minecart_normal.png");

    /** Brightness factor applied to chest cargo. */
    private static final float CHEST_LIFT = 1.4f;

    /** The latch colours: the light one at the bottom, the dark one above it. */
    private static final int LATCH_LIGHT = 0xFFB0B0B0;
    private static final int LATCH_DARK = 0xFF6E6E6E;

    // The loaded minecart icon the cargo is taken from.
    private final ResourceLocation loadedCart;
    /** Whether the cargo is a chest, which gets brightened and a latch. */
    private final boolean chest;

    /**
     * The loaded cart icon is a bare name, so "minecart_chest" reads
     * textures/items/minecart_chest.png. Any name containing "chest" turns on brightening and the
     * latch.
     */
    public CargoBoatSprite(String iconName, String loadedCartIcon) {
        super(iconName);
        this.loadedCart = new ResourceLocation("textures/items/" + loadedCartIcon + ".png");
        this.chest = loadedCartIcon.contains("chest");
    }

    @Override
    public boolean hasCustomLoader(IResourceManager manager, ResourceLocation location) {
        // Always true, so the atlas calls load instead of reading a file under the icon name.
        return true;
    }

    @Override
    public boolean load(IResourceManager manager, ResourceLocation location) {
        BufferedImage base;
        BufferedImage composed;
        try {
            base = read(manager, BOAT);
            // Starting from the plain boat means a failure in compose still leaves a usable
            // sprite.
            composed = base;
        } catch (IOException | RuntimeException e) {
            // Without the boat icon there is nothing to build on.
            OnePointSevenMod.LOG.warn("Could not read the boat icon for {}: {}", func_94215_i(), e.toString());
            // True tells the atlas this sprite was not loaded, so it is left out.
            return true;
        }
        try {
            composed = compose(base, read(manager, EMPTY_CART),
                    read(manager, loadedCart));
        } catch (IOException | RuntimeException e) {
            OnePointSevenMod.LOG.warn("Could not build {}, using the plain boat: {}",
                    func_94215_i(), e.toString());
        }
        // Only slot 0 is filled; the other slots stay null.
        BufferedImage[] frames = new BufferedImage[5];
        frames[0] = composed;
        func_147964_a(frames, null, false);
        return false;
    }

    private static BufferedImage read(IResourceManager manager, ResourceLocation location) throws IOException {
        try (InputStream in = manager.func_110536_a(location).func_110527_b()) {
            BufferedImage image = ImageIO.read(in);
            // ImageIO.read returns null rather than throwing when no reader accepts the data. This
            // turns that case into an IOException, which the callers already handle.
            if (image == null) {
                throw new IOException("not an image: " + location);
            }
            return image;
        }
    }

    /**
     * @param base    the boat icon
     * @param empty   the empty minecart icon
     * @param trough  the loaded minecart icon
     */
    private BufferedImage compose(BufferedImage base, BufferedImage empty, BufferedImage trough) throws IOException {
        int w = base.getWidth();
        // The boat must be square. The cart icons must be as wide and at least as tall, because
        // only their top w rows are read.
        if (base.getHeight() != w || empty.getWidth() != w || trough.getWidth() != w
                || empty.getHeight() < w || trough.getHeight() < w) {
            throw new IOException("the boat and minecart icons differ in size");
        }

        // One pixel of the icon.
        int px = Math.max(1, w / 16);

        int[] plain = base.getRGB(0, 0, w, w, null, 0, w);
        int[] whole = empty.getRGB(0, 0, w, w, null, 0, w);
        int[] tray = trough.getRGB(0, 0, w, w, null, 0, w);

        // The cargo layer: the pixels of the loaded cart that differ from
        // the same cart empty.
        int[] cargo = new int[w * w];
        // Offsets below are in px: 1 for a 16-wide icon, 2 for a 32-wide one. For w 16 this scans
        // 11 rows, 0 to 10.
        int all = w * 11 / 16; // only the upper rows of the cart icon are looked at
        for (int y = 0; y < all; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Pixels the loaded cart makes fully transparent are not taken.
                if (tray[i] != whole[i] && (tray[i] >>> 24) != 0) {
                    cargo[i] = tray[i];
                }
            }
        }

        // This runs before the shift so the latch moves with the cargo.
        if (chest) {
            liftAndLatch(cargo, w, px);
        }

        // Move the cargo two pixels right and one pixel down.
        int[] shifted = new int[w * w]; 
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels pushed past the right or bottom edge are dropped.
                int tx = x + 2 * px, ty = y + px;
                if (tx < w && ty < w) shifted[ty * w + tx] = cargo[y * w + x];
            }
        }
        // Per row, cut the cargo off one pixel inside the hull's right edge and
        // give the new last cargo pixel the colour of the pixel that was cut.
        for (int y = 0; y < w; y++) {
            // hull is the rightmost opaque boat column in the row, tail the rightmost cargo
            // column.
            int hull = -1, tail = -1;
            for (int x = 0; x < w; x++) {
                if ((plain[y * w + x] >>> 24) != 0) hull = x;
                if ((shifted[y * w + x] >>> 24) != 0) tail = x;
            }
            int end = hull - px; // the last column the cargo may keep
            // Rows with no boat keep their cargo, and so do rows whose cargo already ends at or
            // before end. With hull 14 and px 1, end is 13, and columns 14 and 15 are cleared.
            if (hull < 0 || tail < end + 1) continue;
            // Read before the clearing below erases it.
            int clipped = shifted[y * w + tail];
            // The max keeps the start at 0 when hull is less than px.
            for (int x = Math.max(0, end + 1); x < w; x++) shifted[y * w + x] = 0;
            for (int x = end; x >= 0; x--) {
                if ((shifted[y * w + x] >>> 24) != 0) {
                    shifted[y * w + x] = clipped;
                    break;
                }
            }
        }

        // The darkest hull colour outlines the cargo.
        int hair = darkest(plain);

        // The outline goes only on opaque boat pixels, so cargo over a transparent background gets
        // none.
        int[] frame = plain.clone();
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Only the four side neighbours count; a diagonal contact leaves no outline.
                if ((shifted[i] >>> 24) == 0 && (frame[i] >>> 24) != 0 && touches(shifted, w, x, y)) {
                    frame[i] = hair;
                }
            }
        }
        for (int i = 0; i < frame.length; i++) {
        // Any nonzero alpha counts as cargo, so partly transparent cargo pixels replace the boat's
        // outright.
        if ((shifted[i] >>> 24) != 0) frame[i] = shifted[i];
}
        // Cargo pixels replace the boat's; the layers are never blended.

        BufferedImage out = new BufferedImage(w, w, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, w, frame, 0, w);
        return out;
    }

    /** Brightens the cargo and draws a latch above the middle of its bottom row. */
    private static void liftAndLatch(int[] cargo, int w, int px) {
        // Stays -1 for an empty layer, which the room check below also rejects.
        int bottom = -1;      // the lowest cargo row
        for (int i = 0; i < cargo.length; i++) {
            int argb = cargo[i];
            if ((argb >>> 24) == 0) continue;
            bottom = Math.max(bottom, i / w);
            // Each channel is scaled, truncated and clamped: 128 becomes 179, and 200 becomes 255.
            // Alpha is kept.
            int r = Math.min(0xFF, (int) (((argb >> 16) & 0xFF) * CHEST_LIFT));
            int g = Math.min(0xFF, (int) (((argb >> 8) & 0xFF) * CHEST_LIFT));
            int b = Math.min(0xFF, (int) ((argb & 0xFF) * CHEST_LIFT));
            cargo[i] = (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
        }
        // The dark band starts 2*px rows above bottom, so bottom must be at least 2*px to keep the
        // row indices in range.
        if (bottom < 2 * px) return; // no room for the latch above the bottom row

        // Centre the latch on the opaque span of the bottom row.
        int left = -1, right = -1;
        for (int x = 0; x < w; x++) {
            if ((cargo[bottom * w + x] >>> 24) != 0) {
                if (left < 0) left = x;
                right = x;
            }
        }
        // Integer halving rounds left: with left 3 and right 10 the latch starts at column 6.
        int x0 = (left + right) / 2;
        for (int band = 0; band < px; band++) {
            for (int dx = 0; dx < px; dx++) {
                // The clamp makes columns past the edge overwrite the last one instead of wrapping
                // into the next row.
                int x = Math.min(w - 1, x0 + dx);
                // The latch is written after brightening and also into transparent cells. It
                // therefore keeps its fixed colours and becomes cargo.
                cargo[(bottom - px + band) * w + x] = LATCH_LIGHT;
                cargo[(bottom - 2 * px + band) * w + x] = LATCH_DARK;
            }
        }
    }

    /** The darkest opaque colour of an image by RGB sum. */
    private static int darkest(int[] pixels) {
        // With no opaque pixel the result is opaque black. On equal sums the first pixel wins, and
        // its own alpha is kept.
        int best = 0xFF000000, bestSum = Integer.MAX_VALUE;
        for (int argb : pixels) {
            if ((argb >>> 24) == 0) continue;
            int sum = ((argb >> 16) & 0xFF) + ((argb >> 8) & 0xFF) + (argb & 0xFF);
            if (sum < bestSum) {
                bestSum = sum;
                best = argb;
            }
        }
        return best;
    }

    private static boolean touches(int[] layer, int w, int x, int y) {
        // The edge checks keep each neighbour read inside its row and the image.
        return (x > 0 && (layer[y * w + (x - 1)] >>> 24) != 0)
                || (x < w - 1 && (layer[y * w + (x + 1)] >>> 24) != 0)
                || (y > 0 && (layer[(y - 1) * w + x] >>> 24) != 0)
                || (y < w - 1 && (layer[(y + 1) * w + x] >>> 24) != 0);
    }
}
