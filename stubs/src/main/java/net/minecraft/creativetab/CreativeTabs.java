// Stand-in for Minecraft 1.7.10: net.minecraft.creativetab.CreativeTabs (no registry serves it); only what this mod uses.
package net.minecraft.creativetab;

import java.util.List;

import net.minecraft.item.Item;

/** A creative-inventory tab. */
public class CreativeTabs {
    public static CreativeTabs[] field_78032_a = new CreativeTabs[12];

    public static final CreativeTabs field_78030_b = new CreativeTabs(0, "buildingBlocks");
    public static final CreativeTabs field_78031_c = new CreativeTabs(1, "decorations");
    public static final CreativeTabs field_78028_d = new CreativeTabs(2, "redstone");
    public static final CreativeTabs field_78029_e = new CreativeTabs(3, "transportation");
    public static final CreativeTabs field_78026_f = new CreativeTabs(4, "misc");
    public static final CreativeTabs field_78040_i = new CreativeTabs(7, "tools");
    public static final CreativeTabs field_78037_j = new CreativeTabs(8, "combat");
    public static final CreativeTabs field_78038_k = new CreativeTabs(9, "brewing");
    public static final CreativeTabs field_78035_l = new CreativeTabs(10, "materials");

    private final String field_78034_o;

    public CreativeTabs(int index, String label) {
        if (index >= field_78032_a.length) {
            CreativeTabs[] grown = new CreativeTabs[index + 1];
            System.arraycopy(field_78032_a, 0, grown, 0, field_78032_a.length);
            field_78032_a = grown;
        }
        this.field_78034_o = label;
        field_78032_a[index] = this;
    }

    public CreativeTabs(String label) {
        this(field_78032_a.length, label);
    }

    public String func_78013_b() {
        return field_78034_o;
    }

    public Item func_78016_d() {
        // Returns null in this stub; in Minecraft this method is abstract and each tab names its
        // own icon item.
        return null;
    }

    /**
     * Adds nothing in this stub, unlike Minecraft, which fills the list with the items on this
     * tab.
     */
    public void func_78018_a(List list) {
    }
}
