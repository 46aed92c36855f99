package com.talvatra.mc17101.client;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.achievement.GuiAchievements;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.common.AchievementPage;

/**
 * Client only shortcuts for the vanilla achievement screen.
 * <ul>
 *   <li>L opens the vanilla achievements GUI directly.</li>
 *   <li>The button with id 2 is removed from the achievements GUI while no
 *       achievement pages are registered.</li>
 * </ul>
 */
@SideOnly(Side.CLIENT)
public final class AchievementsShortcut {
    public static final AchievementsShortcut INSTANCE = new AchievementsShortcut();

    // 38 is the LWJGL key code for L
    public static final KeyBinding ACHIEVEMENTS_KEY = new KeyBinding(
        "key.mc17101.achievements", 38, "key.categories.mc17101");

    private AchievementsShortcut() {
    }

    @SubscribeEvent
    public void onKeyInput(InputEvent.KeyInputEvent event) {
        if (!ACHIEVEMENTS_KEY.func_151468_f()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // No achievements screen is opened while the first field is null or the second is
        // non-null.
        if (mc.field_71439_g == null || mc.field_71462_r != null) {
            return;
        }
        mc.func_147108_a(new GuiAchievements(null, mc.field_71439_g.func_146107_m()));
    }

    @SubscribeEvent
    public void onInitGui(GuiScreenEvent.InitGuiEvent.Post event) {
        if (!(event.gui instanceof GuiAchievements)) {
            return;
        }
        // The button is removed only while no achievement pages are registered.
        if (!AchievementPage.getAchievementPages().isEmpty()) {
            return;
        }
        // Runs on the Post event, after the screen has filled its button list, so the removal is
        // not undone by that screen setup.
        Iterator<?> iterator = event.buttonList.iterator();
        while (iterator.hasNext()) {
            Object button = iterator.next();
            if (button instanceof GuiButton && ((GuiButton) button).field_146127_k == 2) {
                // Removing through the iterator avoids a ConcurrentModificationException from the
                // list.
                iterator.remove();
            }
        }
    }
}
