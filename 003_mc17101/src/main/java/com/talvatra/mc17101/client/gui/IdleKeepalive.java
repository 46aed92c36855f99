/*
 * Resends the player's current hotbar selection as a held-item packet. It sends at most once per
 * 30 seconds, and only if input() was called since the last send; tick() drives the sending.
 */
package com.talvatra.mc17101.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.play.client.C09PacketHeldItemChange;

public final class IdleKeepalive {
    private static final long INTERVAL_MILLIS = 30_000L;

    private long lastInputMillis;
    private long lastPingMillis;

    public void input() {
        lastInputMillis = System.currentTimeMillis();
    }

    public void tick(Minecraft mc) {
        long now = System.currentTimeMillis();
        if (now - lastPingMillis < INTERVAL_MILLIS) return;
        // Both times start at 0, so nothing is sent until input() has been called at least once.
        if (lastInputMillis <= lastPingMillis) return;
        if (mc.field_71439_g == null) return;

        lastPingMillis = now;
        mc.field_71439_g.field_71174_a.func_147297_a(
                new C09PacketHeldItemChange(mc.field_71439_g.field_71071_by.field_70461_c));
    }

    public long lastPingMillisForTest() {
        return lastPingMillis;
    }
}
