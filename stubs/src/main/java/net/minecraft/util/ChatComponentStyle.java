// Stand-in for Minecraft 1.7.10: net.minecraft.util.ChatComponentStyle (no registry serves it); only what this mod uses.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A chat component with a style and sibling components. */
public abstract class ChatComponentStyle implements IChatComponent {
    protected List field_150264_a = new ArrayList();
    private ChatStyle field_150263_b;

    @Override
    public IChatComponent func_150257_a(IChatComponent sibling) {
        field_150264_a.add(sibling);
        return this;
    }

    @Override
    public List func_150253_a() {
        return field_150264_a;
    }

    @Override
    public IChatComponent func_150258_a(String text) {
        return func_150257_a(new ChatComponentText(text));
    }

    @Override
    public IChatComponent func_150255_a(ChatStyle style) {
        this.field_150263_b = style;
        return this;
    }

    @Override
    public ChatStyle func_150256_b() {
        if (field_150263_b == null) field_150263_b = new ChatStyle();
        return field_150263_b;
    }

    @Override
    public String func_150260_c() {
        StringBuilder sb = new StringBuilder(func_150261_e());
        for (Object sibling : field_150264_a) sb.append(((IChatComponent) sibling).func_150260_c());
        return sb.toString();
    }

    /**
     * Lists this component and its direct siblings only; Minecraft's iterator also walks nested
     * siblings and yields copies.
     */
    @Override
    public Iterator iterator() {
        List all = new ArrayList();
        all.add(this);
        all.addAll(field_150264_a);
        return all.iterator();
    }

    @Override
    public String toString() {
        return func_150260_c();
    }
}
