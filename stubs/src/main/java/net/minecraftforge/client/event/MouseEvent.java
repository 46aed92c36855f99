// Stand-in for Minecraft Forge: net.minecraftforge.client.event.MouseEvent (no registry serves it); only what this mod uses.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;

@Cancelable
public class MouseEvent extends Event {
    public final int x;
    public final int y;
    public final int dx;
    public final int dy;
    public final int dwheel;
    public final int button;
    public final boolean buttonstate;
    public final long nanoseconds;

    public MouseEvent(int x, int y, int dx, int dy, int dwheel, int button, boolean buttonstate, long nanoseconds) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.dwheel = dwheel;
        this.button = button;
        this.buttonstate = buttonstate;
        this.nanoseconds = nanoseconds;
    }
}
