// Stand-in for Minecraft 1.7.10: net.minecraft.client.settings.KeyBinding (no registry serves it); only what this mod uses.
package net.minecraft.client.settings;

public class KeyBinding {
    private int keyCode;

    public KeyBinding(String description, int keyCode, String category) {
        this.keyCode = keyCode;
    }

    public static void func_74507_a(int keyCode) {}
    public static void func_74510_a(int keyCode, boolean pressed) {}
    public static void func_74508_b() {}

    public boolean func_151468_f() { return false; }
    public int func_151463_i() { return keyCode; }
    public void func_151462_b(int keyCode) { this.keyCode = keyCode; }
}
