/*
 * On the first END client tick where the client and its settings exist, it consumes a one-shot
 * config flag and then rebinds keys still on their old codes. The mute key moves from M to H. The
 * camera filter key moves from F to G only when the inspect key also sits on F. When any key
 * moved, KeyBinding.func_74508_b runs and the settings' func_74303_b is called.
 */
package com.talvatra.mc17101.client;

import com.talvatra.mc17101.client.render.CameraController;
import com.talvatra.mc17101.client.render.ItemInspectController;
import com.talvatra.mc17101.core.config.ModConfig;
import com.talvatra.mc17101.voice.VoiceClientController;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;

/**
 * One-shot client migration that moves saved key bindings still on old
 * defaults to new ones. Only keys that still have the old default value are
 * changed.
 */
@SideOnly(Side.CLIENT)
public final class KeybindDefaultsMigration {

    /**
     * Static, so the check runs at most once per JVM session.
     */
    private static boolean checkedThisSession;

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (checkedThisSession || event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71474_y == null) {
            return;
        }
        // checked once per session, whatever the outcome
        checkedThisSession = true;
        // Nothing changes unless ModConfig.consumeOneShotFlag returns true for this key.
        if (!ModConfig.consumeOneShotFlag("keybindDefaultsMigratedV1")) {
            return;
        }
        boolean changed = false;
        if (VoiceClientController.MUTE_KEY.func_151463_i() == Keyboard.KEY_M) {
            VoiceClientController.MUTE_KEY.func_151462_b(Keyboard.KEY_H);
            changed = true;
        }
        // A filter key alone on F stays there; it moves only when it shares F with the inspect
        // key.
        if (CameraController.FILTER_KEY.func_151463_i() == Keyboard.KEY_F
                && ItemInspectController.INSPECT_KEY.func_151463_i() == Keyboard.KEY_F) {
            CameraController.FILTER_KEY.func_151462_b(Keyboard.KEY_G);
            changed = true;
        }
        if (changed) {
            KeyBinding.func_74508_b();
            mc.field_71474_y.func_74303_b();
        }
    }

}
