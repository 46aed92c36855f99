package com.talvatra.mc17101.client.render;

import com.talvatra.mc17101.block.ModBlocks;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.item.ItemPhoto;
import com.talvatra.mc17101.item.ModItems;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.common.network.FMLNetworkEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Random;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderBlocks;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemArmor;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemBow;
import net.minecraft.item.ItemFishingRod;
import net.minecraft.item.ItemFlintAndSteel;
import net.minecraft.item.ItemFood;
import net.minecraft.item.ItemHoe;
import net.minecraft.item.ItemMap;
import net.minecraft.item.ItemPotion;
import net.minecraft.item.ItemRecord;
import net.minecraft.item.ItemShears;
import net.minecraft.item.ItemStack;
import net.minecraft.item.ItemSword;
import net.minecraft.item.ItemTool;
import net.minecraft.util.MathHelper;

import org.lwjgl.opengl.GL11;

/**
 * Item inspect.
 *
 * Tapping the bound key starts a short animation driven by real time.
 * {@link #applyWholeRenderTransform} moves the whole first-person render
 * as one rigid movement, easing in and out.
 *
 * The animation adapts to the held item: swords, tools and hand tools pick
 * one of several variants, bows twang, potions swirl, books riffle,
 * compasses shake, clocks get tapped, records spin like a turntable,
 * food takes little bites, maps get read up close, and block-based
 * items get the cube toss.
 */
@SideOnly(Side.CLIENT)
public final class ItemInspectController {

    /**
     * Event handlers are instance methods, so one instance gets registered; all state is static.
     */
    public static final ItemInspectController INSTANCE = new ItemInspectController();

    public static final KeyBinding INSPECT_KEY = new KeyBinding(
            "key.mc17101.inspect_item",
            33,
            "key.categories.mc17101"
    );

    /** Full animation, real time, regardless of frame rate. */
    private static final long ANIMATION_NANOS = 1_600_000_000L;

    /** Pivot for flat sprite items. */
    private static final float[] SPRITE_CENTER = {0.571f, -0.291f, -0.594f};
    /** Turned sprites render mirrored; the pivot follows. */
    private static final float[] TURNED_SPRITE_CENTER = {0.549f, -0.291f, -0.846f};
    /** Pivot for items rendered as 3D blocks. */
    private static final float[] BLOCK_CENTER = {0.56f, -0.52f, -0.72f};
    /** Pivot for maps and photos. */
    private static final float[] MAP_CENTER = {0.0f, -0.28f, -0.72f};

    /** Rigid frame in model space: spin normal, upright tilt, across tilt. */
    private static final float[] NORMAL = {0.996f, 0.0f, -0.087f};
    private static final float[] UPRIGHT = {-0.037f, 0.906f, -0.421f};
    private static final float[] ACROSS = {-0.078f, -0.423f, -0.903f};
    /** The same frame, mirrored for turned sprites. */
    private static final float[] TURNED_NORMAL = {-0.996f, 0.0f, 0.087f};
    /**
     * Each turned vector is the plain one with x and z negated, the same as a half turn about the
     * y axis.
     */
    private static final float[] TURNED_UPRIGHT = {0.037f, 0.906f, 0.421f};
    private static final float[] TURNED_ACROSS = {0.078f, -0.423f, 0.903f};

    private static final float PI = (float) Math.PI;

    private static boolean active;
    private static boolean keyWasDown;
    private static long animationStartNanos;
    private static ItemStack inspectedStack;
    /**
     * -1 while nothing is inspected.
     */
    private static int inspectedSlot = -1;
    private static int variantRoll;
    /** Tests can freeze the animation at a fixed timeline; negative when unpinned. */
    private static float pinnedTimeline = -1.0f;

    // Pose components. Each pose sets only the ones it uses; finish() applies them all.
    private static float moveX;
    private static float moveY;
    private static float moveZ;
    private static float yaw;
    private static float pitch;
    private static float roll;
    private static float tiltUpright;
    private static float tiltAcross;
    private static float spin;
    private static float scale;

    private ItemInspectController() {
    }

