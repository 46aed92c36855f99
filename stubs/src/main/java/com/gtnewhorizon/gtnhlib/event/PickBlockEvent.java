// Stand-in for GTNHLib: com.gtnewhorizon.gtnhlib.event.PickBlockEvent (no registry serves it); only what this mod uses.
package com.gtnewhorizon.gtnhlib.event;

import cpw.mods.fml.common.eventhandler.Event;

public class PickBlockEvent extends Event {
}
