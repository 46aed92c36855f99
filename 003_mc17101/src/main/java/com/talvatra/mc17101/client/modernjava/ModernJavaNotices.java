package com.talvatra.mc17101.client.modernjava;

import com.talvatra.mc17101.OnePointSevenMod;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import net.minecraft.client.gui.GuiMainMenu;
import net.minecraftforge.client.event.GuiOpenEvent;

/**
 * Two things, once per run:
 *
 * <ul>
 *   <li>after some client ticks, it records that the start worked;</li>
 *   <li>on the first main menu, it shows a pending notice in its place.</li>
 * </ul>
 */
@SideOnly(Side.CLIENT)
public final class ModernJavaNotices {
	public static final ModernJavaNotices INSTANCE = new ModernJavaNotices();

	/** Client ticks after which a start counts as working. */
	static final int WORKED_AFTER_TICKS = 100;

	private int ticks;
	private boolean noticeShown;

	private ModernJavaNotices() {
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent event) {
		// Counting stops past the limit, so onStartWorked runs once per run. Only the END phase
		// counts, so each tick counts once, and 100 ticks is about five seconds at 20 ticks a
		// second.
		if (event.phase != TickEvent.Phase.END || ticks > WORKED_AFTER_TICKS) return;
		if (++ticks == WORKED_AFTER_TICKS) {
			try {
				ModernJava.get().onStartWorked();
			} catch (Throwable t) {
				OnePointSevenMod.LOG.warn("Nyare Java: could not record the start", t);
			}
		}
	}

	@SubscribeEvent
	public void onGuiOpen(GuiOpenEvent event) {
		// Only the first main menu shows the notice, which opens instead of it.
		if (noticeShown || !(event.gui instanceof GuiMainMenu)) return;
		// Set before trying, so a failure is not retried on later menus.
		noticeShown = true;
		try {
			ModernJava mj = ModernJava.get();
			if (mj.notice() != null && ModernJava.supported()) {
				event.gui = new GuiModernJava(event.gui, mj.notice());
			}
		} catch (Throwable t) {
			OnePointSevenMod.LOG.warn("Nyare Java: main menu notice failed", t);
		}
	}
}