    /**
     * Test hook: freeze the animation for {@code stack} at
     * {@code timeline} in [0,1].
     */
    public static void pinForTest(ItemStack stack, int slot, int variant, float timeline) {
        inspectedStack = stack;
        inspectedSlot = slot;
        variantRoll = variant;
        animationStartNanos = System.nanoTime();
        // Not clamped here; getTimeline returns it as is.
        pinnedTimeline = timeline;
        active = true;
    }

    public static void unpinForTest() {
        pinnedTimeline = -1.0f;
        resetAnimation();
    }

    /** Test hook: start the animation the key press would start. */
    public static boolean startForTest() {
        // Same config and canStart checks as a key press, without the key edge.
        Minecraft mc = Minecraft.func_71410_x();
        if (!ModConfig.itemInspectEnabled || !canStart(mc)) {
            return false;
        }
        start(mc);
        return true;
    }

    public static boolean isActiveForTest() {
        return active;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events arrive in two phases; acting only on END samples the key once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.func_71410_x();
        boolean keyDown = GameSettings.func_100015_a(INSPECT_KEY);

        // keyWasDown is still tracked while disabled, so re-enabling with the key already held
        // does not count as a press.
        if (!ModConfig.itemInspectEnabled) {
            reset();
            keyWasDown = keyDown;
            return;
        }

        // Drops the animation once the selected slot or the held stack instance changes, or the
        // player starts using or swinging. It runs before the key check, so a new press in the
        // same tick can start on the new stack.
        if (active && pinnedTimeline < 0.0f && !isStillHoldingInspectedStack(mc)) {
            resetAnimation();
        }

        // Only react to the key-down edge.
        if (keyDown && !keyWasDown && canStart(mc)) {
            start(mc);
        }
        // Updated even when canStart fails, so holding the key until conditions allow never starts
        // the animation; a fresh press is needed.
        keyWasDown = keyDown;

        // A pinned animation never times out and is not dropped by the holding check above; only
        // resetAnimation clears the pin, through unpinForTest, disabling the config or
        // disconnecting.
        if (active && pinnedTimeline < 0.0f && System.nanoTime() - animationStartNanos >= ANIMATION_NANOS) {
            resetAnimation();
        }
    }

    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // Also clears the pin and keyWasDown.
        reset();
    }

    /**
     * Whether the render of {@code renderedStack} should get the inspect
     * transform right now.
     *
     * @param renderedStack may be null
     */
    public static boolean shouldTransformWholeRender(ItemStack renderedStack) {
        // Compared by reference: only the exact stack instance stored by start() or pinForTest is
        // transformed, not another stack of the same item.
        if (!ModConfig.itemInspectEnabled || !active || renderedStack == null
                || renderedStack != inspectedStack) {
            return false;
        }
        if (pinnedTimeline >= 0.0f) {
            return true;
        }
        long elapsed = System.nanoTime() - animationStartNanos;
        // Ends the transform at exactly 1.6 s even if the client tick has not yet run
        // resetAnimation.
        return elapsed >= 0L && elapsed < ANIMATION_NANOS;
    }

    /**
     * Applies the inspect pose for {@code stack} to the current GL matrix.
     */
    public static void applyWholeRenderTransform(ItemStack stack) {
        // Example: t = 0.08 gives clamp(0.5) = 0.5 and smootherStep 0.5, so p = 0.5; p stays 1
        // from t = 0.16 to 0.84 and is back to 0 at t = 1.
        float t = getTimeline();
        // Smooth presence envelope: ease in over the first ~16%, ease out
        // over the last ~16%, so the hold arrives and leaves gently.
        float p = smootherStep(clamp(t / 0.16f))
                * (1.0f - smootherStep(clamp((t - 0.84f) / 0.16f)));

        // Pose components are static and each pose writes only some of them, so clearing first
        // keeps values from the previous item or frame out of this one.
        clearPose();

        Item item = stack.func_77973_b();
        float[] center;
        if (item instanceof ItemMap || item instanceof ItemPhoto) {
            mapRead(t, p);
            center = MAP_CENTER;
        } else if (isBlockModel(stack)) {
            // Block items always get the cube toss about the block pivot.
            cubeToss(t, p);
            // Returns early because block items always use BLOCK_CENTER and the plain frame,
            // whatever turned would say.
            finish(BLOCK_CENTER, false);
            return;
        } else {
            boolean turned = item.func_77629_n_();
            if (item instanceof ItemSword) {
                // variantRoll from start() is never negative, so the remainder is a valid case. A
                // negative variant given to pinForTest yields a negative remainder and lands in
                // default.
                switch (variantRoll % 4) {
                    case 1:
                        twirl(t, p);
                        break;
                    case 2:
                        toss(t, p, 720f);
                        break;
                    case 3:
                        flip(t, p);
                        break;
                    default:
                        showcase(t, p);
                }
            } else if (item instanceof ItemTool || item instanceof ItemHoe) {
                switch (variantRoll % 3) {
                    case 1:
                        flip(t, p);
                        break;
                    case 2:
                        tap(t, p);
                        break;
                    default:
                        twirl(t, p);
                }
            } else if (isHandTool(stack)) {
                switch (variantRoll % 3) {
                    case 1:
                        toss(t, p, 720f);
                        break;
                    case 2:
                        flip(t, p);
                        break;
                    default:
                        doubleTwirl(t, p);
                }
            } else if (item instanceof ItemFishingRod || turned) {
                cast(t, p);
            } else if (item instanceof ItemBow) {
                twang(t, p);
            } else if (isBottle(stack)) {
                swirl(t, p);
            } else if (item instanceof ItemArmor) {
                sizeUp(t, p);
            } else if (item instanceof ItemFood) {
                nom(t, p);
            } else if (item instanceof ItemRecord) {
                vinyl(t, p);
            } else if (isBook(stack)) {
                riffle(t, p);
            } else if (item == Items.field_151111_aL) {
                compassShake(t, p);
            } else if (item == Items.field_151113_aN) {
                clockTap(t, p);
            } else if (isOrb(stack)) {
                juggle(t, p);
            } else if (isCoin(stack)) {
                coinFlip(t, p);
            } else if (isTorch(stack)) {
                holdAloft(t, p);
            } else if (variantRoll % 2 == 1) {
                toss(t, p, 360f);
            } else {
                admire(t, p);
            }
            finish(turned ? TURNED_SPRITE_CENTER : SPRITE_CENTER, turned);
            return;
        }
        finish(center, false);
    }

    // ----- poses: each sets the pose components for timeline t and
    // presence envelope p (0..1) ----

    /** Bring the item towards the eye: the common preamble. */
    private static void present(float p) {
        // present assigns rather than adds, so every pose that uses it calls it first and applies
        // its own offsets afterwards.
        moveX = -0.4f * p;
        moveY = 0.12f * p;
        yaw = 25f * p;
    }

    /** Like {@link #present}, shifted a little further aside and scaled down. */
    private static void presentBroad(float p) {
        // Example at p = 1: moveX is -0.44 and scale 0.82.
        present(p);
        moveX -= 0.04f * p;
        scale = 1f - 0.18f * p;
    }

    private static void showcase(float t, float p) {
        present(p);
        tiltUpright = 45f * bump(t, 0.20f, 0.80f);
        spin = 22f * MathHelper.func_76126_a(TWO_PI * seg(t, 0.24f, 0.76f));
    }

    private static void twirl(float t, float p) {
        present(p);
        // Spin ends at exactly 360 once the bump is over, which looks the same as the start.
        spin = 360f * seg(t, 0.24f, 0.56f) - 14f * bump(t, 0.56f, 0.68f);
        moveY += 0.03f * bump(t, 0.24f, 0.56f);
    }

    private static void doubleTwirl(float t, float p) {
        present(p);
        spin = 720f * seg(t, 0.20f, 0.62f) - 12f * bump(t, 0.62f, 0.72f);
    }

    private static void toss(float t, float p, float turns) {
        present(p);
        moveY += 0.30f * bump(t, 0.20f, 0.64f) - 0.04f * bump(t, 0.64f, 0.74f);
        // Spin ends at a whole number of turns (360 or 720), matching the resting orientation.
        spin = turns * seg(t, 0.20f, 0.64f);
    }

    private static void flip(float t, float p) {
        present(p);
        // Two half turns in separate windows end at 360, which looks like the start, so no return
        // is needed.
        tiltUpright = 180f * seg(t, 0.26f, 0.38f) + 180f * seg(t, 0.54f, 0.66f);
        moveY += 0.04f * bump(t, 0.26f, 0.66f);
    }

    private static void tap(float t, float p) {
        present(p);
        float taps = bump(t, 0.28f, 0.40f) + bump(t, 0.46f, 0.58f);
        pitch = -22f * taps;
        moveY -= 0.05f * taps;
    }

    /** Coin: a vertical toss that flips about the across axis. */
    private static void coinFlip(float t, float p) {
        present(p);
        moveY += 0.32f * bump(t, 0.20f, 0.62f) - 0.04f * bump(t, 0.62f, 0.72f);
        // Ends at 720, two whole flips.
        tiltAcross = 720f * seg(t, 0.20f, 0.62f);
    }

    /** Default: held up and tilted side to side with a small turn. */
    private static void admire(float t, float p) {
        present(p);
        tiltUpright = 48f * MathHelper.func_76126_a(TWO_PI * seg(t, 0.20f, 0.76f));
        spin = 18f * MathHelper.func_76126_a(PI * seg(t, 0.20f, 0.76f));
    }

    /** Torch: lifted high with a small floating drift. */
    private static void holdAloft(float t, float p) {
        present(p);
        moveY += 0.18f * p;
        moveX += 0.06f * p;
        spin = 14f * MathHelper.func_76126_a(TWO_PI * seg(t, 0.22f, 0.78f));
    }

    /** Block items: tossed up with a full turn and a tumble. */
    private static void cubeToss(float t, float p) {
        // Like vinyl and mapRead, this assigns its components directly instead of starting from
        // present.
        moveX = -0.22f * p;
        moveY = 0.10f * p + 0.24f * bump(t, 0.20f, 0.62f) - 0.03f * bump(t, 0.62f, 0.72f);
        yaw = 360f * seg(t, 0.20f, 0.62f);
        pitch = 35f * bump(t, 0.20f, 0.62f);
    }

    /** Bow: draw back, release, and let the string hum. */
    private static void twang(float t, float p) {
        present(p);
        // Draw rises over 0.22 to 0.44, holds, then snaps to 0 over 0.50 to 0.54; the hum starts
        // at 0.52, as the string is released.
        float draw = seg(t, 0.22f, 0.44f) * (1f - seg(t, 0.50f, 0.54f));
        // The -30 lean stays at full after 0.30 but is scaled by p, so it fades out with the
        // envelope.
        spin = -30f * seg(t, 0.18f, 0.30f) * p + hum(t, 0.52f, 0.30f, 12f);
        moveZ = 0.14f * draw;
        moveX += 0.05f * draw;
        tiltUpright = 20f * draw;
    }

    /** Fishing rod and turned items: a back-forward cast, then a small hum. */
    private static void cast(float t, float p) {
        present(p);
        pitch = -50f * seg(t, 0.20f, 0.36f)
                + 50f * seg(t, 0.40f, 0.47f)
                + 22f * bump(t, 0.45f, 0.58f);
        spin = hum(t, 0.54f, 0.28f, 8f);
    }

    /** Potions and bottles: swirled around a tilted axis. */
    private static void swirl(float t, float p) {
        presentBroad(p);
        moveY += 0.10f * p;
        float s = seg(t, 0.20f, 0.74f);
        float around = bump(t, 0.20f, 0.74f);
        tiltUpright = 30f * around;
        // PI * 6 * s is three full sine cycles across the window; the bump fades the amplitude in
        // and out.
        spin = 38f * MathHelper.func_76126_a(PI * 6f * s) * around;
        moveX += 0.07f * MathHelper.func_76126_a(PI * 6f * s) * around;
        moveY += 0.045f * MathHelper.func_76134_b(PI * 6f * s) * around;
    }

    /** Armor: broad showcase with a turn. */
    private static void sizeUp(float t, float p) {
        presentBroad(p);
        moveY += 0.06f * p;
        float s = MathHelper.func_76126_a(TWO_PI * seg(t, 0.20f, 0.80f));
        spin = 16f * s;
        tiltUpright = 20f * bump(t, 0.18f, 0.82f) + 18f * s;
    }

    /** Food: three little bites. */
    private static void nom(float t, float p) {
        presentBroad(p);
        moveX -= 0.06f * p;
        moveY += 0.02f * p;
        // The three windows do not overlap, so bites stays within 0..1.
        float bites = bump(t, 0.30f, 0.42f) + bump(t, 0.44f, 0.56f) + bump(t, 0.58f, 0.70f);
        moveX -= 0.06f * bites;
        moveY += 0.08f * bites;
        moveZ = 0.10f * bites;
        spin = 15f * bites;
        tiltUpright = 25f * bites;
    }

    /** Music disc: a turntable - a full spin, then a rocking settle. */
    private static void vinyl(float t, float p) {
        moveX = -0.30f * p;
        moveY = 0.14f * p;
        roll = -90f * p;
        pitch = 28f * p;
        // Two rocking cycles over 0.62 to 0.80, after the full turn.
        spin = 360f * seg(t, 0.22f, 0.58f) + 34f * MathHelper.func_76126_a(TWO_PI * 2f * seg(t, 0.62f, 0.80f));
    }

    /** Book: riffle the pages, then one settling bob. */
    private static void riffle(float t, float p) {
        presentBroad(p);
        moveY += 0.04f * p;
        float riffling = bump(t, 0.24f, 0.60f);
        // Six flutter cycles while riffling.
        spin = 16f * MathHelper.func_76126_a(TWO_PI * 6f * seg(t, 0.24f, 0.60f)) * riffling;
        tiltUpright = 40f * riffling;
        moveX -= 0.05f * riffling;
        moveY -= 0.09f * bump(t, 0.64f, 0.72f);
        spin -= 10f * bump(t, 0.64f, 0.72f);
    }

    /** Compass or clock: close-range reading pose. */
    private static void readClose(float p) {
        presentBroad(p);
        moveY += 0.08f * p;
        yaw += 10f * p;
    }

    private static void compassShake(float t, float p) {
        readClose(p);
        spin = hum(t, 0.28f, 0.40f, 20f);
        moveX += 0.02f * hum(t, 0.28f, 0.40f, 1f);
    }

    private static void clockTap(float t, float p) {
        readClose(p);
        float taps = bump(t, 0.32f, 0.41f) + bump(t, 0.48f, 0.57f);
        moveY -= 0.06f * taps;
        spin = 8f * taps;
    }

    /** Orbs and throwables: tossed up twice with a full turn each time. */
    private static void juggle(float t, float p) {
        present(p);
        // The two windows do not overlap; spin ends at 720.
        moveY += 0.20f * bump(t, 0.20f, 0.44f) + 0.20f * bump(t, 0.46f, 0.70f);
        spin = 360f * seg(t, 0.20f, 0.44f) + 360f * seg(t, 0.46f, 0.70f);
    }

    /** Map: raised, held at a reading distance, with a slow sway. */
    private static void mapRead(float t, float p) {
        moveY = 0.20f * p;
        moveZ = 0.04f * p;
        pitch = 24f * p;
        roll = 4f * MathHelper.func_76126_a(TWO_PI * seg(t, 0.20f, 0.80f)) * p;
    }

    private static void clearPose() {
        moveZ = 0f;
        moveY = 0f;
        moveX = 0f;
        spin = 0f;
        tiltAcross = 0f;
        tiltUpright = 0f;
        roll = 0f;
        pitch = 0f;
        yaw = 0f;
        scale = 1f;
    }

    /**
     * Applies the composed pose as one rigid transform about {@code center}.
     */
    private static void finish(float[] center, boolean turned) {
        float[] normal = turned ? TURNED_NORMAL : NORMAL;
        float[] upright = turned ? TURNED_UPRIGHT : UPRIGHT;
        float[] across = turned ? TURNED_ACROSS : ACROSS;
        // Move is issued first so it acts in the outer frame, untouched by the rotations. The
        // pivot translates around the rotations and scale make them happen about center. GL
        // post-multiplies, so vertices see the calls in reverse: shift by -center, scale, spin,
        // tilt across, tilt upright, roll, pitch, yaw, shift back, then move.
        GL11.glTranslatef(moveX, moveY, moveZ);
        GL11.glTranslatef(center[0], center[1], center[2]);
        // A zero angle is the identity, so skipping it changes nothing visible; it only saves the
        // GL call.
        if (yaw != 0f) GL11.glRotatef(yaw, 0f, 1f, 0f);
        if (pitch != 0f) GL11.glRotatef(pitch, 1f, 0f, 0f);
        if (roll != 0f) GL11.glRotatef(roll, 0f, 0f, 1f);
        if (tiltUpright != 0f) GL11.glRotatef(tiltUpright, upright[0], upright[1], upright[2]);
        if (tiltAcross != 0f) GL11.glRotatef(tiltAcross, across[0], across[1], across[2]);
        if (spin != 0f) GL11.glRotatef(spin, normal[0], normal[1], normal[2]);
        if (scale != 1f) GL11.glScalef(scale, scale, scale);
        // Must undo the translate above exactly, or the item drifts by the pivot offset.
        GL11.glTranslatef(-center[0], -center[1], -center[2]);
    }

    /** Block items that render as a 3D block. */
    private static boolean isBlockModel(ItemStack stack) {
        if (!(stack.func_77973_b() instanceof ItemBlock) || stack.func_94608_d() != 0) {
            return false;
        }
        Block block = Block.func_149634_a(stack.func_77973_b());
        // The block lookup can return null; such stacks fall through to the sprite poses.
        return block != null && RenderBlocks.func_147739_a(block.func_149645_b());
    }

    /** Shears, flint and steel and stick-like items. */
    private static boolean isHandTool(ItemStack stack) {
        Item item = stack.func_77973_b();
        return item instanceof ItemShears
                || item instanceof ItemFlintAndSteel
                || item == Items.field_151055_y
                || item == Items.field_151072_bj
                || item == Items.field_151103_aS;
    }

    private static boolean isBottle(ItemStack stack) {
        Item item = stack.func_77973_b();
        return item instanceof ItemPotion
                || item == Items.field_151069_bo
                || item == Items.field_151062_by;
    }

    private static boolean isBook(ItemStack stack) {
        Item item = stack.func_77973_b();
        return item == Items.field_151122_aG
                || item == Items.field_151099_bA
                || item == Items.field_151164_bB
                || item == Items.field_151134_bR;
    }

    private static boolean isOrb(ItemStack stack) {
        Item item = stack.func_77973_b();
        return item == Items.field_151079_bi
                || item == Items.field_151061_bv
                || item == Items.field_151126_ay
                || item == Items.field_151110_aK
                || item == Items.field_151123_aH
                || item == Items.field_151064_bs
                || item == Items.field_151059_bz;
    }

    private static boolean isTorch(ItemStack stack) {
        Block block = Block.func_149634_a(stack.func_77973_b());
        return block == Blocks.field_150478_aa || block == Blocks.field_150429_aA
                || block == ModBlocks.LANTERN;
    }

    private static boolean isCoin(ItemStack stack) {
        Item item = stack.func_77973_b();
        return item == Items.field_151045_i
                || item == Items.field_151166_bC
                || item == Items.field_151043_k
                || item == Items.field_151042_j
                || item == Items.field_151074_bl
                || item == Items.field_151128_bU
                || item == ModItems.IRON_NUGGET
                || item == ModItems.DIAMOND_NUGGET;
    }

    private static final float TWO_PI = 2f * PI;

    /** Normalized progress, real time (or the pinned timeline). */
    private static float getTimeline() {
        if (pinnedTimeline >= 0.0f) {
            return pinnedTimeline;
        }
        // Example: 800,000,000 ns elapsed gives 0.5. The clamp holds the value at 1 after the end
        // and at 0 if the start time lies ahead of now.
        return clamp((float) ((System.nanoTime() - animationStartNanos) / (double) ANIMATION_NANOS));
    }

    /** Segment of the timeline mapped to 0..1, eased at both ends. */
    private static float seg(float t, float from, float to) {
        // Needs from < to; equal bounds would divide by zero. Example: seg(0.40, 0.24, 0.56) is
        // smootherStep(0.16 / 0.32) = smootherStep(0.5) = 0.5.
        return smootherStep(clamp((t - from) / (to - from)));
    }

    /** Sine pulse inside [from, to]: 0 -> 1 -> 0. */
    private static float bump(float t, float from, float to) {
        // The clamp fixes the angle at 0 before from and at PI after to, so a pulse adds nothing
        // outside its window.
        return MathHelper.func_76126_a(PI * clamp((t - from) / (to - from)));
    }

    /** Damped oscillation that only runs inside [from, from+duration]. */
    private static float hum(float t, float from, float duration, float amplitude) {
        if (t < from || t > from + duration) {
            return 0f;
        }
        float u = (t - from) / duration;
        // 18 PI over u in 0..1 is nine full cycles, fading linearly to zero at the end. Example: a
        // duration of 0.30 is 0.48 s, about 19 cycles per second.
        return amplitude * MathHelper.func_76126_a(PI * 18f * u) * (1f - u);
    }

    private static float clamp(float value) {
        return MathHelper.func_76131_a(value, 0.0f, 1.0f);
    }

    private static float smootherStep(float value) {
        // 6x^5 - 15x^4 + 10x^3 maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero first and second
        // derivatives at both ends, so segments start and stop without a jerk.
        return value * value * value * (value * (value * 6f - 15f) + 10f);
    }

    private static boolean canStart(Minecraft mc) {
        // A world, a player and a held stack are required; start() reads the player and stores the
        // held stack.
        return mc.field_71441_e != null
                && mc.field_71439_g != null
                && mc.field_71462_r == null
                && mc.field_71474_y.field_74320_O == 0
                && !CameraClient.isFreecamActive()
                && !CameraClient.isSnapCapturePending()
                && mc.field_71439_g.func_70694_bm() != null
            // Not while the item is in use or the arm is swinging.
            && mc.field_71439_g.func_71052_bv() <= 0
            && !mc.field_71439_g.field_82175_bq;
    }

    private static void start(Minecraft mc) {
        inspectedStack = mc.field_71439_g.func_70694_bm();
        inspectedSlot = mc.field_71439_g.field_71071_by.field_70461_c;
        animationStartNanos = System.nanoTime();
        // 1 << 20 is 1,048,576, divisible by 4 and 2, so those splits are even; modulo 3 leaves
        // remainder 1, so case 0 gets one extra value in about a million.
        variantRoll = VARIANT_RANDOM.nextInt(1 << 20);
        active = true;
    }

    private static boolean isStillHoldingInspectedStack(Minecraft mc) {
        // A missing world or player counts as not holding, which ends the animation.
        return mc.field_71441_e != null
                && mc.field_71439_g != null
                && mc.field_71439_g.field_71071_by.field_70461_c == inspectedSlot
                && mc.field_71439_g.func_70694_bm() == inspectedStack
            && mc.field_71439_g.func_71052_bv() <= 0
            && !mc.field_71439_g.field_82175_bq;
    }

    private static void reset() {
        resetAnimation();
        keyWasDown = false;
    }

    private static void resetAnimation() {
        active = false;
        animationStartNanos = 0L;
        inspectedStack = null;
        inspectedSlot = -1;
        pinnedTimeline = -1.0f;
    }

    /**
     * Declared after INSTANCE, so it is still null while the constructor runs; it is only read
     * from start(), once class initialization has finished.
     */
    private static final Random VARIANT_RANDOM = new Random();
}
