/*
 * apply() sets Blocks.field_150468_ap's harvest tool to "axe" at level 0, the lowest tier.
 */
package com.talvatra.mc17101.handler.bugfix;

import net.minecraft.init.Blocks;

public final class LadderAxeSpeedFix {

    private static final String AXE = "axe";
    private static final int ANY_AXE = 0;

    private LadderAxeSpeedFix() {}

    public static void apply() {
        Blocks.field_150468_ap.setHarvestLevel(AXE, ANY_AXE);
    }
}
