// Stand-in for Minecraft 1.7.10: net.minecraft.stats.StatCrafting (no registry serves it); only what this mod uses.
package net.minecraft.stats;

import net.minecraft.item.Item;
import net.minecraft.util.IChatComponent;

public class StatCrafting extends StatBase {
    public StatCrafting(String id, IChatComponent name, Item item) {
        super(id, name);
    }
}
