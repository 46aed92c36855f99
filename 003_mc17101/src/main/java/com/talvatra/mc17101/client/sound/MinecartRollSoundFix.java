/*
 * Replaces vanilla minecart rolling sounds on the client with sounds this class starts and stops
 * itself, plus a looping engine sound for fuelled furnace carts. onPlaySound drops each sound
 * whose class is exactly MovingSoundMinecart. Every tenth client tick, onClientTick stops tracked
 * sounds whose cart is dead, in another world or out of range, then starts a sound for each nearby
 * cart whose sound is missing or has stopped.
 */
package com.talvatra.mc17101.client.sound;

import com.talvatra.mc17101.access.FurnaceMinecartLightAccess;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.MovingSound;
import net.minecraft.client.audio.MovingSoundMinecart;
import net.minecraft.entity.item.EntityMinecart;
import net.minecraft.entity.item.EntityMinecartFurnace;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.sound.PlaySoundEvent17;

@SideOnly(Side.CLIENT)
public final class MinecartRollSoundFix {

    public static final MinecartRollSoundFix INSTANCE = new MinecartRollSoundFix();

    private static final int    SCAN_INTERVAL_TICKS = 10;
    /**
     * A squared distance, compared directly with squared entity distances. A cart 30 blocks away
     * gives 900 and keeps its sound; one 41 blocks away gives 1681 and is stopped.
     */
    private static final double ARM_RADIUS_SQ       = 40.0 * 40.0;

    /**
     * A distinct subclass, so the exact-class test in onPlaySound drops vanilla rolling sounds but
     * lets these through.
     */
    public static final class Rearmed extends MovingSoundMinecart {
        public Rearmed(EntityMinecart cart) { super(cart); }
    }

    private static final class FurnaceEngineSound extends MovingSound {

        private static final ResourceLocation SOUND =
                    new ResourceLocation("mc17101:minecart.furnace");

        private final EntityMinecartFurnace cart;

        private FurnaceEngineSound(EntityMinecartFurnace cart) {
            super(SOUND);
            this.cart = cart;
            // Sets the sound to repeat with no delay, and runs the update once so that position
            // and volume are set before the sound manager first plays it.
            this.field_147659_g = true;
            this.field_147665_h = 0;
            func_73660_a();
        }

        @Override
        public void func_73660_a() {
            // Once the cart is dead or out of fuel, the sound falls silent and marks itself done,
            // so the sound manager ends it.
            if (cart.field_70128_L || !isFueled(cart)) {
                this.field_147662_b = 0f;
                this.field_147668_j = true;
                return;
            }
            this.field_147660_d = (float) cart.field_70165_t;
            this.field_147661_e = (float) cart.field_70163_u;
            this.field_147658_f = (float) cart.field_70161_v;
            // Volume drops to 0 while MinecartMuffle.onWoolRail reports true, and returns to 1
            // afterwards.
            this.field_147662_b = MinecartMuffle.onWoolRail(cart) ? 0f : 1f;
            this.field_147663_c = 1f;
        }
    }

    private final Map<EntityMinecart, Rearmed> live = new WeakHashMap<EntityMinecart, Rearmed>();

    private final Map<EntityMinecartFurnace, FurnaceEngineSound> furnaceLive =
        new WeakHashMap<EntityMinecartFurnace, FurnaceEngineSound>();
    private int scanCooldown;

    private MinecartRollSoundFix() {}

    @SubscribeEvent
    public void onPlaySound(PlaySoundEvent17 event) {
        // Suppress vanilla minecart rolling sounds; Rearmed instances are played instead
        if (event.sound != null && event.sound.getClass() == MovingSoundMinecart.class) {
            event.result = null;
        }
    }
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Pre-increment then compare: the body runs on the 10th, 20th, 30th tick and so on, and
        // the counter is reset each time.
        if (++scanCooldown < SCAN_INTERVAL_TICKS) return;
        scanCooldown = 0;

        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71439_g == null) {
            stopAllSounds(mc);
            return;
        }

        // Entries are removed through the iterator, because removing from the map directly while
        // iterating would throw ConcurrentModificationException.
        Iterator<Map.Entry<EntityMinecart, Rearmed>> rollingIterator = live.entrySet().iterator();
        while (rollingIterator.hasNext()) {
            Map.Entry<EntityMinecart, Rearmed> entry = rollingIterator.next();
            EntityMinecart cart = entry.getKey();
            if (cart == null || cart.field_70128_L
                        || cart.field_70170_p != mc.field_71441_e
                            || cart.func_70068_e(mc.field_71439_g) > ARM_RADIUS_SQ) {
                mc.func_147118_V().func_147683_b(entry.getValue());
                rollingIterator.remove();
            }
        }

        Iterator<Map.Entry<EntityMinecartFurnace, FurnaceEngineSound>> furnaceIterator =
            furnaceLive.entrySet().iterator();
        while (furnaceIterator.hasNext()) {
            Map.Entry<EntityMinecartFurnace, FurnaceEngineSound> entry = furnaceIterator.next();
            EntityMinecartFurnace cart = entry.getKey();
            // Furnace engines are also stopped when the cart runs out of fuel, besides the checks
            // applied to rolling sounds.
            if (cart == null || cart.field_70128_L
                        || cart.field_70170_p != mc.field_71441_e
                        || !isFueled(cart)
                        || cart.func_70068_e(mc.field_71439_g) > ARM_RADIUS_SQ) {
                mc.func_147118_V().func_147683_b(entry.getValue());
                furnaceIterator.remove();
            }
        }

        for (Object o : mc.field_71441_e.field_72996_f) {
            if (!(o instanceof EntityMinecart)) continue;
            EntityMinecart cart = (EntityMinecart) o;
            if (cart.field_70128_L) continue;
            if (cart.func_70068_e(mc.field_71439_g) > ARM_RADIUS_SQ) continue;

            Rearmed sound = live.get(cart);
            // If the manager no longer reports the tracked sound as playing, a new instance is
            // created and played rather than reusing the old one.
            if (sound == null || !mc.func_147118_V().func_147692_c(sound)) {
                sound = new Rearmed(cart);
                mc.func_147118_V().func_147682_a(sound);
                live.put(cart, sound);
            }

            if (cart instanceof EntityMinecartFurnace
                        && isFueled((EntityMinecartFurnace) cart)) {
                EntityMinecartFurnace furnace = (EntityMinecartFurnace) cart;
                FurnaceEngineSound s = furnaceLive.get(furnace);
                if (s == null || !mc.func_147118_V().func_147692_c(s)) {
                    s = new FurnaceEngineSound(furnace);
                    mc.func_147118_V().func_147682_a(s);
                    furnaceLive.put(furnace, s);
                }
            }
        }
    }

    private static boolean isFueled(EntityMinecartFurnace cart) {
        // Carts that do not implement FurnaceMinecartLightAccess count as unfuelled, so they never
        // get an engine sound.
        return cart instanceof FurnaceMinecartLightAccess
                    && ((FurnaceMinecartLightAccess) cart).btb$isFueledForLight();
    }

    /**
     * Each tracked sound is stopped before the maps are cleared, so no sound keeps playing without
     * an entry to stop it later.
     */
    private void stopAllSounds(Minecraft mc) {
        for (Rearmed sound : live.values()) mc.func_147118_V().func_147683_b(sound);
        live.clear();
        for (FurnaceEngineSound sound : furnaceLive.values()) mc.func_147118_V().func_147683_b(sound);
        furnaceLive.clear();
    }
}
