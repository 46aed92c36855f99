// Stand-in for Minecraft 1.7.10: net.minecraft.client.renderer.ItemRenderer (no registry serves it); only what this mod uses.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;

public class ItemRenderer {
    private Minecraft field_78455_a;
    private ItemStack field_78453_b;
    private float field_78454_c;
    private float field_78451_d;

    public ItemRenderer(Minecraft mc) {
        this.field_78455_a = mc;
    }
}
