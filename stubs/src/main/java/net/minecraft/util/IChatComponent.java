// Stand-in for Minecraft 1.7.10: net.minecraft.util.IChatComponent (no registry serves it); only what this mod uses.
package net.minecraft.util;

import java.util.List;

public interface IChatComponent extends Iterable {
    IChatComponent func_150255_a(ChatStyle style);

    ChatStyle func_150256_b();

    IChatComponent func_150258_a(String text);

    IChatComponent func_150257_a(IChatComponent sibling);

    /** This component's own text, without its siblings. */
    String func_150261_e();

    /** The whole text with the siblings, without formatting codes. */
    String func_150260_c();

    List func_150253_a();
}
