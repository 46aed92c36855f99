// Stand-in for Minecraft 1.7.10: net.minecraft.util.ChatComponentTranslation (no registry serves it); only what this mod uses.
package net.minecraft.util;

/** A translation key with its arguments; the text is the translation when one is known, else the key and arguments. */
public class ChatComponentTranslation extends ChatComponentStyle {
    private final String field_150276_d;
    private final Object[] field_150277_e;

    public ChatComponentTranslation(String key, Object... args) {
        this.field_150276_d = key;
        this.field_150277_e = args;
    }

    public String func_150268_i() {
        return field_150276_d;
    }

    public Object[] func_150271_j() {
        return field_150277_e;
    }

    @Override
    public String func_150261_e() {
        Object[] plain = new Object[field_150277_e.length];
        for (int i = 0; i < plain.length; i++) {
            Object a = field_150277_e[i];
            plain[i] = a instanceof IChatComponent ? ((IChatComponent) a).func_150260_c() : a;
        }
        if (StatCollector.func_94522_b(field_150276_d)) return StatCollector.func_74837_a(field_150276_d, plain);
        StringBuilder sb = new StringBuilder(field_150276_d);
        for (int i = 0; i < plain.length; i++) sb.append(i == 0 ? " " : ", ").append(plain[i]);
        return sb.toString();
    }
}
