// Stand-in for GTNHLib: com.gtnewhorizon.gtnhlib.event.PickBlockEvent (no registry serves it); only what this mod uses.
package com.gtnewhorizon.gtnhlib.event;

import cpw.mods.fml.common.eventhandler.Cancelable;
import cpw.mods.fml.common.eventhandler.Event;

/** Fired on the client when the player presses pick-block; cancelling skips the default handling. */
@Cancelable
public class PickBlockEvent extends Event {
}
