// Stand-in for Minecraft 1.7.10: net.minecraft.stats.StatBasic (no registry serves it); only what this mod uses.
package net.minecraft.stats;

import net.minecraft.util.IChatComponent;

public class StatBasic extends StatBase {
    public StatBasic(String id, IChatComponent name, IStatType type) {
        super(id, name, type);
    }
}
